/*
 * Runs the inherited HTTP request, then writes any non-empty response to the web image disk cache,
 * keyed by URL.
 */
package com.calterio.library.engine.DataRequestTask;

import com.calterio.roadbook.tv.ui.WebImageCache;

public class HttpImageRequestTask extends HttpRequestTask {
	
	@Override
	public void deal() {
		super.deal();
		if (getResponse() != null && getResponse().length > 0) {
			WebImageCache.getInstance().putToDisk(mUrl,
					getResponse());
		}
	}
}
