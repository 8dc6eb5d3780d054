/*
 * Push poll request. It adds the app code, a version, the device model, device type "android", the
 * message type, the last-seen timestamp and the channel to the base RequestData JSON.
 * DaemonService builds it with "notification" or "feedback" and the timestamp stored in its
 * preferences.
 */
package com.calterio.roadbook.tv.push;

import com.calterio.roadbook.tv.connect.request.RequestData;
import com.calterio.roadbook.tv.global.RoadBookConfig;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestPush extends RequestData implements Serializable {

	private String appCode;
	
	private String sysVersion;
	
	private String deviceModel;
	
	private String device_type;
	
	private String msg_type;
	
	private long lastTimeStamp;

	public RequestPush(String deviceid,String appCode, String sysVersion, String deviceModel,
			String msgType,long lastTimeStamp) {
		super(deviceid);
		this.appCode = appCode;
		this.sysVersion = sysVersion;
		this.deviceModel = deviceModel;
		this.device_type = "android";
		this.msg_type = msgType;
		this.lastTimeStamp = lastTimeStamp;
	}



	@Override
	protected JSONObject toJsonDataObject() throws JSONException {
		JSONObject obj = super.toJsonDataObject();
		obj.put("app_code", appCode);
		// "ver" carries whatever was passed as sysVersion, and DaemonService passes the app's
		// version name.
		obj.put("ver", sysVersion);
		obj.put("model", deviceModel);
		obj.put("device_type", device_type);
		obj.put("msg_type", msg_type);
		obj.put("last_timestamp", lastTimeStamp);
		// The channel is read from RoadBookConfig when the JSON is built rather than at
		// construction, so the value current at send time is used.
		obj.put("channel", RoadBookConfig.CHANNEL);
	    
		return obj;
	}

}
