/*
 * Stand-in for the Sina Weibo Android SDK (sign-in and share service): the calls the app makes,
 * with no network. A sign-in gives a token for the user name it was given; "users/show.json"
 * answers that user, and "statuses/update.json" logs the posted status and answers it back.
 */
package com.weibo.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class Weibo {
	public static final String SERVER = "https://api.weibo.example/2/";
	public static final String APP_KEY = "YOUR_WEIBO_APP_KEY";
	public static final String APP_SECRET = "YOUR_WEIBO_APP_SECRET";

	private static Weibo sInstance;
	private AccessToken mAccessToken;

	public static synchronized Weibo getInstance() {
		if (sInstance == null)
			sInstance = new Weibo();
		return sInstance;
	}

	public void setupConsumerConfig(String consumerKey, String consumerSecret) {
	}

	public void setAccessToken(AccessToken token) {
		mAccessToken = token;
	}

	public AccessToken getAccessToken() {
		return mAccessToken;
	}

	/**
	 * Signs the user in with name and password; an empty one is refused.
	 */
	public AccessToken getXauthAccessToken(Context context, String appKey, String appSecret, String user,
			String password, SharedPreferences prefs) throws WeiboException {
		if (user == null || user.isEmpty() || password == null || password.isEmpty())
			throw new WeiboException("username or password is empty");
		mAccessToken = new AccessToken(user);
		return mAccessToken;
	}

	public String request(Context context, String url, WeiboParameters params, String httpMethod, AccessToken token)
			throws WeiboException {
		if (token == null || token.getToken() == null)
			throw new WeiboException("not authorized");
		if (url.equals(SERVER + "users/show.json")) {
			return "{\"id\":" + token.getmUid() + ",\"screen_name\":\"" + token.getToken()
					+ "\",\"location\":\"北京 海淀区\",\"gender\":\"m\",\"profile_image_url\":\"" + SERVER + "avatar/"
					+ token.getmUid() + "\"}";
		}
		if (url.equals(SERVER + "statuses/update.json") && "POST".equals(httpMethod)) {
			Log.i("Weibo", "statuses/update.json " + params.getValue("status"));
			return "{\"id\":" + System.currentTimeMillis() + ",\"text\":\"" + params.getValue("status") + "\"}";
		}
		throw new WeiboException("unsupported request " + httpMethod + " " + url);
	}
}
