/*
 * Builds the get_book_list_new request body. The keyword is Base64-encoded at construction, each
 * optional field is sent only when it is not the empty string, and srb_pkg is always "1".
 */
package com.calterio.roadbook.tv.connect.request;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接口 获取游记列表
 * */
public class GetBookListNew extends RequestData{
	/***
	 * 游记列表类型; mddid:目的地id,例如97,该值和controller/mdd/列表返回的mddlist中id字段对应
	 */
	private String mListType;
	private String mKeyWord;//前台查询关键字字段
	private String mMddId;//目的地id
	private String mPage;
	private String mLength;
	
	
	public GetBookListNew(String deviceid, String listType,String keyWord,String mddid,String page,String length){
		super(deviceid);
		mRequestCategry = "get_book_list_new";
		mListType = listType;
		// A null keyword throws NullPointerException here. The later empty check compares the
		// encoded text, not the raw keyword.
		mKeyWord=Base64.encodeToString(keyWord.getBytes(), Base64.DEFAULT);
		mMddId=mddid;
		mPage=page;
		mLength=length;
	}
	
	@Override
	protected JSONObject toJsonDataObject() throws JSONException {
		JSONObject object = super.toJsonDataObject();
		// An empty string means "not set": for example, page "" with length "20" sends length but
		// no page.
		if(!"".equals(mListType))
			object.put("type", mListType);
		if(!"".equals(mKeyWord))
			
			object.put("keyword", mKeyWord);
		if(!"".equals(mMddId))

			object.put("mddid", mMddId);
		if(!"".equals(mPage))

			object.put("page", mPage);
		if(!"".equals(mLength))

			object.put("length", mLength);
		
		object.put("srb_pkg","1");

		return object;
	}

}
