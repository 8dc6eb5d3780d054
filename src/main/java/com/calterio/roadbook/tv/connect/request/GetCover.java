/*
 * Builds the get_cover request body, which adds only device_type "2" to the base device_id.
 */
package com.calterio.roadbook.tv.connect.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接口 获取封面
 * */
public class GetCover extends RequestData{
	public GetCover(String deviceid){
		super(deviceid);
		mRequestCategry = "get_cover";
	}
	
	@Override
	protected JSONObject toJsonDataObject() throws JSONException {
		JSONObject object = super.toJsonDataObject();
		//1 for iohone
		//2 for android
		//3 for pc-tv
		object.put("device_type", "2");
		return object;
	}

}
