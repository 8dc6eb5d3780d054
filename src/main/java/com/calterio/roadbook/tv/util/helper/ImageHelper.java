/*
 * Turns downloaded bytes into a Bitmap with BitmapFactory and passes null through.
 */
package com.calterio.roadbook.tv.util.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageHelper {

	/**
	 * Decodes downloaded image bytes; null or undecodable bytes give null.
	 */
	public static Bitmap bytesToBitmap(byte[] data) {
		if (data == null)
			return null;
		// Decodes the whole array at full size.
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}
}
