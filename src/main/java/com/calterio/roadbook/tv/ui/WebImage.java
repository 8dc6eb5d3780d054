/*
 * Builds request tasks that fetch an image, either from the local file that WebImageCache maps a
 * URL to or over HTTP. Each task is tagged with the original URL and given a category string, so a
 * result can be matched to its URL and source. Instances only pair a URL with its bytes.
 */
package com.calterio.roadbook.tv.ui;

import com.calterio.library.engine.DataRequestTask.DataRequestTask;
import com.calterio.library.engine.DataRequestTask.FileRequestTask;
import com.calterio.library.engine.DataRequestTask.HttpImageRequestTask;

public class WebImage {
	
	public static final String FILEIMAGE_REQUEST_CATEGORY = "FILEIMAGE_REQUEST_CATEGORY";
	public static final String HTTPIMAGE_REQUEST_CATEGORY = "HTTPIMAGE_REQUEST_CATEGORY";
	
	private String mUrl;
	private byte[] mData;
	
	/**
	 * The task reads from the cache's file path, but its tag keeps the web URL, so file and HTTP
	 * results for one image share the same tag.
	 */
	public static DataRequestTask makeImageFileTask(String url) {
		FileRequestTask task = new FileRequestTask();
		task.setUrl(WebImageCache.getInstance().getFilePath(url));
		task.setTag(url);
		task.setRequestCategory(FILEIMAGE_REQUEST_CATEGORY);
		return task;
	}
	
	/**
	 * Unlike the file task, this fetches the URL itself; the category is the only field telling
	 * the two kinds apart.
	 */
	public static DataRequestTask makeImageHttpTask(String url) {
		HttpImageRequestTask task = new HttpImageRequestTask();
		task.setUrl(url);
		task.setTag(url);
		task.setRequestCategory(HTTPIMAGE_REQUEST_CATEGORY);
		return task;
	}
	
	/**
	 * Data stays null until setData or the two-argument constructor supplies bytes.
	 */
	public WebImage(String path) {
		mUrl = path;
	}
	
	public WebImage(String path, byte[] data) {
		mUrl = path;
		mData = data;
	}
		
	public void setUrl(String url) {
		mUrl = url;
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	public void setData(byte[] data) {
		mData = data;
	}
	
	public byte[] getData() {
		return mData;
	}
}
