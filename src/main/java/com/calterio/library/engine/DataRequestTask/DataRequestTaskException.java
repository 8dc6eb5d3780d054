/*
 * Checked error of a request task; its message is given as is or joined from code, text, URL and
 * response.
 */
package com.calterio.library.engine.DataRequestTask;

public class DataRequestTaskException extends Exception {

	public DataRequestTaskException(String msg) {
		super(msg);
	}

	public DataRequestTaskException(int code, String msg, String url, String response) {
		super(code + " " + msg + " " + url + ": " + response);
	}
}
