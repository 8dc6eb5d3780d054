/*
 * Callbacks a DownloadThread makes on its own thread during one download.
 */
package com.calterio.roadbook.tv.connect.download;

public interface DownloadListener {
	void onProgressUpdate(long downloaded, long total);
	
	void onStarted(DownloadInfo info);
	
	void onComplete(DownloadInfo info);
	
	void onException(DownloadInfo info, String msg);
}
