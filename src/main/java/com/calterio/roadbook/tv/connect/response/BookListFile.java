/*
 * Reads a list-file url and a timestamp from the response. downloadListFile then fetches that file
 * on a DownloadThread, and onComplete passes the result to ZipFileHandler.unzipFile with
 * /sdcard/mfw/roadbook/tmp/ as the target. Both the success and the failure callbacks set the
 * volatile mFinished flag, which getListStr spins on. Set the zip listener before calling
 * downloadListFile, since both callbacks hand it on.
 */
package com.calterio.roadbook.tv.connect.response;

import com.calterio.roadbook.tv.connect.download.DownloadInfo;
import com.calterio.roadbook.tv.connect.download.DownloadListener;
import com.calterio.roadbook.tv.connect.download.DownloadThread;
import com.calterio.roadbook.tv.zip.ZipFileHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class BookListFile extends ResponseData implements DownloadListener{
	private String mListFileUrl;
	private int mLastTime;
	private File mZipFile;
	private String mListStr;
	private volatile boolean mFinished = false;
	private ZipFileHandler.ZipFileListener mZipListener;
	
	public BookListFile(String jsonStr) throws ResponseDataException {
		super(jsonStr);
	}
	
	public int getLastTime(){
		return mLastTime;
	}
	
	public void setZipListener(ZipFileHandler.ZipFileListener zipListener){
		this.mZipListener = zipListener;
	}
	
	@Override
	protected void processJsonMessage(JSONObject object) throws JSONException {
		try {
			mListFileUrl = object.getString("url");
			// If lasttime is not numeric, the stack trace is printed and mLastTime keeps its
			// default of 0, while the url read just before stays set.
			mLastTime = Integer.parseInt(object.getString("lasttime"));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

	}
	public String getListStr(){
		while(mFinished == false);
		return mListStr;
	}
	
	public void downloadListFile(){
		DownloadInfo info = new DownloadInfo(0, mListFileUrl,
				"/sdcard/mfw/roadbook/tmp/tmpListFile", 
				"/sdcard/mfw/roadbook/tmp/zipedListFile");
		
		DownloadThread downloadThread = new DownloadThread(info, this);
		downloadThread.start();
		
	}
	@Override
	public void onComplete(DownloadInfo info) {
		try{
			// This zip path matches the last path given to DownloadInfo in downloadListFile.
			mZipFile = new File("/sdcard/mfw/roadbook/tmp/", "zipedListFile");	//get the zip file from sdcard
			ZipFileHandler zipFileHandler = new ZipFileHandler();
			zipFileHandler.setZipFileListener(mZipListener);
			
			/** unzip the zip file to the "/sdcard/mfw/roadbook/tmp" dir*/
			zipFileHandler.unzipFile(mZipFile.getAbsolutePath(), "/sdcard/mfw/roadbook/tmp/");			
		}catch(FileNotFoundException e){
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Set in finally, so a waiting getListStr returns even when unzipping throws.
			mFinished = true;
		}
	}

	@Override
	public void onException(DownloadInfo info, String exception) {
		mFinished = true;
		mZipListener.onException(null);
	}

	@Override
	public void onStarted(DownloadInfo info) {
		
	}

	@Override
	public void onProgressUpdate(long downloaded, long total) {
		
	}

}
