/*
 * Thrown by ConnectManager when a request's parameters can't be built or its task reports an
 * error.
 */
package com.calterio.roadbook.tv.connect;

/**
 * The server could not be reached or gave no answer.
 */
public class ConnectException extends Exception {

	public ConnectException(String msg) {
		super(msg);
	}
}
