/*
 * Builds the feed_back request body. The constructor Base64-encodes the comment once and reads the
 * user id from RoadBookConfig.uid at that moment. toJsonDataObject then adds both, with the email,
 * version and channel, to the base device_id.
 */
package com.calterio.roadbook.tv.connect.request;

import android.util.Base64;

import com.calterio.roadbook.tv.global.RoadBookConfig;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接口 意见反馈
 * */
public class Feedback extends RequestData implements Serializable{
	/**
	 * 		内容
	 * */
	private String mComment;
	
	/**
	 * 		邮箱（随便写）
	 * */
	private String mEmail;
	
	/**
	 * 		软件版本号
	 * */
	private String mVerName;
	/**
	 * 		用户id（可以不传）
	 * */
	private String mUid;
	private String mChannel;
	public Feedback(String deviceid,String comment,String email, String verName,String channel){
		super(deviceid);
		mRequestCategry = "feed_back";
		// getBytes() uses the platform default charset, and a null comment throws
		// NullPointerException here.
		mComment = Base64.encodeToString(comment.getBytes(), Base64.DEFAULT); 
		mEmail = email;
		mVerName = verName;
		mUid = RoadBookConfig.uid;
		mChannel=channel;
	}
	
	public String getComment(){
		return mComment;
	}
	
	/**
	 * Stores the value as given, without the Base64 step the constructor applies.
	 */
	public void setComment(String comment){
		mComment = comment;
	}
	
	@Override
	protected JSONObject toJsonDataObject() throws JSONException {
		JSONObject object = super.toJsonDataObject();
		object.put("comment", mComment);
		if(null != mUid && !mUid.equals(""))
		{
			object.put("uid", mUid);
		}
		// The email value is sent under the key mobile.
		object.put("mobile", mEmail);
		object.put("device_type", "2");
		object.put("ver", mVerName);
		object.put("channel", mChannel);
		
		
		return object;
	}
}
