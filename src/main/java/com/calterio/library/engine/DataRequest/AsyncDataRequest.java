/*
 * A worker thread that starts itself on construction and runs queued tasks one at a time. Callers
 * add tasks with request or requestReverse, which put them in the shared DataRequestTaskQueue and
 * notify mObjLock. run takes the next task, waits on mObjLock when there is none, calls deal, then
 * removes the task from the queue. The cancel methods act on that same queue. destory empties it,
 * clears the run flag and wakes the thread so the loop can end.
 */
package com.calterio.library.engine.DataRequest;

import com.calterio.library.engine.DataRequestTask.DataRequestTask;
import com.calterio.library.engine.DataRequestTask.DataRequestTaskQueue;
import com.calterio.utility.MfwLog;

public class AsyncDataRequest extends Thread {

	public static final String LOG_TAG = "ASYNC_HTTP_REQUEST";

	static {
		// A static initializer sets a JVM-wide system property once, when the class loads, before
		// any instance is built.
		System.setProperty("http.keepAlive", "false");
	}

	private Object mObjLock = new Object();

	private DataRequestTaskQueue mTaskQueue = new DataRequestTaskQueue();

	private boolean mIsRun = false;

	public AsyncDataRequest() {
		super("AsyncHttpRequestThread");
		// The worker starts inside the constructor, so each new instance already has its own
		// running thread.
		this.start();
	}

	/**
	 * Wakes a waiting worker without adding a task, so it reads the queue again.
	 */
	public synchronized void unBlock() {
		synchronized (mObjLock) {
			mObjLock.notify();
		}
	}

	public synchronized void requestReverse(DataRequestTask task) {
		if (task != null) {
			mTaskQueue.addTaskReverse(task);
			synchronized (mObjLock) {
				mObjLock.notify();
			}
		}
	}

	public synchronized void request(DataRequestTask task) {
		if (task != null) {
			mTaskQueue.addTask(task);
			synchronized (mObjLock) {
				mObjLock.notify();
			}
		}
	}

	public synchronized DataRequestTask getRunningTask(String url) {
		return mTaskQueue.getRunningTask(url);
	}

	public synchronized void cancelTask(DataRequestTask task) {
		mTaskQueue.removeTask(task);
	}

	public synchronized void cancelTaskByIndex(int index) {
		mTaskQueue.removeTaskByIndex(index);
	}

	public synchronized void cancelAllTask() {
		mTaskQueue.removeAllTask();
	}

	public synchronized void destory() {
		cancelAllTask();
		mIsRun = false;
		synchronized (mObjLock) {
			mObjLock.notify();
		}
	}

	@Override
	public void run() {
		mIsRun = true;
		DataRequestTask task;
		while (mIsRun) {
			try {
				task = null;
				try {
					synchronized (mObjLock) {
						// On an empty queue the thread waits until request, requestReverse,
						// unBlock or destory notifies. The queue is read under the lock those
						// notify under, so a task added after the read wakes the wait.
						task = mTaskQueue.getTask();
						if (task == null) {
							mObjLock.wait();
							continue;
						}
					}
				} catch (Exception e) {
					MfwLog.e(LOG_TAG, "run wait objLock", e);
				}
				task.deal();
				// The task is removed only after deal returns, so it stays in the queue while it
				// runs.
				mTaskQueue.removeTask(task);
			} catch (Exception e) {
				MfwLog.e(LOG_TAG, "run Exception", e);
			} catch (Error e) {
				MfwLog.e(LOG_TAG, "run Error", e);
			}
		}
	}

	public DataRequestTaskQueue getTaskQueue() {
		return mTaskQueue;
	}
}
