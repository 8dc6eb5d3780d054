/*
 * Decoded page contract: size, rendering a page slice into a bitmap of the target size,
 * decode-state queries and release.
 */
package com.calterio.roadbook.tv.pdfviewer.codec;

import android.graphics.Bitmap;
import android.graphics.RectF;

public interface CodecPage {

	int getWidth();

	int getHeight();

	void recycle();

	void waitForDecode();

	Bitmap renderBitmap(int targetWidth, int targetHeight, RectF pageSliceBounds);

	boolean isDecoding();
}
