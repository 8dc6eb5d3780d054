/*
 * Keeps one shared controller that queues book file downloads on DataRequestEngine's file download
 * queue and follows each book's download through its request messages. getBook tags each queued
 * task with a BookDownloadPair holding the book item and the view that asked for it.
 * mDownloadHandler receives the engine messages and records the download state in the database.
 * When a download succeeds, it either renames the temp file to a pdf or hands the file to a
 * background unzip, then forwards the message to the handler set through setDownloadHandler and
 * reports a book count. setDownloadHandler must be called before any download is queued, because
 * every message branch forwards to mHandler.
 */
package com.calterio.roadbook.tv.connect.download;

import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.calterio.library.engine.DataRequestEngine;
import com.calterio.library.engine.DataRequestTask.DataRequestTask;
import com.calterio.library.engine.DataRequestTask.HttpRequestTask;
import com.calterio.library.engine.DataRequestTask.HttpRequestTaskProgressListener;
import com.calterio.roadbook.tv.connect.ConnectManager;
import com.calterio.roadbook.tv.connect.request.AddBookCount;
import com.calterio.roadbook.tv.database.DataBaseManager;
import com.calterio.roadbook.tv.database.RoadBookItemNew;
import com.calterio.roadbook.tv.global.RoadBookConfig;
import com.calterio.roadbook.tv.zip.ZipFileHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BookDownloadController
{
	private static BookDownloadController mInstance = null;
	/**
	 * Receives every engine message for tasks queued by getBook. The download states it writes are
	 * 1 when a task is added, 2 when the book is stored, and 3 when the task fails or is
	 * cancelled.
	 */
	private BookDownloadHandler mDownloadHandler = new BookDownloadHandler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// msg.obj is the HttpRequestTask; its tag is either a BookDownloadPair or the String
			// "delete" set by deleteBook.
			HttpRequestTask task = (HttpRequestTask)msg.obj;
			try {
				// A BookDownloadPair tag fails the String cast, and the empty catch lets it fall
				// through. Only a deleted task returns here, so its state 0 is never overwritten.
				if (((String) task.getTag()).equals("delete")) {
					return;
				}
			} catch (Exception e) {
			}
			BookDownloadPair pair = (BookDownloadPair) task.getTag();
			RoadBookItemNew item = pair.mItem;
			
			// A Message being dispatched cannot be sent again and is recycled after handleMessage
			// returns. A copy therefore carries what and obj on to mHandler and to the unzip
			// thread.
			Message newMsg = new Message();
			newMsg.copyFrom(msg);
			switch (msg.what)
			{
				case DataRequestEngine.REQUEST_ADDED:
				{
					// A task re-added after a failure or cancel (state 3) keeps its first download
					// time.
					if (item.getDownState() != 3) {
						item.setDownloadTime((int)(System.currentTimeMillis()/1000));
					}
					item.setDownState(1);
					DataBaseManager.getInstance().insertRoadBookItemToDb(item);
					mHandler.sendMessage(newMsg);
					break;
				}
				case DataRequestEngine.REQUEST_INPROGRESS:
				{
					long len = task.getProcessLength();
					// The size is filled in only while it is unknown (0 or less), and then stays
					// fixed. For example, a processed length of 500 plus a 2000-byte temp file
					// stores a size of 2500.
					if (item.getSize() <= 0)
					{
						len += (new File("/sdcard/mfw/roadbook/tmp/" + item.getId() + ".tmp")).length();
						if (len > 0)
						{
							item.setSize(len);
							DataBaseManager.getInstance().updateRoadBookItemToDb(item, "");
						}
					}
					
					mHandler.sendMessage(newMsg);
					break;
				}
				case DataRequestEngine.REQUEST_SUCCESS:
				{
					// A non-empty zip address means the archive was downloaded. It is unzipped on
					// another thread, and mZipFileListener then finishes the state change and
					// forwards the message.
					if (!TextUtils.isEmpty(item.getZipFile()))
					{
						startUnZip(newMsg);
					}
					else
					{
						item.setExist("1");
						item.setDownState(2);
						
						File file = new File("/sdcard/mfw/roadbook/tmp/" + item.getId() + ".tmp");
						if (file.exists()) {
							// The size stored in the database is made to match the bytes actually
							// on disk.
							if (item.getSize() != file.length()) {
								item.setSize(file.length());
							}
							File target = new File(RoadBookConfig.BOOK_FILE_PATH + item.getId() + ".pdf");
							
							if(!target.getParentFile().exists()){
								target.getParentFile().mkdirs();
							}
							
							// An older pdf for the same id is deleted first, so the renamed file
							// takes its place.
							if (target.exists()) {
								target.delete();
							}
							
							file.renameTo(target);
						}
						DataBaseManager.getInstance().updateRoadBookItemToDb(item, "down_state");
						mHandler.sendMessage(newMsg);
						// The count is reported only after the book is stored; a zip download
						// reports it from onFinished instead.
						addBookCount(String.valueOf(item.getId()));
					}
					break;
				}
				case DataRequestEngine.REQUEST_FAILURE:
				case DataRequestEngine.REQUEST_CANCEL:
				{
					// Failure and cancel both record state 3, which the REQUEST_ADDED branch
					// checks for when the task is queued again.
					item.setDownState(3);
					DataBaseManager.getInstance().updateRoadBookItemToDb(item, "down_state");
					mHandler.sendMessage(newMsg);
					break;
				}
			}
		}
	};
	private BookDownloadHandler mHandler;
	
	/**
	 * The tag it receives is the Message that startUnZip set, and that message still has what
	 * equal to REQUEST_SUCCESS. onFinished deletes the downloaded archive, marks the book as
	 * present with state 2, and forwards the message.
	 */
	private ZipFileHandler.ZipFileListener mZipFileListener = new ZipFileHandler.ZipFileListener()
	{
		
		@Override
		public void onStart(ZipFileHandler.ZipType type, String srcFilePath, String dstFilePath, Object tag)
		{
		}
		
		@Override
		public void onFinished(ZipFileHandler.ZipType type, String srcFilePath, String dstFilePath, Object tag)
		{
			Message msg = (Message)tag;
			HttpRequestTask task = (HttpRequestTask)msg.obj;
			BookDownloadPair pair = (BookDownloadPair) task.getTag();
			RoadBookItemNew item = pair.mItem;
			item.setExist("1");
			item.setDownState(2);
			
			new File(srcFilePath).delete();
			
			DataBaseManager.getInstance().updateRoadBookItemToDb(item, "down_state");
			mHandler.sendMessage(msg);
			addBookCount(String.valueOf(item.getId()));
		}
		
		@Override
		public void onException(Object tag)
		{
		}
	};
	
	public static BookDownloadController getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new BookDownloadController();
		}
		
		return mInstance;
	}
	
	private BookDownloadController()
	{
		
	}
	
	public void setDownloadHandler(BookDownloadHandler handler)
	{
		mHandler = handler;
	}
	
	public ArrayList<RoadBookItemNew> getDownloadingBookList()
	{
		return null;
	}

	public void startNewDownload(View v)
	{
		// The task taken here, from getTask before the reorder, is the one cancelled at the end.
		HttpRequestTask task = (HttpRequestTask) DataRequestEngine.getInstance().getFileDownloadRequest().getTaskQueue().getTask();

		List<DataRequestTask> taskList = DataRequestEngine.getInstance().getFileDownloadRequest().getTaskQueue().getTaskQueque();

		for (DataRequestTask data : taskList) {
			HttpRequestTask httpRequestTask = (HttpRequestTask) data;
			BookDownloadPair pair = (BookDownloadPair) httpRequestTask.getTag();
			if (pair.mItem.getId() == ((RoadBookItemNew) v.getTag()).getId()) {
				DataRequestEngine.getInstance().getFileDownloadRequest().getTaskQueue().moveTaskToHead(httpRequestTask);// 这里先移动到头，让这个页面的顺序最前
			}
		}
		if (task != null) {
			task.cancel();
		}
	}

	
	/**
	 * A book already in the queue only gets its view rebound to v. Otherwise a GET task is queued
	 * for the zip address, or the plain file address if that is empty. The task downloads into
	 * tmp/<id>.tmp. Any exception is swallowed.
	 */
	public void getBook(View v)
	{
		try
		{
			RoadBookItemNew item = (RoadBookItemNew) v.getTag();
			BookDownloadPair pair = null;
			boolean isExist = false;
			List<DataRequestTask> taskList = DataRequestEngine.getInstance().getFileDownloadRequest().getTaskQueue().getTaskQueque();
			// Matching is by item id, so a tapped book already in the queue is never queued twice.
			for (DataRequestTask data : taskList)
			{
				HttpRequestTask httpRequestTask = (HttpRequestTask) data;
				pair = (BookDownloadPair) httpRequestTask.getTag();
				if (pair.mItem.getId() == ((RoadBookItemNew) v.getTag()).getId())
				{
					isExist = true;
					pair.mView = v;
					httpRequestTask.setTag(pair);
					break;
				}
			}
			if (!isExist)
			{
				String url = null;
				if (!TextUtils.isEmpty(item.getZipFile()))
				{
					url = item.getZipFile();
				}
				else
				{
					url = item.getmFile();
				}
				HttpRequestTask task = ConnectManager.getInstance().getHttpRequestTask(null, HttpRequestTask.HTTP_GET, url);
				File file = new File("/sdcard/mfw/roadbook/tmp/" + item.getId() + ".tmp");
				if (!file.getParentFile().exists())
				{
					file.getParentFile().mkdirs();
				}
			
				task.setDownloadFile(file);
				task.setTag(new BookDownloadPair(item, v));
				task.setTaskProgressListener(new HttpRequestTaskProgressListener()
				{
					@Override
					public void onRequestProgress(HttpRequestTask progressTask, int length, int pos)
					{
					}
				});
				
				DataRequestEngine.getInstance().requestFile(task, mDownloadHandler);
			}
		}
		catch (Exception e)
		{
			
		}
	}
	
	/**
	 * Marks the first queued task for the book as state 3 before cancelling it. A book with no
	 * queued task is left unchanged.
	 */
	public void cancelBook(RoadBookItemNew item)
	{
		List<DataRequestTask> taskList = DataRequestEngine.getInstance().getFileDownloadRequest().getTaskQueue().getTaskQueque();
		for (DataRequestTask data : taskList)
		{
			HttpRequestTask httpRequestTask = (HttpRequestTask) data;
			BookDownloadPair pair = (BookDownloadPair) httpRequestTask.getTag();
			if (pair.mItem.getId() == item.getId())
			{
				item.setDownState(3);
				DataBaseManager.getInstance().updateRoadBookItemToDb(item, "down_state");
				httpRequestTask.cancel();
				break;
			}
		}
	}
	
	public void deleteBook(RoadBookItemNew item)
	{
		List<DataRequestTask> taskList = DataRequestEngine.getInstance().getFileDownloadRequest().getTaskQueue().getTaskQueque();
		for (DataRequestTask data : taskList)
		{
			HttpRequestTask httpRequestTask = (HttpRequestTask) data;
			BookDownloadPair pair = (BookDownloadPair) httpRequestTask.getTag();
			if (pair.mItem.getId() == item.getId())
			{
				item.setDownState(0);
				DataBaseManager.getInstance().updateRoadBookItemToDb(item, "down_state");
				// Changing the tag makes mDownloadHandler return early on this task's later
				// messages, so the cancel branch cannot replace state 0 with 3.
				httpRequestTask.setTag("delete");
				httpRequestTask.cancel();
				break;
			}
		}
	}
	
	/**
	 * Compares only with the task that getTask returns; a book that is queued but not returned
	 * there gives false. A "delete" tag fails the cast, and the catch returns false.
	 */
	public boolean isDownloading(RoadBookItemNew item)
	{
		HttpRequestTask task = (HttpRequestTask) DataRequestEngine.getInstance().getFileDownloadRequest().getTaskQueue().getTask();
		if (task != null) {
			try {
				BookDownloadPair pair = (BookDownloadPair) task.getTag();
				if (item.getId() == pair.mItem.getId()) {
					return true;
				}
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Holds the book a task downloads and the view that requested it; getBook swaps mView when the
	 * same book is asked for again.
	 */
	public class BookDownloadPair
	{
		public RoadBookItemNew mItem;
		public View mView;
		public BookDownloadPair(RoadBookItemNew item, View view)
		{
			mItem = item;
			mView = view;
		}
	}
	
	/**
	 * Unzipping runs on its own thread so the handler thread is not blocked. On failure the
	 * archive is deleted and the database gets state 0, but the UI receives REQUEST_FAILURE.
	 */
	private void startUnZip(final Message msg)
	{
		new Thread()
		{
			public void run()
			{
				HttpRequestTask task = (HttpRequestTask)msg.obj;
				BookDownloadPair pair = (BookDownloadPair) task.getTag();
	
				RoadBookItemNew item = pair.mItem;
				
				ZipFileHandler zipFileHandler = new ZipFileHandler();
				zipFileHandler.setZipFileListener(mZipFileListener);
				zipFileHandler.setTag(msg);
				try {
					// A zip is extracted into a folder named by the id under BOOK_FILE_PATH, while
					// a plain download becomes <id>.pdf.
					zipFileHandler.unzipFile("/sdcard/mfw/roadbook/tmp/" + item.getId() + ".tmp", RoadBookConfig.BOOK_FILE_PATH + item.getId());
				} catch (Exception e) {
					new File("/sdcard/mfw/roadbook/tmp/" + item.getId() + ".tmp").delete();
					item.setDownState(0);
					DataBaseManager.getInstance().updateRoadBookItemToDb(item, "down_state");
					// msg is the copied message, so changing what here does not affect the
					// engine's original.
					msg.what = DataRequestEngine.REQUEST_FAILURE;
					mHandler.sendMessage(msg);
				}
			};
		}.start();
	}
	
	/**
	 * The count request runs off the calling thread, and any failure is ignored.
	 */
	private void addBookCount(final String bookId)
	{
		new Thread()
		{
			public void run()
			{
				try {
					ConnectManager.getInstance().addBookCount(new AddBookCount(RoadBookConfig.DEVICE_ID, bookId));
				} catch (Exception e) {
				}
			};
		}.start();
	}
}
