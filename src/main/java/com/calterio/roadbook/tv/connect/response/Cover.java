/*
 * Parses a cover answer into the cover image URI and its update timestamp.
 */
package com.calterio.roadbook.tv.connect.response;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public final class Cover extends ResponseData{
	private URI mCoverUrl;		//封面图片下载地址
	private int mLasttime;		//更新时间戳 
	
	public Cover(String jsonStr) throws ResponseDataException{
		super(jsonStr);
	}
	
	public URI getCoverUrl(){
		return mCoverUrl;
	}
	
	public int getLasttime(){
		return mLasttime;
	}
	
	@Override
	protected void processJsonMessage(JSONObject object) throws JSONException {
		try{
			mCoverUrl = new URI(object.getString("cover"));
			// Going through get().toString() accepts the timestamp as either a JSON number or a
			// string, so 12345 and "12345" both give 12345. Values outside the int range throw
			// NumberFormatException.
			mLasttime = Integer.parseInt(object.get("lasttime").toString());
		}catch(URISyntaxException e){
			throw new JSONException("Cover url format is not valid");
		}
	}
	
	@Override
	public String toString() {
		return String.format("[ResponseData][Cover][cover url=%s, lasttime=%s]", 
				mCoverUrl, mLasttime);
	}
}
