/*
 * Builds the body for the add_book_count call: the base device_id, the given book id under
 * book_id, and a fixed device_type of "2".
 */
package com.calterio.roadbook.tv.connect.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接口：添加游记计数
 * */
public class AddBookCount extends RequestData{
	//游记Id
	private String mBookId;
	
	public AddBookCount(String deviceid,String bookId){
		super(deviceid);
		mRequestCategry = "add_book_count"; 
		mBookId = bookId;
	}
	
	@Override
	protected JSONObject toJsonDataObject() throws JSONException {
		JSONObject object = super.toJsonDataObject();
		//游记Id
		object.put("book_id", mBookId);
		//1 for iohone
		//2 for android
		//3 for pc-tv
		object.put("device_type","2");
	
		return object;
	}

}
