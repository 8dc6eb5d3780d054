/*
 * Wraps a native document handle and forwards every query to a static native method with that
 * handle. Pages made by getPage keep the same handle, so they work only until recycle frees it.
 */
package org.lanreren.pdfdroid.codec;

import com.calterio.roadbook.tv.pdfviewer.codec.CodecDocument;
import com.calterio.roadbook.tv.pdfviewer.codec.CodecPage;

/**
 * An open PDF document, held by the native library under a handle.
 */
public class LanrenDocument implements CodecDocument {
	private long mHandle;

	LanrenDocument(long handle) {
		mHandle = handle;
	}

	public int getPageCount() {
		return getPageCount(mHandle);
	}

	public CodecPage getPage(int index) {
		// The page size is fetched once here and fixed in the LanrenPage, which later needs only
		// the handle and index to render.
		int[] size = getPageSize(mHandle, index);
		return new LanrenPage(mHandle, index, size[0], size[1]);
	}

	/**
	 * One line per outline entry: level, destination page (1-based), title, separated by tabs.
	 */
	public String getOutline() {
		return getOutline(mHandle);
	}

	public void recycle() {
		// Zeroing the handle turns a repeat recycle into a no-op instead of a second free.
		if (mHandle != 0) {
			free(mHandle);
			mHandle = 0;
		}
	}

	static native long open(String fileName);

	private static native void free(long handle);

	private static native int getPageCount(long handle);

	/** The page's width and height in points, from its MediaBox. */
	private static native int[] getPageSize(long handle, int index);

	private static native String getOutline(long handle);

	/** Renders the slice (left, top, right, bottom in 0..1) of a page into ARGB pixels. */
	static native void renderPage(long handle, int index, float left, float top, float right, float bottom,
			int width, int height, int[] pixels);
}
