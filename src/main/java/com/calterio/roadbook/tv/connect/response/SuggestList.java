/*
 * Collects the strings of a "message" array as search suggestions, in reverse array order.
 */
package com.calterio.roadbook.tv.connect.response;

import com.calterio.utility.MfwLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public final class SuggestList extends ResponseDataNew
{
    private String mText;
    private ArrayList<String> mSuggestList;

    public SuggestList(String jsonStr) throws ResponseDataException
    {
        super(jsonStr);
    }

    public String getmText()
    {
        return mText;
    }
    
    public ArrayList<String> getmSuggestList()
    {
        return mSuggestList;
    }

    @Override
    protected void processJsonMessage(JSONArray message) throws JSONException
    {
        if (mSuggestList == null)
        {
            mSuggestList = new ArrayList<String>();
        }
        
        // Iterates backwards, so ["a", "b"] yields ["b", "a"] and mText ends as the first element,
        // "a".
        for (int i = message.length() - 1; i >= 0; i--)
        {
            mText = message.getString(i);
            MfwLog.e("Main", "--------------" + mText);
            mSuggestList.add(mText);
        }
    }

}
