/*
 * Base parser for responses whose "message" is a single JSON object. It rejects empty input,
 * parses the root, and sets mRet from "data.ret". It then passes the message object to the
 * processJsonMessage hook, or stores a string "message" as the error. Subclasses fill their fields
 * inside the hook during super(), so those fields must not have initializers, which would reset
 * them afterwards.
 */
package com.calterio.roadbook.tv.connect.response;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseData implements Serializable
{
	private static final long serialVersionUID = 1L;
	protected boolean mRet;
	protected String error = "";
	
	public ResponseData(String jsonStr) throws ResponseDataException
	{
		if (jsonStr == null || jsonStr.length() == 0)
		{
			throw new ResponseDataException("No response data from service");
		}
		
		// Runs before any parsing, so overrides see no parsed state yet.
		onInit();

		JSONObject root = null;
		try
		{
			root = new JSONObject(jsonStr);
		}
		catch (JSONException e)
		{
			throw new ResponseDataException("Response root json format error :" + e.getMessage());
		}
		
		JSONObject data = null;
		try 
		{
			data = root.getJSONObject("data");
			mRet = (Integer.parseInt(data.getString("ret")) >= 1);
		} 
		catch (JSONException e)
		{
			throw new ResponseDataException("Response data json format error :" + e.getMessage());
		}
		
		JSONObject message = null;
		try
		{
			message = data.getJSONObject("message");
		}
		catch(JSONException e)
		{
			// A missing "message" is not an error: the constructor returns with mRet set and the
			// error empty.
			try
			{
			    error = data.getString("message");
			}
			catch(JSONException e1)
			{
				return;
			}
			return;
		}
		
		try 
		{
			processJsonMessage(message);
		} 
		catch (JSONException e)
		{
			throw new ResponseDataException("Message data json format error : " + e.getMessage());
		}
	}
	
	public boolean getRet()
	{
		return mRet;
	}
	
	public String getError()
	{
		return error;
	}
	
	/**
	 * Called only when "message" is an object. The default does nothing.
	 */
	protected void processJsonMessage(JSONObject message) throws JSONException
	{
		
	}
	
	protected void onInit()
	{
		
	}
	
	public String toString()
	{
		return String.format("[ResponseData][ret=%s, error=%s]", mRet, error);
	}

}
