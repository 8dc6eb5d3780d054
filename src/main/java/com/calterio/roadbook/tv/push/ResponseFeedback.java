/*
 * Parses a reply shaped as {"data":{"ret":...,"message":...}} into a success flag. When message is
 * an array, the fields of its first entry are read, and when it is a plain string it becomes the
 * error text. Malformed JSON surfaces as ResponseDataException, and onInit runs before parsing as
 * a subclass hook.
 */
package com.calterio.roadbook.tv.push;

import com.calterio.roadbook.tv.connect.JSONDataFlag;
import com.calterio.roadbook.tv.connect.response.ResponseDataException;
import com.calterio.utility.MfwLog;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseFeedback extends JSONDataFlag implements Serializable {

	protected boolean ret;//返回码

	protected String error = "";//返回错误信息，如果ret为false是有效的

	/**
	 * 根据json内容解析出反馈数据，通过onInit拆分为多个子方法
	 * 
	 * @throws ResponseDataException
	 */
	public ResponseFeedback(String response) throws ResponseDataException {
		super();
		// Null or empty input fails before onInit runs or any JSON is parsed.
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
			// ret arrives as a string and means success at 1 or more: "1" and "2" give true, while
			// "0" and "-1" give false. A non-numeric value throws NumberFormatException, which the
			// JSONException handlers do not catch.
			ret = Integer.parseInt(objInfo.getString("ret")) >= 1;
			
			MfwLog.e("Main", "----------"+ret);
			
			JSONArray array = null;
			try
			{
				array = objInfo.getJSONArray("message");
				
			}
			catch(JSONException ex){
				// A non-array message is taken as the error text. If it is missing or not a
				// string, error keeps its empty default. The early return leaves the message
				// fields at null and 0.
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
					// Only element 0 is read. An empty array makes getJSONObject throw, and this
					// is reported as a message format error.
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

	/**
	 * These fields are filled only by processJsonMessage, so after an error reply they stay null
	 * or 0.
	 */
	private String msgContent;
	
	private String from_user;
	
	private long timestamp;
	
	private String command;

	public String getMsgContent() {
		return msgContent;
	}
	
	public String getFrom_user(){
		return from_user;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getCommand() {
		return command;
	}

	/**
	 * All three keys are required, and command is optional. timestamp arrives as a string, and a
	 * bad number throws NumberFormatException.
	 */
	protected void processJsonMessage(JSONObject obj) throws JSONException {
		msgContent = obj.getString("msg_content");
		from_user = obj.getString("from_user");
		command = obj.optString("command", null);
		timestamp = Long.parseLong(obj.getString("timestamp"));
	}
	
	
}
