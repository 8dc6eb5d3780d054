/*
 * Builds the get_book_list request body, which sends the given list type under the key type beside
 * the base device_id, with no check on its value.
 */
package com.calterio.roadbook.tv.connect.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接口 获取游记列表
 * */
public class GetBookList extends RequestData{
	/***
	 * 游记列表类型; mddid:目的地id,例如97,该值和controller/mdd/列表返回的mddlist中id字段对应
	 */
	private String mListType;
	
	public GetBookList(String deviceid, String listType){
		super(deviceid);
		mRequestCategry = "get_book_list";
		mListType = listType;
	}
	
	@Override
	protected JSONObject toJsonDataObject() throws JSONException {
		JSONObject object = super.toJsonDataObject();
		object.put("type", mListType);
		return object;
	}

}
