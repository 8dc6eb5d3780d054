/*
 * Decoded document contract: page count, page lookup by index, outline text and release.
 */
package com.calterio.roadbook.tv.pdfviewer.codec;

public interface CodecDocument {

    int getPageCount();

    CodecPage getPage(int index);

    String getOutline();

    void recycle();
}
