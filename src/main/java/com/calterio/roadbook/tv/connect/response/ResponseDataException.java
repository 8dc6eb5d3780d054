/*
 * Checked exception the response parsers throw for missing or malformed JSON.
 */
package com.calterio.roadbook.tv.connect.response;

public final class ResponseDataException extends Exception
{
	public ResponseDataException(String msg)
	{
		super(msg);
	}
}
