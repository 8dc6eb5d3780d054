/*
 * Builds the get_suggest request body from a keyword, Base64-encoded at construction, and a
 * length. Each is sent only when it is not the empty string.
 */
package com.calterio.roadbook.tv.connect.request;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSuggest extends RequestData{
	
	private String mKeyWord;//前台查询关键字字段
	private String mLength;
	public GetSuggest(String deviceid,String keyWord,String length){
		super(deviceid);
		mRequestCategry = "get_suggest"; 
		// A null keyword throws NullPointerException here, before any body is built.
		mKeyWord=Base64.encodeToString(keyWord.getBytes(), Base64.DEFAULT);
		mLength=length;
	}
	
	@Override
	protected JSONObject toJsonDataObject() throws JSONException {
		JSONObject object = super.toJsonDataObject();
		if(!"".equals(mKeyWord))
			object.put("keyword", mKeyWord);
		
		if(!"".equals(mLength))
			object.put("length", mLength);
	
		return object;
	}
}
