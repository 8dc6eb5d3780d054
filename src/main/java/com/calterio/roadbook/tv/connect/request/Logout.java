/*
 * Builds the logout request body by adding the given user id to the base device_id; getUid returns
 * the same id to the caller.
 */
package com.calterio.roadbook.tv.connect.request;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接口 登出
 * */
public class Logout extends RequestData implements Serializable{
	/**
	 * 用户id
	 * */
	private String uid;
	
	public Logout(String deviceid,String uid){
		super(deviceid);
		mRequestCategry = "logout";
		this.uid = uid;
	}
	
	public String getUid(){
		return uid;
	}
	
	@Override
	protected JSONObject toJsonDataObject() throws JSONException {
		JSONObject object = super.toJsonDataObject();
		object.put("uid", uid);
		
		return object;
	}

}
