package com.calterio.library.engine.DataRequestTask;

public interface HttpRequestTaskProgressListener {

	/**
	 * Reports the progress of requestTask as a value out of max.
	 */
	void onRequestProgress(HttpRequestTask requestTask, int progress, int max);
}
