/*
 * Builds the request payload for an account identified by sina_uid, carrying both an oauth token
 * and a token secret. The constructor Base64-encodes the name, province and city, so all three
 * must be non-null. It fixes the device type to "2". toJsonDataObject appends all nine fields to
 * the JSON built by the parent RequestData.
 */
package com.calterio.roadbook.tv.share;

import android.util.Base64;

import com.calterio.roadbook.tv.connect.request.RequestData;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboUser extends RequestData implements Serializable
{
	private String sina_uid;
	private String oauth_token;
	private String oauth_token_secret;
	private String logo;
	private String name;
	private String gender;
	private String device_type;
	private String province;
	private String city;

	public WeiboUser(String deviceid, String sina_uid, String oauth_token, String oauth_token_secret, String logo, String name, String gender, String province, String city)
	{
		super(deviceid);
		this.sina_uid = sina_uid;
		this.oauth_token = oauth_token;
		this.oauth_token_secret = oauth_token_secret;
		this.logo = logo;
		// All three text fields use the default charset and Base64.DEFAULT, which breaks lines in
		// its output. If name is null the constructor throws before gender or device_type are set.
		this.name = Base64.encodeToString(name.getBytes(), Base64.DEFAULT);
		this.gender = gender;
		this.device_type = "2";
		// Province and city are encoded like the name. Their setters, like setName, store values
		// unencoded, so a caller must encode values passed to them.
		this.province = Base64.encodeToString(province.getBytes(), Base64.DEFAULT);
		this.city = Base64.encodeToString(city.getBytes(), Base64.DEFAULT);
	}

	/**
	 * The secret is sent as-is, next to the token, under its own key.
	 */
	public String getOauth_token_secret() {
		return oauth_token_secret;
	}

	public void setOauth_token_secret(String oauth_token_secret) {
		this.oauth_token_secret = oauth_token_secret;
	}

	public String getSina_uid() {
		return sina_uid;
	}

	public String getDevice_type() {
		return device_type;
	}

	public void setDevice_type(String device_type) {
		this.device_type = device_type;
	}

	public void setSina_uid(String sina_uid) {
		this.sina_uid = sina_uid;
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

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	@Override
	protected JSONObject toJsonDataObject() throws JSONException {
		// The parent's keys come first and these nine are added to the same object. A null field
		// such as oauth_token_secret is left out of the JSON, because org.json's put removes null
		// mappings.
		JSONObject json = super.toJsonDataObject();
		json.put("sina_uid", sina_uid);
		json.put("oauth_token", oauth_token);
		json.put("oauth_token_secret", oauth_token_secret);
		json.put("logo", logo);
		json.put("device_type", device_type);
		json.put("name", name);
		json.put("gender", gender);
		json.put("province", province);
		json.put("city", city);
		return json;
	}
}
