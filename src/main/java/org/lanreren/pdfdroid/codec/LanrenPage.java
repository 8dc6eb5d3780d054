/*
 * A page holds only the document handle, its index and its size. Nothing is decoded ahead, so the
 * decode methods do nothing and each renderBitmap call goes straight to the native renderer.
 */
package org.lanreren.pdfdroid.codec;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.calterio.roadbook.tv.pdfviewer.codec.CodecPage;

/**
 * A page of a LanrenDocument; rendering is synchronous.
 */
public class LanrenPage implements CodecPage {
	private final long mHandle;
	private final int mIndex;
	private final int mWidth;
	private final int mHeight;

	LanrenPage(long handle, int index, int width, int height) {
		mHandle = handle;
		mIndex = index;
		mWidth = width;
		mHeight = height;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public void recycle() {
	}

	public void waitForDecode() {
	}

	public Bitmap renderBitmap(int targetWidth, int targetHeight, RectF pageSliceBounds) {
		// One int per target pixel, row by row: a 200 by 100 target needs 20000 ints. renderPage
		// fills them, and createBitmap makes them into an ARGB_8888 bitmap.
		int[] pixels = new int[targetWidth * targetHeight];
		LanrenDocument.renderPage(mHandle, mIndex, pageSliceBounds.left, pageSliceBounds.top, pageSliceBounds.right,
				pageSliceBounds.bottom, targetWidth, targetHeight, pixels);
		return Bitmap.createBitmap(pixels, targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
	}

	public boolean isDecoding() {
		return false;
	}
}
