/*
 * Two string helpers: one joins a map into form-urlencoded text, the other turns a string's MD5
 * digest into fixed-width hex.
 */
package com.calterio.utility;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Map;

public class StringUtils {

	/**
	 * Form-urlencoded text, k1=v1&k2=v2, usable as a query string or a POST body.
	 */
	public static String encodeUrl(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		try {
			// Pairs come out in the map's own iteration order, and an empty map gives an empty
			// string.
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// The '&' goes only before the second and later pairs, so the text never starts or
				// ends with one.
				if (sb.length() > 0)
					sb.append('&');
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	/**
	 * Lower-case hex MD5 of the string's UTF-8 bytes, 32 characters.
	 */
	public static String md5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			// Signum 1 reads the digest as a non-negative number, and %032x pads with zeros, so a
			// digest whose first byte is 0x0f still gives 32 characters.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
