/*
 * Turns a response array into MddItem objects, one per element and in array order, each with that
 * element's id and name strings. getBookList returns this list.
 */
package com.calterio.roadbook.tv.connect.response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class MddList extends ResponseDataNew{
	private ArrayList<MddItem> mMddList;

	public MddList(String jsonStr) throws Exception {
		super(jsonStr);
	}
	
	public ArrayList<MddItem> getBookList(){
		return mMddList;
	}

	@Override
	protected void processJsonMessage(JSONArray array) throws JSONException {
		// An empty array still yields an empty, non-null list.
		if(mMddList == null)
			mMddList=new ArrayList<MddItem>();
		for(int i=0;i<=array.length()-1;i++)
		{
			MddItem item =new MddItem();
			item.setmId(array.getJSONObject(i).getString("id"));
			item.setmName(array.getJSONObject(i).getString("name"));
			mMddList.add(item);
		}
		
		
	}

}
