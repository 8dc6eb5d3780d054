/*
 * Stand-in for the Renren Connect SDK's feed to publish.
 */
package com.renren.api.connect.android.feed;

public class FeedPublishRequestParam {
	private final String mMessage;

	public FeedPublishRequestParam(String name, String description, String url, String imageUrl, String caption,
			String actionName, String actionLink, String message) {
		mMessage = message;
	}

	public String getMessage() {
		return mMessage;
	}
}
