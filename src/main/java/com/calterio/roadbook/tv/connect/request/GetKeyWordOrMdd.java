/*
 * Builds the get_keyword_or_mdd request body. The type is sent only when it is not the empty
 * string, so "" yields a body with just device_id.
 */
package com.calterio.roadbook.tv.connect.request;

import org.json.JSONException;
import org.json.JSONObject;

public class GetKeyWordOrMdd extends RequestData{
	
	private String mKeyWordType;//type;//1：搜索热词，2：目的地，3：热门关键词
	public GetKeyWordOrMdd(String deviceid,String keyWordType){
		super(deviceid);
		mRequestCategry = "get_keyword_or_mdd"; 
		mKeyWordType = keyWordType;
	}
	
	@Override
	protected JSONObject toJsonDataObject() throws JSONException {
		JSONObject object = super.toJsonDataObject();
		if(!"".equals(mKeyWordType))
			object.put("type", mKeyWordType);
	
		return object;
	}
}
