/*
 * Builds the get_book request body from a numeric book id, a request type and a pay type, all sent
 * as strings beside the base device_id.
 */
package com.calterio.roadbook.tv.connect.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接口 获取游记 和获取游记分享
 * */
public class GetBook extends RequestData{
	//游记Id
	private String mBookId;
	//获取的类型
	private String mRequestType;			//1:获取游记; 2:获取游记分享
	private String mPayType;				//1:使用支付宝, 2:使用微信	,3:使用google内购
	
	public GetBook(String deviceid,int bookId,String type, String payType){
		super(deviceid);
		mRequestCategry = "get_book";
		mBookId = String.valueOf(bookId);
		mRequestType=type;
		mPayType = payType;
	}
	
	@Override
	protected JSONObject toJsonDataObject() throws JSONException {
		JSONObject object = super.toJsonDataObject();
		//1 for iohone
		//2 for android
		//3 for pc-tv
		object.put("device_type", "2");
		object.put("book_id", mBookId);
		object.put("type", mRequestType);
		
		// pay is sent only for type "1". For "2" the key is absent, and a null type throws
		// NullPointerException here.
		if (mRequestType.equals("1")) {
			object.put("pay", mPayType);
		}
		return object;
	}

}
