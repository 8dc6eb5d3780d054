/*
 * Parses a push poll reply {"data":{"ret":...,"message":...}} into a success flag and, from the
 * first message entry, the text, command, a from_user flag and a timestamp. A string message
 * becomes the error text. DaemonService reads getRet and getTimestamp to decide whether to notify,
 * and passes the whole object as a Serializable intent extra. The no-argument constructor and the
 * setters allow an instance to be built without JSON.
 */
package com.calterio.roadbook.tv.push;

import com.calterio.roadbook.tv.connect.JSONDataFlag;
import com.calterio.roadbook.tv.connect.response.ResponseDataException;
import com.calterio.utility.MfwLog;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponsePush extends JSONDataFlag implements Serializable {

	protected boolean ret;//返回码

	protected String error = "";//返回错误信息，如果ret为false是有效的

	/**
	 * 根据json内容解析出推送数据，通过onInit拆分为多个子方法
	 * 
	 * @throws ResponseDataException
	 */
	public ResponsePush(String response) throws ResponseDataException {
		super();
		// Null or empty input fails before onInit runs.
		if (response == null || response.length() == 0) {
			throw new ResponseDataException("No response data from service");
		}

		onInit();

		JSONObject obj = null;
		try {
			obj = new JSONObject(response);
		} catch (JSONException ex) {
			throw new ResponseDataException("Response root json format error :" + ex.getMessage());
		}

		try {
			JSONObject objInfo = obj.getJSONObject("data");
			// A numeric string of 1 or more counts as success, so "1" gives true and "0" gives
			// false. Non-numeric text throws NumberFormatException, which escapes the
			// JSONException handlers.
			ret = Integer.parseInt(objInfo.getString("ret")) >= 1;
			
			MfwLog.e("Main", "----------"+ret);
			
			JSONArray array = null;
			try
			{
				array = objInfo.getJSONArray("message");
				
			}
			catch(JSONException ex){
				// When message is not an array it is read as the error string, or error stays ""
				// if that fails too. The message fields keep their defaults.
				try
				{
					error = objInfo.getString("message");
				}
				catch(JSONException e){
					
				}
				return;
			}
			if(array!=null){
				try {
					// Only the first entry is used. An empty array becomes a message format error.
					processJsonMessage(array.getJSONObject(0));
				} catch (JSONException ex) {
					throw new ResponseDataException("Message data json format error : " + ex.getMessage());
				}
			}
			
		} catch (JSONException ex) {
			
			
			throw new ResponseDataException("Response data json format error :" + ex.getMessage());
		}
		
		
	}

	
	/**
	 * Leaves ret false, error "", the strings null and the timestamp 0 until the setters fill
	 * them.
	 */
	public ResponsePush(){}
	/**
	 * 提供init方法避免子类覆盖父类构造方法
	 */
	protected void onInit() {

	}

	public boolean getRet() {
		return ret;
	}

	public String getError() {
		return error;
	}

	public String toString() {
		return String.format("[ResponseData][ret=%s, error=%s]", ret, error);
	}

	
	
	private String msgContent;
	
	/**
	 * Unlike the feedback reply, from_user here is a boolean.
	 */
	private boolean from_user;
	
	private long timestamp;
	
	private String command;

	public String getMsgContent() {
		return msgContent;
	}
	
	public boolean getFrom_user(){
		return from_user;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getCommand() {
		return command;
	}



	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}



	public void setCommand(String command) {
		this.command = command;
	}



	public void setFrom_user(boolean from_user) {
		this.from_user = from_user;
	}



	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}



	public void setRet(boolean ret) {
		this.ret = ret;
	}



	public void setError(String error) {
		this.error = error;
	}



	/**
	 * Only msg_content and timestamp are required. command and from_user are read inside catch-all
	 * blocks, so a missing or mistyped value keeps the field's earlier value, which is null or
	 * false on a fresh object. timestamp arrives as a string: "1700" parses to 1700, and
	 * non-numeric text throws NumberFormatException.
	 */
	protected void processJsonMessage(JSONObject obj) throws JSONException {
		msgContent = obj.getString("msg_content");
		try
		{
			command = obj.getString("command");
		}
		catch(Exception ex){
			
		}
		try
		{
			from_user = obj.getBoolean("from_user");
		}
		catch(Exception ex){
			
		}
		timestamp = Long.parseLong(obj.getString("timestamp"));
	}
	
	
}
