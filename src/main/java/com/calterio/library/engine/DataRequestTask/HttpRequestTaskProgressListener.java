package com.calterio.library.engine.DataRequestTask;

public interface HttpRequestTaskProgressListener {

	/**
	 * Reports the progress of requestTask as pos out of length.
	 */
	void onRequestProgress(HttpRequestTask requestTask, int length, int pos);
}
