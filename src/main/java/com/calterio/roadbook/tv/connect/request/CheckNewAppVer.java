/*
 * Builds the body for the check_app_ver call, which carries only the base device_id and a fixed
 * device_type of "2".
 */
package com.calterio.roadbook.tv.connect.request;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckNewAppVer extends RequestData {
	public CheckNewAppVer(String deviceid){
		super(deviceid);
		mRequestCategry = "check_app_ver";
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
