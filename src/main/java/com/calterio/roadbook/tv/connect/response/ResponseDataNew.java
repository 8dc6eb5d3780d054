/*
 * Works the same way as ResponseData, except that "message" is expected to be a JSON array, and
 * the whole array goes to processJsonMessage. A string "message" is stored as the error, and a
 * missing one leaves the error empty. Subclass fields set in the hook are assigned during super(),
 * so they must have no initializers, or those would overwrite the parsed values once the super
 * constructor returns.
 */
package com.calterio.roadbook.tv.connect.response;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseDataNew implements Serializable
{
    private static final long serialVersionUID = 1L;
    protected boolean mRet;
    protected String error = "";
    
    public ResponseDataNew(String jsonStr) throws ResponseDataException
    {
        if (jsonStr == null || jsonStr.length() == 0)
        {
            throw new ResponseDataException("No response data from service");
        }
        
        // Called before the input is parsed, so it cannot depend on any parsed value.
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
            // Integer.parseInt on a non-numeric "ret" throws NumberFormatException, which the
            // catch below does not convert.
            mRet = (Integer.parseInt(data.getString("ret")) >= 1);
        } 
        catch (JSONException e)
        {
            throw new ResponseDataException("Response data json format error :" + e.getMessage());
        }
        
        JSONArray message = null;
        try
        {
            message = data.getJSONArray("message");
        }
        catch(JSONException e)
        {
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
            // Receives the array as a whole, and each subclass decides how to iterate it.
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
     * Called only when "message" is an array. The default does nothing.
     */
    protected void processJsonMessage(JSONArray message) throws JSONException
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
