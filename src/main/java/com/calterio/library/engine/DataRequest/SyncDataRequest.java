/*
 * Runs a task on the calling thread, blocking until deal returns, then returns its response.
 */
package com.calterio.library.engine.DataRequest;

import com.calterio.library.engine.DataRequestTask.DataRequestTask;

public class SyncDataRequest {
	
	public static Object request(DataRequestTask task) {
		task.deal();
		return task.getResponse();
	}

}
