/*
 * A rectangle of a page, held in fractions of the page, is mapped onto the page's screen bounds
 * and rendered lazily. draw decodes a bitmap when none is held, and the invalidate methods drop it
 * so the next draw or call renders again. updateVisibility adds to the owning page's counts of
 * nodes and of decoded nodes.
 */
package com.calterio.roadbook.tv.pdfviewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * One slice of a page (the root node is the whole page): rendered through the codec into a bitmap
 * of its size on screen, and drawn there.
 */
class PageTreeNode {
	private final DocumentView documentView;
	/**
	 * Fractions of the page on each axis.
	 */
	private final RectF pageSliceBounds;
	private final Page page;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private RectF targetRect;
	private Bitmap bitmap;

	PageTreeNode(DocumentView documentView, RectF pageSliceBounds, Page page, int treeNodeDepthLevel,
			PageTreeNode parent) {
		this.documentView = documentView;
		this.pageSliceBounds = pageSliceBounds;
		this.page = page;
	}

	/**
	 * The slice's place on screen, from the page bounds.
	 */
	private RectF getTargetRect() {
		// Cached until invalidateNodeBounds, which has to be called whenever the page bounds
		// change.
		if (targetRect == null) {
			RectF b = page.bounds;
			// Example: page bounds with left 100 and width 400, and a slice from 0.5 to 1, give
			// screen x from 300 to 500.
			targetRect = new RectF(b.left + pageSliceBounds.left * b.width(), b.top + pageSliceBounds.top * b.height(),
					b.left + pageSliceBounds.right * b.width(), b.top + pageSliceBounds.bottom * b.height());
		}
		return targetRect;
	}

	void invalidateNodeBounds() {
		targetRect = null;
		// The old bitmap was sized for the old rectangle, so it is dropped as well.
		recycleBitmap();
	}

	void updateVisibility() {
		page.mChildCount++;
		if (bitmap != null)
			page.mDecodedChild++;
	}

	/**
	 * Renders the slice again now.
	 */
	void invalidate() {
		recycleBitmap();
		decode();
	}

	/**
	 * Drops the bitmap; the slice is rendered again when next drawn.
	 */
	void invalidateTmp() {
		recycleBitmap();
	}

	private void decode() {
		RectF target = getTargetRect();
		// Rendered at the slice's on-screen size, rounded to whole pixels, so drawing needs no
		// scaling beyond that rounding.
		bitmap = documentView.getDocument().getPage(page.index)
				.renderBitmap(Math.round(target.width()), Math.round(target.height()), pageSliceBounds);
	}

	void draw(Canvas canvas) {
		if (bitmap == null)
			decode();
		// Drawn into the cached screen rectangle, with bitmap filtering if it is scaled.
		canvas.drawBitmap(bitmap, null, getTargetRect(), paint);
	}

	Bitmap getBitmap() {
		return bitmap;
	}

	void recycleBitmap() {
		if (bitmap != null) {
			// Frees the pixels now instead of waiting for the collector; the field is cleared so a
			// recycled bitmap is never drawn.
			bitmap.recycle();
			bitmap = null;
		}
	}
}
