/*
 * A process-wide singleton that sends each kind of task to its own AsyncDataRequest worker thread.
 * Before queuing a task, each submit method gives it the next index, a priority and the shared
 * listener. It also maps the index to the caller's Handler. The listener turns task events into
 * Handler messages whose obj is the task. Done, failed and cancelled events drop the index mapping
 * afterwards. Category observers get only progress messages. Cancels go to all six workers,
 * because the engine does not record which queue a task went to.
 */
package com.calterio.library.engine;

import android.os.Handler;
import android.os.Message;

import com.calterio.library.engine.DataRequest.AsyncDataRequest;
import com.calterio.library.engine.DataRequestTask.DataRequestTask;
import com.calterio.library.engine.DataRequestTask.DataRequestTaskListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DataRequestEngine {

	/**
	 * These are the Message.what codes sent to observers.
	 */
	public final static int REQUEST_ADDED = 0x01;

	public final static int REQUEST_SUCCESS = 0x02;

	public final static int REQUEST_FAILURE = 0x03;

	public final static int REQUEST_CANCEL = 0x04;

	public final static int REQUEST_INPROGRESS = 0x05;

	private static DataRequestEngine mInstance = null;

	/**
	 * Pre-incremented by getTaskIndex, so the first task gets 1. It wraps to negative after
	 * Integer.MAX_VALUE.
	 */
	private int nTaskIndex = 0;

	/**
	 * Each worker has its own thread and queue, so a slow task in one queue never delays the tasks
	 * in another.
	 */
	private AsyncDataRequest mBackgroundRequest = new AsyncDataRequest();
	private AsyncDataRequest mFileImageRequest = new AsyncDataRequest();
	private AsyncDataRequest mHttpImageRequest = new AsyncDataRequest();
	private AsyncDataRequest mDownloadRequest = new AsyncDataRequest();
	private AsyncDataRequest mUploadRequest = new AsyncDataRequest();
	private AsyncDataRequest mFileDownloadRequest = new AsyncDataRequest();

	/**
	 * Maps a category to a list of Handlers with no duplicates. It is read only for progress
	 * events.
	 */
	private HashMap<String, ArrayList<Handler>> mTaskCategoryObservers = new HashMap<String, ArrayList<Handler>>();
	/**
	 * Holds one Handler per task index. An entry is added on submit and removed when the task
	 * completes, fails or is cancelled.
	 */
	private HashMap<Integer, Handler> mTaskIndexObservers = new HashMap<Integer, Handler>();

	protected DataRequestEngine() {
	}

	/**
	 * The method is synchronized, so two threads calling it at once cannot build two engines.
	 */
	public synchronized static DataRequestEngine getInstance() {

		if (mInstance == null) {
			mInstance = new DataRequestEngine();
		}

		return mInstance;
	}

	public void backgroundRequest(DataRequestTask task, Handler handler) {
		if (task != null) {
			// The index and observer are set before onRequestAdded, so the ADDED message finds the
			// handler.
			task.setIndex(getTaskIndex());
			task.setPriority(DataRequestTask.PRIORITY_BACKGROUND);
			task.setTaskListener(mDataRequestListener);
			if (handler != null) {
				setTaskIndexObserver(task.getIndex(), handler);
			}
			// ADDED is sent on the caller's thread before the task is queued, so it is posted
			// before the worker can start the task.
			mDataRequestListener.onRequestAdded(task);
			mBackgroundRequest.request(task);
		}

	}

	public void requestFileImage(DataRequestTask task, Handler handler) {
		if (task != null) {
			// The task is dropped if the file-image worker holds one with the same URL, or the
			// HTTP-image worker holds one keyed by this task's tag. A dropped task gets no index
			// and no messages. The tag is cast, so it must be a String.
			if (mFileImageRequest.getRunningTask(task.getUrl()) == null && mHttpImageRequest.getRunningTask((String) task.getTag()) == null) {
				task.setIndex(getTaskIndex());
				task.setPriority(DataRequestTask.PRIORITY_FILEIMAGE);
				task.setTaskListener(mDataRequestListener);
				if (handler != null) {
					setTaskIndexObserver(task.getIndex(), handler);
				}
				mDataRequestListener.onRequestAdded(task);
				mFileImageRequest.request(task);
			}
			
		}
	}

	public void requestHttpImage(DataRequestTask task, Handler handler) {
		if (task != null) {
			// A task whose URL is already in the HTTP-image queue is dropped without any message.
			if (mHttpImageRequest.getRunningTask(task.getUrl()) == null) {
				task.setIndex(getTaskIndex());
				task.setPriority(DataRequestTask.PRIORITY_HTTPIMAGE);
				task.setTaskListener(mDataRequestListener);
				if (handler != null) {
					setTaskIndexObserver(task.getIndex(), handler);
				}
				mDataRequestListener.onRequestAdded(task);
				mHttpImageRequest.request(task);
			}
		}
	}

	public void requestData(DataRequestTask task, Handler handler) {
		if (task != null) {
			task.setIndex(getTaskIndex());
			task.setPriority(DataRequestTask.PRIORITY_DOWNLOAD);
			task.setTaskListener(mDataRequestListener);
			if (handler != null) {
				setTaskIndexObserver(task.getIndex(), handler);
			}
			mDataRequestListener.onRequestAdded(task);
			mDownloadRequest.request(task);
		}
	}

	public void uploadData(DataRequestTask task, Handler handler) {
		if (task != null) {
			task.setIndex(getTaskIndex());
			task.setPriority(DataRequestTask.PRIORITY_UPLOAD);
			task.setTaskListener(mDataRequestListener);
			if (handler != null) {
				setTaskIndexObserver(task.getIndex(), handler);
			}
			mDataRequestListener.onRequestAdded(task);
			mUploadRequest.request(task);
		}
	}

	/**
	 * This uses the same priority as requestData but runs on its own worker thread.
	 */
	public void requestFile(DataRequestTask task, Handler handler) {
		if (task != null) {
			task.setIndex(getTaskIndex());
			task.setPriority(DataRequestTask.PRIORITY_DOWNLOAD);
			task.setTaskListener(mDataRequestListener);
			if (handler != null) {
				setTaskIndexObserver(task.getIndex(), handler);
			}
			mDataRequestListener.onRequestAdded(task);
			mFileDownloadRequest.request(task);
		}
	}
	
	public AsyncDataRequest getFileDownloadRequest(){
		return mFileDownloadRequest;
	}

	/**
	 * The task is removed from all six queues.
	 */
	public void cancelTask(DataRequestTask task) {
		mBackgroundRequest.cancelTask(task);
		mFileImageRequest.cancelTask(task);
		mHttpImageRequest.cancelTask(task);
		mDownloadRequest.cancelTask(task);
		mUploadRequest.cancelTask(task);
		mFileDownloadRequest.cancelTask(task);
	}

	/**
	 * index is the value assigned by getTaskIndex at submit time.
	 */
	public void cancelTask(int index) {
		mBackgroundRequest.cancelTaskByIndex(index);
		mFileImageRequest.cancelTaskByIndex(index);
		mHttpImageRequest.cancelTaskByIndex(index);
		mDownloadRequest.cancelTaskByIndex(index);
		mUploadRequest.cancelTaskByIndex(index);
		mFileDownloadRequest.cancelTaskByIndex(index);
	}

	public void cancelAllTask() {
		mBackgroundRequest.cancelAllTask();
		mFileImageRequest.cancelAllTask();
		mHttpImageRequest.cancelAllTask();
		mDownloadRequest.cancelAllTask();
		mUploadRequest.cancelAllTask();
		mFileDownloadRequest.cancelAllTask();
	}

	/**
	 * The list is created the first time a category is used. A handler that equals one already in
	 * the list is not added again.
	 */
	public synchronized void addTaskCategoryObserver(String category, Handler obvserver) {
		ArrayList<Handler> mTaskObservers = mTaskCategoryObservers.get(category);
		boolean needAddHandler = true;
		if (mTaskObservers != null) {
			Iterator<Handler> iterator = mTaskObservers.iterator();
			while (iterator.hasNext()) {
				Handler h = iterator.next();
				if (h.equals(obvserver)) {
					needAddHandler = false;
					break;
				}
			}
		} else {
			mTaskObservers = new ArrayList<Handler>();
			mTaskCategoryObservers.put(category, mTaskObservers);
		}
		if (needAddHandler) {
			mTaskObservers.add(obvserver);
		}
	}

	@SuppressWarnings("unchecked")
	public synchronized void removeObserver(Handler observer) {
		for (Map.Entry<String, ArrayList<Handler>> entry : mTaskCategoryObservers.entrySet()) {
			ArrayList<Handler> mTaskObservers = entry.getValue();
			if (mTaskObservers != null) {
				mTaskObservers.remove(observer);
			}
		}
		// iterate over a copy so entries can be removed from the original map
		HashMap<Integer, Handler> mTaskIndexObserversClone = (HashMap<Integer, Handler>) mTaskIndexObservers.clone();
		for (Map.Entry<Integer, Handler> entry : mTaskIndexObserversClone.entrySet()) {
			Integer key = entry.getKey();
			Handler h = entry.getValue();
			if (h.equals(observer)) {
				mTaskIndexObservers.remove(key);
			}
		}
	}

	/**
	 * Replaces any handler already stored for this index.
	 */
	private synchronized void setTaskIndexObserver(int index, Handler h) {
		mTaskIndexObservers.put(index, h);
	}

	private synchronized void resetTaskIndexObserver(int index) {
		mTaskIndexObservers.remove(index);
	}

	private synchronized ArrayList<Handler> getTaskCategoryObserver(String category) {
		if (category != null) {
			return mTaskCategoryObservers.get(category);
		}
		return null;
	}

	private synchronized Handler getTaskIndexObserver(int index) {
		return mTaskIndexObservers.get(index);
	}

	private synchronized int getTaskIndex() {
		return ++nTaskIndex;
	}

	/**
	 * One listener is shared by all tasks, and its callbacks may run on worker threads.
	 * Handler.sendMessage hands each message to the handler's own looper thread.
	 */
	DataRequestTaskListener mDataRequestListener = new DataRequestTaskListener() {

		@Override
		public void onRequestAdded(DataRequestTask task) {
			Handler observer = getTaskIndexObserver(task.getIndex());
			if (observer != null) {
				Message msg = Message.obtain();
				msg.obj = task;
				msg.what = REQUEST_ADDED;
				observer.sendMessage(msg);
			}
		}

		@Override
		public void onRequestComplete(DataRequestTask task) {
			Handler observer = getTaskIndexObserver(task.getIndex());
			if (observer != null) {
				Message msg = Message.obtain();
				msg.obj = task;
				msg.what = REQUEST_SUCCESS;
				observer.sendMessage(msg);
			}
			// The mapping is removed after the send, so later events for this index reach no one.
			resetTaskIndexObserver(task.getIndex());
		}

		@Override
		public void onRequestException(DataRequestTask task) {
			Handler observer = getTaskIndexObserver(task.getIndex());
			if (observer != null) {
				Message msg = Message.obtain();
				msg.obj = task;
				msg.what = REQUEST_FAILURE;
				observer.sendMessage(msg);
			}
			resetTaskIndexObserver(task.getIndex());
		}

		@Override
		public void onRequestCanceled(DataRequestTask task) {
			Handler observer = getTaskIndexObserver(task.getIndex());
			if (observer != null) {
				Message msg = Message.obtain();
				msg.obj = task;
				msg.what = REQUEST_CANCEL;
				observer.sendMessage(msg);
			}
			resetTaskIndexObserver(task.getIndex());
		}

		@Override
		public void onRequestProgress(DataRequestTask task) {
			// Progress is not terminal, so the index mapping stays registered. Every observer of
			// the task's category gets it too.
			synchronized (DataRequestEngine.this) {
				// The engine lock is held while looping, so addTaskCategoryObserver and
				// removeObserver cannot change the list mid-iteration. They synchronize on the
				// same object.
				ArrayList<Handler> categoryObservers = getTaskCategoryObserver(task.getRequestCategory());
				for (int i = 0; categoryObservers != null && i < categoryObservers.size(); i++) {
					// Message.obtain with a target sets what and obj, so sendToTarget delivers the
					// message to that handler.
					Message.obtain(categoryObservers.get(i), REQUEST_INPROGRESS, task).sendToTarget();
				}
			}
			Handler observer = getTaskIndexObserver(task.getIndex());
			if (observer != null) {
				Message msg = Message.obtain();
				msg.obj = task;
				msg.what = REQUEST_INPROGRESS;
				observer.sendMessage(msg);
			}
		}
	};

}
