/*
 * Parses a new-app-version answer into a version string and a download URI.
 */
package com.calterio.roadbook.tv.connect.response;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class NewAppVer extends ResponseData{
	private String mVer;
	private URI mUrl;
	
	public NewAppVer(String jsonStr) throws ResponseDataException {
		super(jsonStr);
	}
	
	public String getVer(){
		return 	mVer;
	}
	
	public URI getUrl(){
		return mUrl;
	}
	
	
	@Override
	protected void processJsonMessage(JSONObject object) throws JSONException {
		try{
			mVer = object.getString("ver");
			mUrl = new URI(object.getString("url"));
		}catch(URISyntaxException e){
			// mVer is already set when this is thrown, since it is read before the url is parsed.
			throw new JSONException("app url format is not valid");
		}
		
	}
}
