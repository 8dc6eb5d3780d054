/*
 * Builds the update request body by adding device_type "2" and the channel, read from
 * RoadBookConfig.CHANNEL at build time, to the base device_id.
 */
package com.calterio.roadbook.tv.connect.request;

import com.calterio.roadbook.tv.global.RoadBookConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接口  升级
 * */
public final class Update extends RequestData{
	
	public Update(String deviceid){
		super(deviceid);
		mRequestCategry = "update";
	}
	
	@Override
	protected JSONObject toJsonDataObject() throws JSONException {
		JSONObject object = super.toJsonDataObject();
		object.put("device_type", "2");
		object.put("channel", RoadBookConfig.CHANNEL);
		
		return object;
	}

}
