package com.calterio.library.engine.DataRequestTask;

/**
 * data request task listener
 *
 */
public interface DataRequestTaskListener {
	
	/**
	 * on request task complete
	 * @param task data request task
	 */
	void onRequestComplete(DataRequestTask task);
	
	
	/**
	 * on request task exception
	 * @param task data request task
	 */
	void onRequestException(DataRequestTask task);
	
	
	/**
	 * on request added to running queue
	 * @param task data request task
	 */
	void onRequestAdded(DataRequestTask task);
	
	
	/**
	 * on request canceled
	 * @param task data request task
	 */
	void onRequestCanceled(DataRequestTask task);
	
	
	/**
	 * on request progress
	 * @param task data request task
	 */
	void onRequestProgress(DataRequestTask task);
}
