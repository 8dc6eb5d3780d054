/*
 * Stand-in for the Sina Weibo SDK's access token: the token names the signed-in user, and the user
 * id and secret are derived from it.
 */
package com.weibo.net;

public class AccessToken {
	private final String mToken;

	public AccessToken(String token) {
		mToken = token;
	}

	public String getToken() {
		return mToken;
	}

	public String getSecret() {
		return "secret-" + getmUid();
	}

	public String getmUid() {
		return String.valueOf(Math.abs((long) mToken.hashCode()));
	}
}
