/*
 * Stand-in for the Renren Connect SDK's answer to a published feed.
 */
package com.renren.api.connect.android.feed;

public class FeedPublishResponseBean {
}
