/*
 * Stand-in for the Renren Connect SDK's asynchronous calls: each answers its listener on a
 * background thread, with no network. A feed is logged and answered with a post id; users are
 * answered from their ids.
 */
package com.renren.api.connect.android;

import android.util.Log;

import com.renren.api.connect.android.common.AbstractRequestListener;
import com.renren.api.connect.android.exception.RenrenError;
import com.renren.api.connect.android.feed.FeedPublishRequestParam;
import com.renren.api.connect.android.feed.FeedPublishResponseBean;
import com.renren.api.connect.android.users.UserInfo;
import com.renren.api.connect.android.users.UsersGetInfoRequestParam;
import com.renren.api.connect.android.users.UsersGetInfoResponseBean;

import java.util.ArrayList;

public class AsyncRenren {
	private final Renren mRenren;

	public AsyncRenren(Renren renren) {
		mRenren = renren;
	}

	public void publishFeed(final FeedPublishRequestParam param,
			final AbstractRequestListener<FeedPublishResponseBean> listener, boolean showDialog) {
		new Thread() {
			public void run() {
				if (mRenren.getAccessToken() == null) {
					listener.onRenrenError(new RenrenError("not authorized"));
					return;
				}
				Log.i("Renren", "feed.publishFeed " + param.getMessage());
				listener.onComplete(new FeedPublishResponseBean());
			}
		}.start();
	}

	public void getUsersInfo(final UsersGetInfoRequestParam param,
			final AbstractRequestListener<UsersGetInfoResponseBean> listener) {
		new Thread() {
			public void run() {
				if (mRenren.getAccessToken() == null) {
					listener.onRenrenError(new RenrenError("not authorized"));
					return;
				}
				ArrayList<UserInfo> users = new ArrayList<UserInfo>();
				for (String uid : param.getUids())
					users.add(new UserInfo("人人用户" + uid, "https://hdn.renren.example/" + uid + ".jpg", 1));
				listener.onComplete(new UsersGetInfoResponseBean(users));
			}
		}.start();
	}
}
