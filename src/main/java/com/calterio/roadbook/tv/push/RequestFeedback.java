/*
 * Feedback request body. It adds an app code, the fixed device type "android", the app version and
 * Base64-encoded message text to the JSON object the RequestData base returns.
 */
package com.calterio.roadbook.tv.push;

import android.util.Base64;

import com.calterio.roadbook.tv.connect.request.RequestData;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestFeedback extends RequestData implements Serializable {

	private String appCode;
	
	private String device_type;
	
	private String app_ver;
	
	private String msg_content;

	public RequestFeedback(String deviceid,String appCode, String app_ver, String msg_content) {
		super(deviceid);
		this.appCode = appCode;
		this.device_type = "android";
		this.app_ver = app_ver;
		// Encoded once at construction using the platform default charset. Base64.DEFAULT wraps
		// long output across lines and ends with a newline, and that text is sent unchanged.
		this.msg_content = Base64.encodeToString(msg_content.getBytes(), Base64.DEFAULT);
	}



	@Override
	protected JSONObject toJsonDataObject() throws JSONException {
		JSONObject obj = super.toJsonDataObject();
		obj.put("app_code", appCode);
		obj.put("device_type", device_type);
		obj.put("app_ver", app_ver);
		obj.put("msg_content", msg_content);
	    
		return obj;
	}

}
