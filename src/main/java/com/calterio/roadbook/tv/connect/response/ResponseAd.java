/*
 * Parses an ad response and builds one child ResponseAd per ad. The constructor reads the root's
 * data object, sets ret, then takes message as an array. If message is not an array, its text
 * becomes error and parsing stops. Each array element goes to processJsonMessage, which fills a
 * child built with the no-argument constructor, downloads its image over HTTP on the calling
 * thread, and appends the child to list.
 */
package com.calterio.roadbook.tv.connect.response;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.calterio.roadbook.tv.connect.JSONDataFlag;
import com.calterio.roadbook.tv.util.helper.ImageHelper;
import com.calterio.utility.MfwLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseAd extends JSONDataFlag implements Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * 	获取广告标题   title
	 * */
	 private String mAdTitle;
	
	 /**
	  * 	获取广告图片（移动端）  img
	  * */
	 private Drawable mAdIcon;
	 
	 /**
	  * 	获取广告页面地址
	  * */
	 private String mAdUrl;
	
	 /**
	  * 	1：显示在第一条（如果有多条广告的情况下）
	  * */
	 private int sort;
	
	/**
	 * 	创建时间
	 * */
	 private String mCtime;
	 
	 /**
	  * 0：使用app内嵌webView打开 is_outer
	 * */
	 private int is_outer;
	
	 
	/**
	 * Only the parsing constructor creates this list, so instances built with the no-argument
	 * constructor keep a null list.
	 */
	private ArrayList<ResponseAd> list;
	protected boolean ret;
	/**
	 * Stays empty unless message is present but not an array.
	 */
	protected String error;
	public ResponseAd(){
		error = "";
	}

	public ResponseAd(String jsonStr) throws Exception{
		error = "";
		// Null or empty input is rejected before any parsing.
		if(jsonStr == null || jsonStr.length() == 0){
			throw new ResponseDataException("No response data from service");
		}
		list=new ArrayList<ResponseAd>();
		// onInit runs after list exists but before any JSON is read, and it does nothing here.
		onInit();
		
		JSONObject root = null;
		try{
			root = new JSONObject(jsonStr);
		}catch(JSONException e){
			throw new ResponseDataException("Response root json format error :" + e.getMessage());
		}
		
		JSONObject dataContent = null;
		try{
			dataContent = root.getJSONObject("data");
			// ret is read as a string and parsed: "1" or "2" give true and "0" gives false. A
			// non-numeric value throws NumberFormatException, which escapes the JSONException
			// catch.
			ret = (Integer.parseInt(dataContent.getString("ret")) >= 1);
			MfwLog.e("Main", "----------"+ret);
		}catch(JSONException e){
			throw new ResponseDataException("Response data json format error :" + e.getMessage());
		}
		
		JSONArray jsonArray = null;
		try{
			jsonArray = dataContent.getJSONArray("message");
		}catch(JSONException e){	//对于出错信息处理方式
			try{
				error = dataContent.getString("message");
			}catch(JSONException ex){
			}
			// On this path the list stays empty, and ret keeps the value parsed above.
			return;
		}
		
		try{
			// Elements are visited from last to first, so list holds the ads in reverse of the
			// server order; for example, [A, B, C] yields [C, B, A].
			for(int i = jsonArray.length() - 1; i >= 0; --i){
				JSONObject jsonObj = jsonArray.getJSONObject(i);
				processJsonMessage(jsonObj);
			}
		}catch(JSONException e){
			// Only JSON errors are wrapped here. Failures from the image download or the decoding
			// propagate as thrown.
			throw new ResponseDataException("Message data json format error : " + e.getMessage());
		}
	}

public ArrayList<ResponseAd> getList(){
		return list;
	}
public boolean getRet(){
	return ret;
}
public String getError(){
	return error;
}

	protected void onInit() {
	}
	public String toString(){
		return String.format("[ResponseData][ret=%s, error=%s]", 
				ret, error);
	}

	
	
	public void setRet(boolean ret)
	{
		this.ret=ret;
	}
	public void setError(String error){
		this.error=error;
	}

	public String getmCtime() {
		return mCtime;
	}

	public void setmCtime(String mCtime) {
		this.mCtime = mCtime;
	}

	public String getmAdTitle() {
		return mAdTitle;
	}

	public Drawable getmAdIcon() {
		return mAdIcon;
	}

	public String getmAdUrl() {
		return mAdUrl;
	}

	public int getSort() {
		return sort;
	}

	public int getIs_outer() {
		return is_outer;
	}

	public void setmAdTitle(String mAdTitle) {
		this.mAdTitle = mAdTitle;
	}

	public void setmAdIcon(Drawable mAdIcon) {
		this.mAdIcon = mAdIcon;
	}

	public void setmAdUrl(String mAdUrl) {
		this.mAdUrl = mAdUrl;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public void setIs_outer(int is_outer) {
		this.is_outer = is_outer;
	}
	
	public void setList(ArrayList<ResponseAd> list) {
		this.list = list;
	}
	
	protected void processJsonMessage(JSONObject jsonObj) throws Exception {
	
		ResponseAd imageData=new ResponseAd();
		imageData.setmAdTitle(jsonObj.getString("title"));
    	// Blocks on a network fetch, and getImage returns null when the server does not answer
    	// with HTTP 200.
    	byte[] data=getImage(jsonObj.getString("img"));
    	imageData.setmAdIcon(new BitmapDrawable(ImageHelper.bytesToBitmap(data)));
    	imageData.setSort(jsonObj.getInt("sort"));
    	imageData.setmCtime(jsonObj.getString("ctime"));
    	imageData.setIs_outer(jsonObj.getInt("is_outer"));
    	imageData.setmAdUrl(jsonObj.getString("url"));
    	list.add(imageData);
	}
	/**
	 * Fetches urlpath with a GET and a 6000 ms connect timeout. It returns the full body only for
	 * HTTP 200 and null otherwise, and disconnects in a finally block.
	 */
	public static byte[] getImage(String urlpath) throws Exception{
        URL url = new URL(urlpath);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(6 * 1000);
        try {
            if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
                InputStream inputStream = conn.getInputStream();
                return readStream(inputStream);
            }
            return null;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, then closes it. For example, a
     * 2500-byte body is read as 1024, 1024 and 452 bytes.
     */
    public static byte[] readStream(InputStream inStream) throws Exception{
        ByteArrayOutputStream outstream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while( (len=inStream.read(buffer)) != -1){
            outstream.write(buffer,0, len);
        }
        outstream.close();
        inStream.close();
        return outstream.toByteArray();
    }
}
