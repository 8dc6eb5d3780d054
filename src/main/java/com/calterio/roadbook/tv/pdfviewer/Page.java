/*
 * Represents one document page in the view. It stores the page's aspect ratio and layout bounds,
 * and it forwards drawing, visibility updates, invalidation and bitmap release to a single root
 * PageTreeNode built over the unit rectangle (0,0)-(1,1). Changing the aspect ratio asks the
 * owning DocumentView to recompute page sizes. setBounds stores new layout bounds and makes the
 * node recompute its own bounds.
 */
package com.calterio.roadbook.tv.pdfviewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;

class Page {

	/**
	 * Width divided by height. It stays 0 until a setter runs, so getPageHeight called before then
	 * divides by zero and yields Infinity in float math.
	 */
	private float aspectRatio;
	final int index;

	/**
	 * Layout rectangle, null until setBounds runs, so getTop must not be called before that.
	 */
	RectF bounds;

	private DocumentView documentView;
	private PageTreeNode node;
	private Canvas mCanvas;

	private final TextPaint textPaint = textPaint();
	private final Paint fillPaint = fillPaint();
	private final Paint strokePaint = strokePaint();

	private boolean mDecoded = false;

	Page(DocumentView documentView, final int index) {
		this.documentView = documentView;
		this.index = index;
		this.node = new PageTreeNode(documentView, new RectF(0, 0, 1, 1), this, 1, null);
	}

	

	public void recycleBitmap() {
		if (this.node != null) {
			this.node.recycleBitmap();
		}
	}

	


	/**
	 * Height comes from width divided by aspect ratio, scaled by zoom: width 1000, ratio 0.5 and
	 * zoom 2 give 1000 / 0.5 * 2 = 4000.
	 */
	float getPageHeight(int mainWidth, float zoom) {
		return mainWidth / getAspectRatio() * zoom;
	}

	public int getTop() {
		return Math.round(bounds.top);
	}

	public void draw(final Canvas canvas) {
		if (isVisible()) {
			node.draw(canvas);
		}
	}
	
	public Bitmap getBitmap(){
		return node.getBitmap();
	}

	public boolean isDecoded() {
		return mDecoded;
	}

	// ////////////////////////////////////////////////////////
	// Painting
	// ////////////////////////////////////////////////////////
	private Paint strokePaint() {
		// Black two-pixel outline paint.
		final Paint p = new Paint();
		p.setColor(0xFF000000);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(2);
		return p;
	}

	private Paint fillPaint() {
		final Paint p = new Paint();
		p.setStyle(Paint.Style.FILL);
		return p;
	}

	/**
	 * White, anti-aliased, 24-pixel text centred on its x coordinate.
	 */
	private TextPaint textPaint() {
		final TextPaint tp = new TextPaint();
		tp.setColor(0xFFFFFFFF);
		tp.setAntiAlias(true);
		tp.setTextSize(24);
		tp.setTextAlign(Paint.Align.CENTER);
		return tp;
	}

	public float getAspectRatio() {
		return aspectRatio;
	}

	public void setAspectRatio(float aspectRatio) {
		// Only a real change triggers page size recomputation, so setting the same value again
		// causes no relayout.
		if (this.aspectRatio != aspectRatio) {
			this.aspectRatio = aspectRatio;
			this.documentView.invalidatePageSizes();
		}
	}

	public boolean isVisible() {
		return true;
	}

	public void setAspectRatio(int width, int height) {
		// The 1f factor forces float division: 600 by 800 gives 0.75 rather than integer 0. A
		// height of 0 gives Infinity.
		setAspectRatio(1f * width / height);
	}

	void setBounds(RectF bounds) {
		this.bounds = bounds;
		this.node.invalidateNodeBounds();
	}
	
	public void updateVisibility(){
		// Both counters are zeroed before the node pass, so they hold values from the current pass
		// only.
		mChildCount = 0;
		mDecodedChild = 0;
		node.updateVisibility();
	}
	
	public void invalidate(){
		node.invalidate();
	}
	
	public void invalidateTmp(){
		node.invalidateTmp();
	}

	public void releaseBitmap() {
		node.recycleBitmap();
	}
	
	public int getIndex(){
		return index;
	}
	

	/**
	 * Public counters that updateVisibility resets at the start of each pass.
	 */
	public int mChildCount;
	public int mDecodedChild;


}
