/*
 * Login request: adds email and password to the base request's JSON and sets the path category to
 * login.
 */
package com.calterio.roadbook.tv.connect.request;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接口 登录
 * */
public class Login extends RequestData implements Serializable{
	private String email;
	private String password;
	
	public Login(String deviceid,String email,String password){
		super(deviceid);
		// mRequestCategry becomes the path ConnectManager posts to; Register overwrites it after
		// this constructor runs.
		mRequestCategry = "login";
		this.email = email;
		this.password = password;
	}
	
	@Override
	protected JSONObject toJsonDataObject() throws JSONException {
		JSONObject object = super.toJsonDataObject();
		object.put("email", email);
		object.put("password", password);
		
		return object;
	}

}
