/*
 * Parses an update-check answer into a version number, a download URI and an intro text.
 */
package com.calterio.roadbook.tv.connect.response;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public final class CheckUpdate extends ResponseData{
	private float ver;
	private URI url;
	private String mNewVerIntro;
	
	public CheckUpdate(String jsonStr) 
			throws ResponseDataException{
		super(jsonStr);
	}
	
	public float getVer(){
		return ver;
	}
	
	public URI getUrl(){
		return url;
	}
	
	public String getIntro(){
		return mNewVerIntro;
	}

	@Override
	protected void processJsonMessage(JSONObject object) throws JSONException {
		try{
			url = new URI(object.getString("url"));
			// Float.valueOf parses the string, so "1.5" gives 1.5f. A non-numeric value throws
			// NumberFormatException, which is not caught here.
			ver = Float.valueOf(object.getString("ver"));
			mNewVerIntro=object.getString("new");
			
				
		}catch(URISyntaxException e){
			// A malformed url surfaces as a JSONException. Because url is parsed first, ver and
			// the intro are then left unset.
			throw new JSONException("check update url format error");
		}
	}
	
	public String toString(){
		return String.format("[ResponseData][CheckUpdate][ver=%s, url=%s]", 
				ver, url);
	}
}
