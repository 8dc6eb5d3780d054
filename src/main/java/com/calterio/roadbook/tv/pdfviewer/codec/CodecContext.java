/*
 * Contract for a decoder: it opens a document by file name, takes a content resolver and releases
 * its resources.
 */
package com.calterio.roadbook.tv.pdfviewer.codec;

import android.content.ContentResolver;

public interface CodecContext {

    CodecDocument openDocument(String fileName);

    void recycle();

    void setContentResolver(ContentResolver mContentResolver);
}
