/*
 * Turns a response array into a list holding the name of each element, in array order.
 */
package com.calterio.roadbook.tv.connect.response;

import com.calterio.utility.MfwLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public final class KeyWordList extends ResponseDataNew{
	private String mName;
	private String mIcon;
	private ArrayList<String> mKeyWordList;
	public KeyWordList(String jsonStr) throws ResponseDataException{
		super(jsonStr);
	}
	public String getmName() {
		return mName;
	}
	public String getmIcon() {
		return mIcon;
	}
	public ArrayList<String> getmKeyWordList() {
		return mKeyWordList;
	}
	@Override
	protected void processJsonMessage(JSONArray array) throws JSONException {
		// The list is created lazily, so repeated calls append to the same list, and an empty
		// array still leaves an empty, non-null list.
		if(mKeyWordList == null)
			mKeyWordList=new ArrayList<String>();
		for(int i=0;i<=array.length()-1;i++)
		{
			// mName ends up holding the last element's name, which getmName returns.
			mName=array.getJSONObject(i).getString("name");
			MfwLog.e("Main","--------------"+mName);
			mKeyWordList.add(mName);
		}
	}
}
