/*
 * Response wrapper that takes a JSON string and exposes the "uid" read from the message object.
 */
package com.calterio.roadbook.tv.share;

import com.calterio.roadbook.tv.connect.response.ResponseData;
import com.calterio.roadbook.tv.connect.response.ResponseDataException;

import org.json.JSONException;
import org.json.JSONObject;

public final class connectUserInfo extends ResponseData {
    
    private String uid;
    
    public connectUserInfo(String json) throws ResponseDataException {
        super(json);
    }
    
    public String getUid() {
        return uid;
    }

	@Override
	protected void processJsonMessage(JSONObject jsonMessage) throws JSONException {
		// getString throws JSONException when "uid" is absent. A numeric uid is returned as its
		// string form.
		this.uid = jsonMessage.getString("uid");
	}
}
