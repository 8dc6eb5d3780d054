/*
 * Builds the request payload for an account identified by renren_id. It carries a token, logo,
 * gender and Base64-encoded name, and the device type is fixed to "2". toJsonDataObject appends
 * these fields to the parent RequestData's JSON, so one object holds both the device data and the
 * account data.
 */
package com.calterio.roadbook.tv.share;

import android.util.Base64;

import com.calterio.roadbook.tv.connect.request.RequestData;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class RenrenUser extends RequestData implements Serializable {
	
	private String renren_id;
	private String oauth_token;
	private String logo;
	private String name;
	private String gender;
	private String device_type;

	public RenrenUser(String deviceid, String renren_id, String oauth_token, String logo, String name, String gender) {
		super(deviceid);
		this.renren_id = renren_id;
		this.oauth_token = oauth_token;
		this.logo = logo;
		// Starts as "2" for every instance; setDevice_type can overwrite it.
		this.device_type = "2";
		// Only the name is encoded, not the gender or logo. A null name throws a
		// NullPointerException before gender is assigned. setName later stores raw text without
		// encoding.
		this.name = Base64.encodeToString(name.getBytes(), Base64.DEFAULT);
		this.gender = gender;
	}

	public String getRenren_id() {
		return renren_id;
	}

	public void setRenren_id(String renren_id) {
		this.renren_id = renren_id;
	}

	public String getOauth_token() {
		return oauth_token;
	}

	public String getDevice_type() {
		return device_type;
	}

	public void setDevice_type(String device_type) {
		this.device_type = device_type;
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

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}
	
	@Override
	protected JSONObject toJsonDataObject() throws JSONException {
		// Adds the six account keys on top of the parent's keys. A null field, for example a
		// missing gender, is left out, because org.json's put removes a key set to null.
		JSONObject json = super.toJsonDataObject();
		json.put("renren_id", renren_id);
		json.put("oauth_token", oauth_token);
		json.put("logo", logo);
		json.put("device_type", device_type);
		json.put("name", name);
		json.put("gender", gender);
		return json;
	}

}
