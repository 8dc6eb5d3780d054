/*
 * Stand-in for the Sina Weibo SDK's request parameters.
 */
package com.weibo.net;

import java.util.LinkedHashMap;

public class WeiboParameters {
	private final LinkedHashMap<String, String> mParams = new LinkedHashMap<String, String>();

	public void add(String key, String value) {
		mParams.put(key, value);
	}

	String getValue(String key) {
		return mParams.get(key);
	}
}
