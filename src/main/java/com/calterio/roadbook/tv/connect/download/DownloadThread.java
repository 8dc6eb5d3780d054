/*
 * Downloads a DownloadInfo's URL into its temp file on its own thread, resuming from the temp
 * file's current length through an HTTP Range header. Bytes are copied in 2048-byte chunks, and
 * the listener gets started, progress, complete or exception callbacks. On completion the temp
 * file is renamed to the target path. setStop, called from another thread, ends the copy loop and
 * leaves the partial file in place for a later resume.
 */
package com.calterio.roadbook.tv.connect.download;

import android.util.Log;

import com.calterio.utility.MfwLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DownloadThread extends Thread {
	private static final int BUFFER_SIZE = 2048;

	private DownloadInfo mInfo;
	private DownloadListener mListener;
	/**
	 * volatile, so a setStop call from another thread is seen by the copy loop.
	 */
	private volatile boolean mIsStop = false;
	private File mTmpFile;
	/**
	 * The fraction the next progress report must reach; it rises by 0.01 after each report.
	 */
	private float mProgress = 0;

	public DownloadThread(DownloadInfo info, DownloadListener listener) {
		this.mInfo = info;
		this.mListener = listener;
	}

	public void setListener(DownloadListener listener) {
		this.mListener = listener;
	}

	public DownloadListener getListener() {
		return mListener;
	}

	public void setStop() {
		this.mIsStop = true;
	}

	@Override
	public void run() {
		try {
			mTmpFile = new File(mInfo.getTmpPath());
			// An existing temp file's length becomes the resume offset; otherwise an empty file is
			// created and the download starts at 0.
			if (mTmpFile.exists()) {
				mInfo.setDownloadSize(mTmpFile.length());
			} else {
				if (!mTmpFile.getParentFile().exists()) {
					mTmpFile.getParentFile().mkdirs();
				}
				mTmpFile.createNewFile();
				mInfo.setDownloadSize(0);
			}
			downloadByRange(new URI(mInfo.getUrl()), mInfo.getDownloadSize(),
					mInfo.getTotalSize());
		} catch (IOException e) {
			// A temp file that could not be made is reported here; download failures were
			// reported by downloadByRange, which keeps the file.
			if (!mTmpFile.exists() && mListener != null)
				mListener.onException(mInfo, e.getMessage());
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void downloadByRange(URI uri, long startPosition, long stopPosition)
			throws Exception {
		HttpGet get = new HttpGet(uri);
		Log.d("Main", uri.toString());
		// With a known total the range is closed; for example, start 1000 and total 5000 give
		// "bytes=1000-5000". Otherwise start 1000 gives "bytes=1000-".
		if (stopPosition > 0) {
			get.setHeader("Range", String.format("bytes=%d-%d",
					startPosition, stopPosition));
		} else {
			get.setHeader("Range", String.format("bytes=%d-", startPosition));
		}

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
		HttpConnectionParams.setSoTimeout(httpParameters, 15000);
		BufferedInputStream bis = null;
		FileOutputStream os = null;
		long totalDownload = startPosition;
		final HttpClient client = new DefaultHttpClient(httpParameters);
		try {
			HttpResponse response = client.execute(get);
			int status = response.getStatusLine().getStatusCode();
			if (status != HttpStatus.SC_OK && status != HttpStatus.SC_PARTIAL_CONTENT)
				throw new IOException("HTTP " + status);
			// A full reply (200) to a Range request starts the file again from its first byte.
			if (status == HttpStatus.SC_OK)
				startPosition = totalDownload = 0;
			HttpEntity entity = response.getEntity();
			// The content length counts only the bytes sent in this reply, so the offset is added
			// back. For example, 4000 bytes sent after a 1000-byte offset gives a total of 5000.
			long totalSize = entity.getContentLength() + startPosition;
			mInfo.setTotalSize(totalSize);
			bis = new BufferedInputStream(entity.getContent());
			// Appends only for a 206 reply; a 200 reply truncates the file, because its body
			// starts at byte 0.
			os = new FileOutputStream(mTmpFile, status == HttpStatus.SC_PARTIAL_CONTENT);

			byte[] buffer = new byte[BUFFER_SIZE];
			int current = 0;
			publishStarted(mInfo);
			// Stops at the expected total, at end of stream, or after the chunk in which the stop
			// flag is seen.
			while (totalDownload < totalSize && ((current = bis.read(buffer)) != -1)) {
				os.write(buffer, 0, current);

				totalDownload += current;
				mInfo.setDownloadSize(totalDownload);
				publishProgressUpdate(totalDownload, totalSize);
				if (current > BUFFER_SIZE) {
					MfwLog.e("willie_download", "has error");
				}
				if (mIsStop) {
					break;
				}
			}

			// A stopped download neither completes nor throws. A short stream without a stop
			// raises an IOException, which the catch below reports.
			if (totalDownload == totalSize) {
				publishComplete(mInfo);
			} else if (!mIsStop) {
				throw new IOException(
						"The download not complete due to network problem or manual stop");
			}
		} catch (IllegalStateException e) {
			// The failure is reported here and then rethrown. run sees the temp file still exists
			// and does not report it a second time.
			publishException(mInfo, e.getMessage());
			throw e;
		} catch (IOException e) {
			publishException(mInfo, e.getMessage());
			throw e;
		} finally {
			if (os != null)
				try {
					os.flush();
					os.close();
				} catch (Exception e) {
				}
			if (bis != null)
				try {
					bis.close();
				} catch (Exception e) {
				}
			// Each call builds its own client, which is shut down whatever the outcome.
			client.getConnectionManager().shutdown();
		}
	}

	private void publishProgressUpdate(long downloaded, long total) {
		// Reports at most once per chunk, and only when the fraction reaches the threshold. For
		// example, with a total of 100000 the first chunk reports at about 0.02 and raises the
		// threshold to 0.01.
		if (downloaded / (double) total >= mProgress) {
			if(mListener!=null)
				mListener.onProgressUpdate(downloaded, total);
			mProgress += 0.01;
		}
	}

	private void publishStarted(DownloadInfo info) throws Exception {
		if(mListener!=null)
			mListener.onStarted(info);
	}

	private void publishComplete(DownloadInfo info) {
		// Missing parent folders of the target are created before the temp file is renamed to the
		// target path, and onComplete follows.
		if (mTmpFile != null && mTmpFile.exists()) {
			File target = new File(mInfo.getTargetPath());
			if (!target.getParentFile().exists()) {
				target.getParentFile().mkdirs();
			}
			mTmpFile.renameTo(target);
		}
		if (mListener != null) {
			mListener.onComplete(info);
		}
	}

	private void publishException(DownloadInfo info, String msg)
			throws Exception {
		if(mListener!=null)
			mListener.onException(info, msg);
	}
}
