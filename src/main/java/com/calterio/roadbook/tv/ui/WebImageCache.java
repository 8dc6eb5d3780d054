/*
 * Caches downloaded images in two tiers, both keyed by the MD5 hash of the URL: a map of
 * soft-referenced bitmaps held by one static instance, and files in a directory on external
 * storage. putToMemory and putToDisk fill the tiers independently, and getBitmap reads only
 * memory. Hits and writes stamp the disk file's modification time, which trimming treats as its
 * age. Methods that change the tiers are synchronized, as is getBitmap; clearMemoryCache is not,
 * and iterates the concurrent map while other threads may change it.
 */
package com.calterio.roadbook.tv.ui;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.calterio.roadbook.tv.util.helper.StringUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class WebImageCache {
	
	private static final String TAG = "WebImageCache";
	private static final String DISK_CACHE_PATH = "/.newroadbook_data/.cache_image/";
	/**
	 * After each disk write the directory is recounted, and one least-recently-modified file is
	 * deleted when it holds more than this many entries.
	 */
	private static final int DISK_FILE_COUNT_MAX = 500;
	
	/**
	 * Created when the class loads, so the constructor's external-storage access runs then. The
	 * public constructor still allows other instances, each with its own memory map over the same
	 * directory.
	 */
	private static WebImageCache mInstance = new WebImageCache();
	
	/**
	 * The collector may clear a soft reference under memory pressure; the entry then stays in the
	 * map and reads as a miss.
	 */
	private ConcurrentHashMap<String, SoftReference<CachedBitmap>> mMemoryCache = 
		new ConcurrentHashMap<String, SoftReference<CachedBitmap>>();

	private String mDiskCachePath = null;
	private boolean mDiskCacheEnabled = false;
	private int mDiskFileCount = 0;

	public WebImageCache() {
		mDiskCachePath = Environment.getExternalStorageDirectory().getAbsolutePath() + DISK_CACHE_PATH;
		File file = new File(mDiskCachePath);
		if (!file.exists()) {
			file.mkdirs();
		}
		// Disk caching is on only if the directory exists after the attempt to create it;
		// otherwise putToDisk writes nothing.
		mDiskCacheEnabled = file.exists();
		if (mDiskCacheEnabled) {
			mDiskFileCount = file.list().length;
		}
	}
	
	public static WebImageCache getInstance() {
		return mInstance;
	}
	
	public void clearMemoryCache() {
	
		if (mMemoryCache != null) {
			Set<Map.Entry<String, SoftReference<CachedBitmap>>> eset = mMemoryCache.entrySet();
			Bitmap bm = null;
			CachedBitmap cacheBm = null;
			String key = null;
			SoftReference<CachedBitmap> softRef = null;
			
			for (Map.Entry<String, SoftReference<CachedBitmap>> entry : eset) {
				key = entry.getKey();
				softRef = entry.getValue();
				if (softRef != null && softRef.get() != null) {
					cacheBm = softRef.get();
					if (cacheBm != null) {
						// Only entries idle for more than 2000 ms are recycled and removed, so a
						// bitmap read through getBitmap in the last two seconds survives. Entries
						// with a cleared reference or an already recycled bitmap stay in the map.
						if (System.currentTimeMillis() - cacheBm.mRecentUsedStamp > 2000) {
							bm = cacheBm.mBitmap;
							if (bm != null && !bm.isRecycled()) {
								bm.recycle();
								mMemoryCache.remove(key);
							}
						}
					}
				}
			}
			Log.w(TAG, "+++++++++ finished clear memory cache ++++++++");
		}
		
		System.gc();
	}

	public synchronized void putToMemory(String url, Bitmap bitmap) {
		cacheBitmapToMemory(url, bitmap);
	}

	public synchronized void putToDisk(String url, byte[] data) {
		cacheBitmapToDisk(url, data);
	}
	
	public synchronized void remove(String url) {
		if (url != null) {
			mMemoryCache.remove(getCacheKey(url));
			File f = getFile(url);
			if (f.exists() && f.isFile()) {
				f.delete();
			}
		}
	}
	
	/**
	 * Empties the memory map without recycling its bitmaps, and deletes only plain files in the
	 * cache directory.
	 */
	public synchronized void clear() {
		mMemoryCache.clear();
		File cachedFileDir = new File(mDiskCachePath);
		if (cachedFileDir.exists() && cachedFileDir.isDirectory()) {
			File[] cachedFiles = cachedFileDir.listFiles();
			for (File f : cachedFiles) {
				if (f.exists() && f.isFile()) {
					f.delete();
				}
			}
		}
	}
	
	/**
	 * A hit refreshes the in-memory stamp, which spares the entry from clearMemoryCache, and the
	 * disk file's modification time, which keeps it from being picked as the oldest.
	 */
	public synchronized Bitmap getBitmap(String url) {
		if (url == null) {			
			return null;
		}
		
		Bitmap bitmap = null;
		SoftReference<CachedBitmap> softRef = mMemoryCache.get(getCacheKey(url));
		// The reference is read once, so a collection in between cannot clear it under us.
		CachedBitmap cached = softRef != null ? softRef.get() : null;
		if (cached != null) {
			bitmap = cached.mBitmap;
			cached.mRecentUsedStamp = System.currentTimeMillis();
			updateModTime(url);
		}

		return bitmap;
	}
	
	private void cacheBitmapToMemory(String url, Bitmap bitmap) {
		
		CachedBitmap cacheObj = new CachedBitmap(bitmap);
		SoftReference<CachedBitmap> softRef = new SoftReference<CachedBitmap>(cacheObj);
		mMemoryCache.put(getCacheKey(url), softRef);
	}
	
	private void cacheBitmapToDisk(String url, byte[] data) {
		
		if (mDiskCacheEnabled) {
			BufferedOutputStream ostream = null;		
			try {
				ostream = new BufferedOutputStream(
						new FileOutputStream(getFile(url)), 2048);
				ostream.write(data);
			} catch (Exception ex) {
				ex.printStackTrace();				
				// A part-written file would later be served as the whole image.
				getFile(url).delete();
			} finally {
				try {
					if (ostream != null) {
						ostream.flush();
						ostream.close();
					}	
				} catch (IOException e) {
					getFile(url).delete();
				}
			}
		}
		
		// Runs even when disk caching is off or the write failed. For example, 501 entries after a
		// write lead to one deletion.
		updateModTime(url);
		File file = new File(mDiskCachePath);
		if (file.exists()) {
			mDiskFileCount = file.list().length;
			if (mDiskFileCount > DISK_FILE_COUNT_MAX) {
				deleteOldFile();
			}
		}
	}
	
	private File getFile(String url) {
		return new File(mDiskCachePath, getCacheKey(url));
	}
	
	/**
	 * Names the same file as getFile, because the directory path ends in a slash.
	 */
	public String getFilePath(String url) {
		return mDiskCachePath + getCacheKey(url);
	}
	
	private String getCacheKey(String url) {
		return url == null ? null : StringUtils.md5(url);
	}
	
	private void updateModTime(String url) {
		File file = getFile(url);
		file.setLastModified(System.currentTimeMillis());
	}
	
	// delete the oldest modified file in local folder
	private void deleteOldFile() {
		// Starting from the current time, the strictly earliest time wins, so among equal times
		// the first file listed is deleted.
		long minTime = System.currentTimeMillis();
		File fileToDel = null;
		
		File dir = new File(mDiskCachePath);
		File[] fileList = dir.listFiles();
		for (File file : fileList) {
			long modTime = file.lastModified();
			if (minTime > modTime) {
				minTime = modTime;
				fileToDel = file;
			}
		}
		fileToDel.delete();
	}
	
	private class CachedBitmap {
		Bitmap mBitmap;
		long mRecentUsedStamp;
		
		public CachedBitmap(Bitmap bm) {
			mBitmap = bm;
			mRecentUsedStamp = System.currentTimeMillis();
		}

	}
}
