/*
 * Single-page document view. setDocument creates a Page for each document page with its aspect
 * ratio, invalidatePageSizes fits each page into the view, and onDraw draws only the current page.
 * goToPage releases the old page's bitmap before it switches.
 */
package com.calterio.roadbook.tv.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.calterio.roadbook.tv.pdfviewer.codec.CodecDocument;

import java.util.ArrayList;

/**
 * Shows a document one page at a time: each page is fitted into the view and the current one is
 * drawn.
 */
public class DocumentView extends View {
	private final ArrayList<Page> mPages = new ArrayList<Page>();
	private CodecDocument mDocument;
	private int mCurPageNum;

	public DocumentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDocument(CodecDocument document) {
		mDocument = document;
		// Old pages are dropped so a second document never mixes with the first.
		mPages.clear();
		for (int i = 0; i < document.getPageCount(); i++) {
			Page page = new Page(this, i);
			mPages.add(page);
			page.setAspectRatio(document.getPage(i).getWidth(), document.getPage(i).getHeight());
		}
		// Page bounds are set only by invalidatePageSizes; until that runs, onDraw skips the page.
		goToPage(0);
	}

	CodecDocument getDocument() {
		return mDocument;
	}

	public int getCurPageNum() {
		return mCurPageNum;
	}

	public int getPageCount() {
		return mPages.size();
	}

	/**
	 * Pages outside the document are ignored; the page left behind gives up its bitmap.
	 */
	public void goToPage(int index) {
		if (index < 0 || index >= mPages.size())
			return;
		mPages.get(mCurPageNum).releaseBitmap();
		mCurPageNum = index;
		invalidate();
	}

	/**
	 * Fits each page into the view, centred, keeping its aspect ratio.
	 */
	void invalidatePageSizes() {
		// With no size there is nothing to fit; onSizeChanged calls this again once the view is
		// laid out.
		if (getWidth() == 0 || getHeight() == 0)
			return;
		for (Page page : mPages) {
			// Width is capped by the view width or by the height times the aspect ratio. Example:
			// a 1000x600 view and aspect 0.75 give width 450 and left (1000-450)/2 = 275.
			float width = Math.min(getWidth(), getHeight() * page.getAspectRatio());
			float height = page.getPageHeight(Math.round(width), 1);
			float left = (getWidth() - width) / 2;
			float top = (getHeight() - height) / 2;
			page.setBounds(new RectF(left, top, left + width, top + height));
		}
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		invalidatePageSizes();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Guards against an empty document and against drawing before sizes are known.
		if (mCurPageNum < mPages.size() && mPages.get(mCurPageNum).bounds != null)
			mPages.get(mCurPageNum).draw(canvas);
	}
}
