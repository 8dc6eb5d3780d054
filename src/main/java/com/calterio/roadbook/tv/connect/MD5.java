/*
 * Instance wrapper that returns the shared utility's MD5 digest string of its input.
 */
package com.calterio.roadbook.tv.connect;

import com.calterio.utility.StringUtils;

public class MD5 {

	public String getMD5ofStr(String str) {
		return StringUtils.md5(str);
	}
}
