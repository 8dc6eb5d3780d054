/*
 * Serializable record of one download: its id, URL, temp and target paths, and byte counts.
 * DownloadThread reads the paths and URL and updates both sizes while it runs.
 */
package com.calterio.roadbook.tv.connect.download;

import java.io.Serializable;

public class DownloadInfo implements Serializable{
	private int mId;
	private String mUrl;
	private String mTmpPath;
	private String mTargetPath;
	/**
	 * 0 means the size is unknown, and DownloadThread then asks for an open-ended range.
	 */
	private long mTotalSize = 0;
	/**
	 * Bytes already in the temp file, which is also where a resumed request starts.
	 */
	private long mDownloadSize = 0;
	
	public DownloadInfo(int id, String url, String tmp, String target) {
		this.mId = id;
		this.mUrl = url;
		this.mTmpPath = tmp;
		this.mTargetPath = target;
	}
	public int getId() {
		return mId;
	}
	public void setId(int id) {
		this.mId = id;
	}
	public String getUrl() {
		return mUrl;
	}
	public void setUrl(String url) {
		this.mUrl = url;
	}
	public String getTmpPath() {
		return mTmpPath;
	}
	public void setTmpPath(String tmpPath) {
		this.mTmpPath = tmpPath;
	}
	public String getTargetPath() {
		return mTargetPath;
	}
	public void setTargetPath(String targetPath) {
		this.mTargetPath = targetPath;
	}
	public long getTotalSize() {
		return mTotalSize;
	}
	public void setTotalSize(long totalSize) {
		this.mTotalSize = totalSize;
	}
	public long getDownloadSize() {
		return mDownloadSize;
	}
	public void setDownloadSize(long downloadSize) {
		this.mDownloadSize = downloadSize;
	}

}
