/*
 * Builds the get_ad request body. The app name is always "travelguide", and device_type "2" and
 * the channel are added to the base device_id.
 */
package com.calterio.roadbook.tv.connect.request;

import com.calterio.roadbook.tv.global.RoadBookConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAd extends RequestData{

	// 请求的app名称  travelguide  ：代表请求的是旅行管家的广告信息
	private String mAppName;//app_name
	
	
	public GetAd(String deviceid)
	{
		super(deviceid);
		mRequestCategry = "get_ad";
		mAppName = "travelguide";
	}
	@Override
	protected JSONObject toJsonDataObject() throws JSONException {
		JSONObject object = super.toJsonDataObject();

		//1 for iohone
		//2 for android
		//3 for pc-tv
		object.put("device_type", "2");
		object.put("app_name", mAppName);
		// The channel is read from RoadBookConfig.CHANNEL each time the body is built, not at
		// construction.
		object.put("channel",RoadBookConfig.CHANNEL);
		return object;
	}

}
