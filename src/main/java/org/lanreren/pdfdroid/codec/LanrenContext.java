/*
 * Codec context backed by the native library: the constructor loads the library, and openDocument
 * wraps the native open handle in a LanrenDocument.
 */
package org.lanreren.pdfdroid.codec;

import android.content.ContentResolver;

import com.calterio.roadbook.tv.pdfviewer.LanreRenLibraryLoader;
import com.calterio.roadbook.tv.pdfviewer.codec.CodecContext;
import com.calterio.roadbook.tv.pdfviewer.codec.CodecDocument;

/**
 * Opens PDF files through the native lanreren library.
 */
public class LanrenContext implements CodecContext {
	public LanrenContext() {
		LanreRenLibraryLoader.load();
	}

	/**
	 * Null when the file can't be read as a PDF.
	 */
	public CodecDocument openDocument(String fileName) {
		// A handle of 0 is the native failure signal. Any other handle belongs to the returned
		// document until its recycle frees it.
		long handle = LanrenDocument.open(fileName);
		return handle == 0 ? null : new LanrenDocument(handle);
	}

	public void recycle() {
	}

	/**
	 * Files are opened by path, so the resolver is not needed.
	 */
	public void setContentResolver(ContentResolver contentResolver) {
	}
}
