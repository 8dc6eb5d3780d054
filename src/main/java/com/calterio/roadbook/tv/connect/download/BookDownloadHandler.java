/*
 * Base handler that drops every message; BookDownloadController overrides it to process download
 * messages.
 */
package com.calterio.roadbook.tv.connect.download;

import android.os.Handler;
import android.os.Message;

public class BookDownloadHandler extends Handler
{
	@Override
	public void handleMessage(Message msg)
	{
		switch (msg.what)
		{
			default:
				return;
		}
	}

}
