/*
 * Forwards md5 to the shared utility class of the same name.
 */
package com.calterio.roadbook.tv.util.helper;

public class StringUtils {

	public static String md5(String str) {
		return com.calterio.utility.StringUtils.md5(str);
	}
}
