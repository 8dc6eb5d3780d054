/*
 * Parses a service JSON response into a container of app-wall entries. The root's "data" object
 * supplies a numeric "ret" and a "message" array, and each array element becomes a child instance
 * built with the no-argument constructor and holding only the app fields. The outer instance keeps
 * the list, ret and error. For every element, the icon is downloaded over HTTP while the
 * constructor runs, so parsing makes one blocking request per entry.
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

/**
 * 应用墙访问数据封装
 */
public class ResponseAppWall extends JSONDataFlag implements Serializable
{
    /**
     * Created only by the JSON constructor, so instances made with the no-argument constructor
     * (the child entries) keep it null.
     */
    private ArrayList<ResponseAppWall> list;
    /**
     * True when "ret" parses to an integer of at least 1: "1" gives true and "0" gives false.
     */
    protected boolean ret;
    /**
     * Stays empty unless "message" is a plain string rather than an array.
     */
    protected String error = "";

    private int appId;
    private String appName;
    private Drawable appIcon;
    private String appIconUrl;
    private String description;
    private String download_address;
    private int seq;
    private int source;

    public ResponseAppWall()
    {
    }

    /**
     * A null or empty string fails with ResponseDataException. A non-numeric "ret" throws
     * NumberFormatException, which is not a JSONException and so passes through unwrapped.
     */
    public ResponseAppWall(String jsonStr) throws Exception
    {
        if (jsonStr == null || jsonStr.length() == 0)
        {
            throw new ResponseDataException("No response data from service");
        }
         // The list exists before onInit runs, so an overriding hook can already use it.
         list = new ArrayList<ResponseAppWall>();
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
            ret = (Integer.parseInt(data.getString("ret")) >= 1);
            MfwLog.e("Main", "----------"+ret);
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
        catch (JSONException e)
        {
            // When "message" is not an array, its string value becomes the error. If it is missing
            // entirely, the constructor returns quietly with an empty list.
            try
            {
                error = data.getString("message");
            }
            catch (JSONException e1)
            {
                return;
            }
            return;
        }

        try
        {

            // Walks the array backwards, so elements [A, B, C] end up in the list as [C, B, A].
            for (int i=message.length()-1;i>=0;i--){
                processJsonMessage(message.getJSONObject(i));
            }
        }
        catch (JSONException e)
        {
            // One malformed element aborts the whole parse, even if earlier elements were already
            // added.
            throw new ResponseDataException("Message data json format error : " + e.getMessage());
        }
    }

    public ArrayList<ResponseAppWall> getList() {
        return this.list;
    }

    public boolean getRet()
    {
        return this.ret;
    }

    public String getError()
    {
        return this.error;
    }

    protected void onInit()
    {

    }

    public String toString()
    {
        return String.format("[ResponseData][ret=%s, error=%s]", ret, error);
    }

    public void setRet(boolean ret) {
        this.ret = ret;
    }

    public void setError(String error) {
        this.error = error;
    }

    public int getAppId() {
        return appId;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public Drawable getAppIcon() {
        return appIcon;
    }

    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }

    public String getAppIconUrl() {
        return appIconUrl;
    }

    public void setAppIconUrl(String appIconUrl) {
        this.appIconUrl = appIconUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDownload_address() {
        return download_address;
    }

    public void setDownload_address(String download_address) {
        this.download_address = download_address;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    /**
     * Every key is read with getInt or getString, so a missing or mistyped key throws
     * JSONException, which the constructor wraps. The icon is fetched before the name check, so a
     * skipped entry still costs a download.
     */
    protected void processJsonMessage(JSONObject message) throws Exception
    {

        ResponseAppWall rs=new ResponseAppWall();
        rs.setAppId(message.getInt("id"));
        rs.setAppName(message.getString("name"));
        rs.setAppIcon(new BitmapDrawable(ImageHelper.bytesToBitmap(getImage(message.getString("icon")))));
        rs.setDescription(message.getString("description"));
        rs.setDownload_address(message.getString("download_address"));
        rs.setSeq(message.getInt("seq"));
        rs.setSource(message.getInt("source"));


        // Entries with this exact name are fully built but never added to the list.
        if (!message.getString("name").equals("旅游攻略")) {
            list.add(rs);
        }


    }

    /**
     * 返回图片数据，服务器未返回 200 时为 null
     */
    public  static byte[] getImage(String urlpath) throws Exception {
        // Makes one GET request per call, with no caching of results.
        URL url = new URL(urlpath);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        // Only the connect timeout is bounded, at 6000 ms. No read timeout is set here.
        conn.setConnectTimeout(6 * 1000);
        byte[] data = null;
        try {
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = conn.getInputStream();
                data = readStream(inputStream);
            }
        } finally {
            // Runs even if reading fails, so the connection is released on every path.
            conn.disconnect();
        }
        return data;
    }

    /**
     * Copies the stream in chunks of up to 1024 bytes until read returns -1. A 2500-byte body
     * might arrive as 1024 + 1024 + 452. The caller's stream is closed here.
     */
    public static byte[] readStream(InputStream inStream) throws Exception {
        ByteArrayOutputStream outstream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        while ((len = inStream.read(buffer)) != -1) {
            outstream.write(buffer, 0, len);
        }
        outstream.close();
        inStream.close();
        return outstream.toByteArray();
    }
}
