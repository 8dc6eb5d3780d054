/*
 * Shows a roadbook item's cover image, subsampled and composed into a frame drawable with an
 * update or new tag. Binding an item first reads its disk-cache file directly. If that fails, the
 * view asks the shared DataRequestEngine for an HTTP fetch and passes its handler as observer.
 * Binding a bare URL starts with a file request, which falls back to HTTP. The handler accepts
 * results only for the bound item's URL; it records the request state, calls the onImage hooks and
 * removes itself as observer.
 */
package com.calterio.roadbook.tv.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.calterio.library.engine.DataRequestEngine;
import com.calterio.library.engine.DataRequestTask.DataRequestTask;
import com.calterio.roadbook.tv.R;
import com.calterio.roadbook.tv.database.RoadBookItemNew;
import com.calterio.utility.MfwLog;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class WebImageView extends ImageView {

	public final static int STATE_LOADING = 0;
	public final static int STATE_SUCCESS = 1;
	public final static int STATE_FAILED = 2;
	
	/**
	 * The longer side of the image is divided by this value to choose inSampleSize. For example,
	 * 2000 / 816 = 2.45 truncates to 2, which gives a sample size of 2.
	 */
	private static final float MAX_SIZE = 1632/2.0f;
	
	private static final String TAG = "WebImageView";
	private int mRequestState;
	/**
	 * Bound to the looper of the thread that constructs the view. Each message carries a
	 * DataRequestTask whose tag is the requested URL.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			DataRequestTask task = (DataRequestTask) msg.obj;
			final String url = (String) task.getTag();
			if (null == task || null == url) {
				return;
			}
						
			switch (msg.what) {
			case DataRequestEngine.REQUEST_ADDED:

				// Each branch compares the task URL with the bound item's URL, so results for a
				// URL the view no longer shows are ignored.
				if (url.equals(mItem.getmIconUrl())) {
					onImageStart(url);
				}
				break;

			case DataRequestEngine.REQUEST_SUCCESS:
				
				if (task.getRequestCategory().equals(WebImage.FILEIMAGE_REQUEST_CATEGORY)) {
					
					if (url.equals(mItem.getmIconUrl())) {
						mBitmap = null;
						if (task.getResponse() != null && task.getResponse().length > 0) {
							mBitmap = decodedBitmap(task.getResponse());
						}
						// A response without bytes fails, whatever bitmap an earlier item left.
						if (mBitmap != null) {
							setImageBitmap(mBitmap);
							mRequestState = STATE_SUCCESS;
							onImageSuccess(url, mBitmap);
							// Once a result for the bound URL is final, the handler is removed
							// from the engine's observers.
							DataRequestEngine
									.getInstance().removeObserver(mHandler);
						} else {
							setImageBitmap(null);
							mRequestState = STATE_FAILED;
							onImageFailed(url);
							DataRequestEngine
									.getInstance().removeObserver(mHandler);
						}
					}
				
				} else if (task.getRequestCategory().equals(
						WebImage.HTTPIMAGE_REQUEST_CATEGORY)) {
					
					if (url.equals(mItem.getmIconUrl())) {
						mBitmap = null;
						if (task.getResponse() != null  && task.getResponse().length > 0) {
							mBitmap = decodedBitmap(task.getResponse());
						}
						if (mBitmap != null) {
							setImageBitmap(mBitmap);
							mRequestState = STATE_SUCCESS;
							onImageSuccess(url, mBitmap);
							DataRequestEngine
									.getInstance().removeObserver(mHandler);
						} else {
							setImageBitmap(null);
							mRequestState = STATE_FAILED;
							onImageFailed(url);
							invalidate();
							DataRequestEngine
									.getInstance().removeObserver(mHandler);
						}
					}
				}
				
				break;

			case DataRequestEngine.REQUEST_FAILURE:
				
				if (task.getRequestCategory().equals(
						WebImage.FILEIMAGE_REQUEST_CATEGORY)) {
					// A failed file read falls back to HTTP for the task's URL, without first
					// checking it against the bound item.
					requestHttpImage(url);
				} else if (task.getRequestCategory().equals(
						WebImage.HTTPIMAGE_REQUEST_CATEGORY)) {
					
					if (url.equals(mItem.getmIconUrl())) {				
						setImageBitmap(null);
						mRequestState = STATE_FAILED;
						onImageFailed(url);
						invalidate();
						DataRequestEngine
								.getInstance().removeObserver(mHandler);
					}
				}
				break;

			default:
				break;
			}
		}
	};

	private Bitmap mBitmap;
	/**
	 * The item whose icon URL the view is bound to. The decode methods read it to choose the
	 * overlay tag, so it must be set before any decode.
	 */
	private RoadBookItemNew mItem;



	public WebImageView(Context c) {
		super(c);

	}

	public WebImageView(Context c, AttributeSet paramAttrs) {
		super(c, paramAttrs);
	}

	public void setImage(Bitmap bmp) {
		setImageBitmap(bmp);
	}


	/**
	 * Binds a bare item that holds only the URL, and always restarts with a file request.
	 */
	public void setImageUrl(String url) {
		mItem = new RoadBookItemNew();
		mItem.setmIconUrl(url);
		requestFileImage(url);
	}
	
	public void setImageUrl(RoadBookItemNew item) {
		
		// Acts only when the item's id differs from the bound one, so rebinding the same id does
		// nothing, even with a new URL.
		if (mItem == null || mItem.getId() != item.getId()) {
			mItem = item;
			mRequestState = STATE_LOADING;
			File f = new File(WebImageCache.getInstance().getFilePath(
					mItem.getmIconUrl()));
			// A cached file is read and decoded on the calling thread, and no request is sent. One
			// that does not decode is fetched again below.
			if (f.exists()) {
				// The buffer is sized from the file length and filled by readFully. Read errors
				// are swallowed and lead to the same network fetch.
				byte[] data = new byte[(int) f.length()];
				try {
					FileInputStream in = new FileInputStream(f);
					try {
						new DataInputStream(in).readFully(data);
					} finally {
						in.close();
					}
					mBitmap = decodedBitmap(data);
					if (mBitmap != null) {
						setImage(mBitmap);
						return;
					}
				} catch (Exception ex) {				
				}
			}
			// Clears the previous image so it is not shown while loading. An empty URL reports
			// failure without sending a request.
			setImageBitmap(null);
			if (TextUtils.isEmpty(mItem.getmIconUrl())) {
				onImageFailed(mItem.getmIconUrl());
			} else {
				DataRequestEngine.getInstance().removeObserver(mHandler);
				onImageStart(mItem.getmIconUrl());
				requestHttpImage(mItem.getmIconUrl());
			}
		}
	}
	
	public int getRequestState() {
		return mRequestState;
	}

	/**
	 * Subclass hooks called from the handler and from setImageUrl. The base versions do nothing,
	 * except that the failure hook logs the URL.
	 */
	protected void onImageStart(String url) {

	}

	protected void onImageSuccess(String url, Bitmap bitmap) {
	}

	protected void onImageFailed(String url) {

		MfwLog.e("failed", url);
	}


	private void requestFileImage(String url) {

		if (!TextUtils.isEmpty(url)) {

			DataRequestTask task = WebImage.makeImageFileTask(url);
			DataRequestEngine.getInstance()
					.requestFileImage(task, mHandler);

		}
	}

	private void requestHttpImage(String url) {

		if (!TextUtils.isEmpty(url)) {

			DataRequestTask task = WebImage.makeImageHttpTask(url);
			DataRequestEngine.getInstance()
					.requestHttpImage(task, mHandler);

		}
	}
	
	/**
	 * Decodes in two passes: the first reads only the bounds, and the second decodes with the
	 * sample size they imply. Running out of memory at any step returns null instead of throwing.
	 */
	public Bitmap decodedBitmap(byte[] iconData) {

		Bitmap ret = null;

		if (iconData != null) {

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			try {
				BitmapFactory.decodeByteArray(iconData, 0, iconData.length, opts);
			} catch (OutOfMemoryError e) {
				return null;
			}

			// If the bounds pass cannot read the data, its outputs are negative, the sample size
			// falls to 1 and the full decode returns null.
			int max = opts.outWidth > opts.outHeight ? opts.outWidth:opts.outHeight;

			int be = (int) (max / MAX_SIZE);

			opts.inSampleSize = findMaxSampleSize(be);

			opts.inJustDecodeBounds = false;

			try {
				ret = BitmapFactory.decodeByteArray(iconData, 0, iconData.length, opts);
			} catch (OutOfMemoryError e) {

			}
		}

		if (ret == null) {			
			return null;
		}

		/*********************加载不同图标************************/
		try
		{
		Bitmap bg = BitmapFactory.decodeResource(getResources(), R.drawable.book_bg);

		// Stretched to 9 pixels narrower and 12 shorter than the background, whatever its aspect
		// ratio. It is drawn at (7, 3), and the background is drawn after it, on top.
		Bitmap bmp = Bitmap.createScaledBitmap(ret, bg.getWidth() - 9, bg.getHeight() - 12, true);

		Bitmap finalBmp = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), Bitmap.Config.ARGB_8888);

		Canvas cvs = new Canvas(finalBmp);

		cvs.drawBitmap(bmp, 7, 3, null);
		cvs.drawBitmap(bg, 0, 0, null);

		// The update tag wins when the item exists with download state 3. Otherwise the new tag
		// shows while the last time, in seconds, is less than 604800 s old: 3 days ago gives
		// 259200 < 604800.
		if (mItem.exist() && mItem.getDownState() == 3) 
		{
			cvs.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tag_update), 0, 0, null);
		} 
		else
		{
			if (System.currentTimeMillis() / 1000 - mItem.getLasttime() < 7*24*60*60)
			{
				cvs.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tag_new), 0, 0, null);
			}
		}		
		
		return finalBmp;
		}
		catch (OutOfMemoryError e) 
		{
			return null;
		}
	}
	
	public Bitmap decodedBitmap(InputStream iconData) {

		Bitmap ret = null;

		if (iconData != null) {

		
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;

			// The bounds pass reads the stream, so it is marked and read again from the mark.
			iconData = new BufferedInputStream(iconData);
			// The mark limit lets the buffer grow to hold everything the bounds pass reads. A
			// failed reset returns null.
			iconData.mark(Integer.MAX_VALUE);
			BitmapFactory.decodeStream(iconData, null, opts);	
			try {
				iconData.reset();
			} catch (IOException e) {
				return null;
			}


			int max = opts.outWidth > opts.outHeight ? opts.outWidth:opts.outHeight;

			int be = (int) (max / MAX_SIZE);

			opts.inSampleSize = findMaxSampleSize(be);

			opts.inJustDecodeBounds = false;

			try {
				ret = BitmapFactory.decodeStream(iconData, null, opts);	

			} catch (OutOfMemoryError e) {

			}
		}

		if (ret == null) {			
			return null;
		}

		/*********************加载不同图标************************/
		try
		{
		Bitmap bg = BitmapFactory.decodeResource(getResources(), R.drawable.book_bg);

		Bitmap bmp = Bitmap.createScaledBitmap(ret, bg.getWidth() - 9, bg.getHeight() - 12, true);

		Bitmap finalBmp = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), Bitmap.Config.ARGB_8888);

		Canvas cvs = new Canvas(finalBmp);

		cvs.drawBitmap(bmp, 7, 3, null);
		cvs.drawBitmap(bg, 0, 0, null);

		if (mItem.exist() && mItem.getDownState() == 3) 
		{
			cvs.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tag_update), 0, 0, null);
		} 
		else
		{
			if (System.currentTimeMillis() / 1000 - mItem.getLasttime() < 7*24*60*60)
			{
				cvs.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tag_new), 0, 0, null);
			}
		}		
		
		return finalBmp;
		}
		catch (OutOfMemoryError e) 
		{
			return null;
		}
	}
	
	/**
	 * Maps the size ratio to a sample size: 0 and 1 give 1, 2 gives 2, 3 and 4 give 4, and 5 to 8
	 * give 8.
	 */
	private int findMaxSampleSize(int value) {

		int size = 1;

		switch (value) {

		case 2: {

			size = 2;
		}
			break;

		case 3:
		case 4: {

			size = 4;
		}
			break;

		case 5:
		case 6:
		case 7:
		case 8: {

			size = 8;
		}
			break;

		case 0:
		case 1: {

			size = 1;
		}
			break;

		default: {

			// Reached for negative ratios and those above 8. A ratio of 12 gives 16, and anything
			// above 16 passes through unchanged.
			if (value <= 1) {

				size = 1;
			} else if (value <= 16) {

				size = 16;
			} else {

				size = value;
			}
		}

		}

		return size;
	}
	
}
