/*
 * Stand-in for the Tencent QQ open API SDK's open id answer.
 */
package com.tencent.tauth.bean;

public class OpenId {
	private final String mOpenId;

	public OpenId(String openId) {
		mOpenId = openId;
	}

	public String getOpenId() {
		return mOpenId;
	}
}
