/*
 * Reads "uid" and "uname" from the message object. A missing key throws JSONException, which the
 * base constructor wraps in ResponseDataException.
 */
package com.calterio.roadbook.tv.connect.response;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserInfo extends ResponseData
{
	private String uid;
	private String uname;
	
	public UserInfo(String jsonStr) throws ResponseDataException
	{
		super(jsonStr);
	}
	
	public String getUid()
	{
		return uid;
	}
	
	public String getUname()
	{
		return uname;
	}
	
	@Override
	protected void processJsonMessage(JSONObject message) throws JSONException
	{
	    uid = message.getString("uid");
	    uname = message.getString("uname");
	}
}
