/*
 * Stand-in for the Tencent QQ open API SDK's calls (sign-in and share service): each answers its
 * callback on a background thread, from the token it was given, with no network. A share is logged.
 */
package com.tencent.tauth;

import android.os.Bundle;
import android.util.Log;

import com.tencent.tauth.bean.OpenId;
import com.tencent.tauth.http.Callback;

public class TencentOpenAPI {

	private static boolean valid(String accessToken) {
		return accessToken != null && accessToken.startsWith("qq-");
	}

	public static void openid(final String accessToken, final Callback callback) {
		new Thread() {
			public void run() {
				if (valid(accessToken))
					callback.onSuccess(new OpenId("openid" + accessToken.substring(3)));
				else
					callback.onFail(100014, "access token is invalid");
			}
		}.start();
	}

	/** The user as "nickname:...icon_30:...icon_50:...icon_100:..." text. */
	public static void userInfo(final String accessToken, String appId, final String openId, final Callback callback) {
		new Thread() {
			public void run() {
				if (valid(accessToken))
					callback.onSuccess("nickname:QQ用户" + openId.substring(6) + "icon_30:qzapp.qlogo.example/30/" + openId
							+ "icon_50:qzapp.qlogo.example/50/" + openId + "icon_100:qzapp.qlogo.example/100/" + openId);
				else
					callback.onFail(100014, "access token is invalid");
			}
		}.start();
	}

	public static void addShare(final String accessToken, String appId, String openId, final Bundle params,
			final Callback callback) {
		new Thread() {
			public void run() {
				if (valid(accessToken)) {
					Log.i("TencentOpenAPI", "add_share " + params.getString("comment"));
					callback.onSuccess(params.getString("url"));
				} else {
					callback.onFail(100014, "access token is invalid");
				}
			}
		}.start();
	}
}
