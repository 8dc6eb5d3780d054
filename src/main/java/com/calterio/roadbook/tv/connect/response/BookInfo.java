/*
 * Holds a book answer read from the response message: the url, the file size and the download
 * count.
 */
package com.calterio.roadbook.tv.connect.response;

import org.json.JSONException;
import org.json.JSONObject;

public class BookInfo extends ResponseData{
	private String mBookUrl;
	private int mSize;
	private int mDownload;
	
	public BookInfo(String jsonStr) throws ResponseDataException {
		super(jsonStr);
	}
	
	public String getUrl(){
		return mBookUrl;
	}
	
	public int getSize(){
		return mSize;
	}
	
	public int getDownload(){
		return mDownload;
	}

	@Override
	protected void processJsonMessage(JSONObject object) throws JSONException {
		mBookUrl = object.getString("url");
		// Both counts are read as strings and then parsed, so "filesize":"2048" gives 2048. A
		// non-numeric value throws NumberFormatException, which is not turned into a
		// JSONException.
		mSize = Integer.parseInt(object.getString("filesize"));
		mDownload = Integer.parseInt(object.getString("download"));
	}

}
