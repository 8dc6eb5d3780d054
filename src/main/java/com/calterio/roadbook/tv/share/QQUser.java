/*
 * Builds the request payload for an account identified by an openid. The constructor stores the
 * account's token, logo and Base64-encoded name and fixes the device type to "2". toJsonDataObject
 * adds these as JSON keys to whatever the parent RequestData already writes.
 */
package com.calterio.roadbook.tv.share;

import android.util.Base64;

import com.calterio.roadbook.tv.connect.request.RequestData;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class QQUser extends RequestData implements Serializable {
	
	private String openid;
	private String oauth_token;
	private String logo;
	private String name;
	private String device_type;

	public QQUser(String deviceid, String openid, String oauth_token, String logo, String name) {
		super(deviceid);
		this.openid = openid;
		this.oauth_token = oauth_token;
		this.logo = logo;
		// Every new instance starts with "2"; only setDevice_type changes it.
		this.device_type = "2";
		// Encodes the name with the platform default charset; Base64.DEFAULT also adds line breaks
		// to the output. A null name throws here. setName stores its argument as given, without
		// encoding.
		this.name = Base64.encodeToString(name.getBytes(), Base64.DEFAULT);
	}

	public String getOpenid() {
		return openid;
	}

	public String getDevice_type() {
		return device_type;
	}

	public void setDevice_type(String device_type) {
		this.device_type = device_type;
	}

	public void setOpenid(String openid) {
		this.openid = openid;
	}

	public String getOauth_token() {
		return oauth_token;
	}

	public void setOauth_token(String oauth_token) {
		this.oauth_token = oauth_token;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	@Override
	protected JSONObject toJsonDataObject() throws JSONException {
		// The parent's JSON is extended rather than replaced, so its keys stay in the output.
		// org.json's put drops a key whose value is null.
		JSONObject json = super.toJsonDataObject();
		json.put("openid", openid);
		json.put("oauth_token", oauth_token);
		json.put("logo", logo);
		json.put("device_type", device_type);
		json.put("name", name);
		return json;
	}

}
