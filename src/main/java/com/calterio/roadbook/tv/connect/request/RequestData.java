/*
 * Base of the API request types. Subclasses set the call name and extend the JSON body. getParams
 * wraps that body, with a signature taken from MD5.getMD5ofStr, into the single form parameter r.
 */
package com.calterio.roadbook.tv.connect.request;

import com.calterio.roadbook.tv.connect.JSONDataFlag;
import com.calterio.roadbook.tv.connect.MD5;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestData extends JSONDataFlag implements Serializable{
	
	/**
	 * 		请求的接口名称
	 * */
	protected String mRequestCategry;
	
	/**
	 * 		设备唯一码
	 * */
	protected String mDeviceId;
	
	public RequestData(String deviceid){
		mDeviceId = deviceid;
	}
	
	public String getDeviceId(){
		return mDeviceId;
	}
	
	public String getRequestCategory(){
		return mRequestCategry;
	}
	
	/**
	 * Every subclass override calls this first, so device_id is present in each body.
	 */
	protected JSONObject toJsonDataObject() throws JSONException{
		JSONObject object = new JSONObject();
		object.put("device_id", mDeviceId);
		
		return object;
	}
	
	public HashMap<String, String> getParams(String mkey) throws JSONException{
		HashMap<String, String> host = new HashMap<String, String>();
		//data
		JSONObject dataContent = toJsonDataObject();
		
		//sign
		MD5 md5 = new MD5();	//md5加密对象
		// The signature is taken over the body text followed by mkey and then lower-cased, so it
		// covers exactly what toJsonDataObject returned.
		String signContent =
				md5.getMD5ofStr(dataContent.toString() + mkey).toLowerCase();
		
		JSONObject rContent = new JSONObject();	 //最终带入请求的参数
		rContent.put("data", dataContent);
		rContent.put("sign", signContent);
		host.put("r", rContent.toString());
		
		return host;
	}
}
