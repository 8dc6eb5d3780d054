/*
 * Share flow for an open book. show pops a dialog, and onClick dismisses it and picks a service.
 * Each path ends by starting PreShareActivity with the book's name, id, a fixed message and the
 * service's credentials. Weibo may need a login screen first, so the choice is kept in a flag that
 * the host's onResume checks. QQ reuses an open id saved in app_setting or runs Tencent's auth
 * screen and listens for its result broadcast. Renren authorizes every time. The host must call
 * onResume from its own.
 */
package com.calterio.roadbook.tv.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.calterio.roadbook.tv.R;
import com.calterio.roadbook.tv.activity.PreShareActivity;
import com.calterio.roadbook.tv.activity.UserLoginActivity;
import com.renren.api.connect.android.Renren;
import com.renren.api.connect.android.exception.RenrenAuthError;
import com.renren.api.connect.android.view.RenrenAuthListener;
import com.tencent.tauth.TAuthView;
import com.tencent.tauth.TencentOpenAPI;
import com.tencent.tauth.bean.OpenId;
import com.tencent.tauth.http.Callback;
import com.weibo.net.Weibo;

/**
 * A reader's share button: offers Weibo, QQ and Renren, authorizes the chosen service the way the
 * app does when it is not yet authorized, then opens PreShareActivity for the open book.
 */
public class BookShare implements View.OnClickListener {
	/**
	 * The shareType values PreShareActivity receives.
	 */
	private static final int SHARE_WEIBO = 1;
	private static final int SHARE_RENREN = 2;
	private static final int SHARE_QQ = 3;

	private static final String API_KEY = "YOUR_RENREN_API_KEY";
	private static final String SECRET_KEY = "YOUR_RENREN_SECRET_KEY";
	private static final String APP_ID = "YOUR_RENREN_APP_ID";
	private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

	private final Activity mActivity;
	private final String mBookName;
	private final int mBookId;
	private AlertDialog mDialog;
	/** A Weibo share waiting for UserLoginActivity to authorize. */
	private boolean mWeiboPending;

	public BookShare(Activity activity, String bookName, int bookId) {
		mActivity = activity;
		mBookName = bookName;
		mBookId = bookId;
	}

	/** The share button: shows the three services. */
	public void show() {
		View list = LayoutInflater.from(mActivity).inflate(R.layout.sharelist_popup, null);
		list.findViewById(R.id.sharelist_weibo).setOnClickListener(this);
		list.findViewById(R.id.sharelist_qq).setOnClickListener(this);
		list.findViewById(R.id.sharelist_renren).setOnClickListener(this);
		mDialog = new AlertDialog.Builder(mActivity).setTitle(R.string.share).setView(list).show();
	}

	@Override
	public void onClick(View v) {
		// mDialog is set by show, so this runs only after show.
		mDialog.dismiss();
		if (v.getId() == R.id.sharelist_weibo) {
			// Set before either branch so onResume, whether called right here or later by the
			// host, does the share.
			mWeiboPending = true;
			if (Weibo.getInstance().getAccessToken() == null)
				mActivity.startActivity(new Intent(mActivity, UserLoginActivity.class).putExtra("fromPage", 3));
			else
				onResume();
		} else if (v.getId() == R.id.sharelist_qq) {
			SharedPreferences settings = mActivity.getSharedPreferences("app_setting", Context.MODE_PRIVATE);
			// A saved open id skips authorization, and the saved token is used with it as it is.
			if (settings.getString("QQopenId", null) != null) {
				startQqShare(settings.getString("QQtoken", null), settings.getString("QQopenId", null));
			} else {
				authorizeQq();
			}
		} else if (v.getId() == R.id.sharelist_renren) {
			// A new client each time; the callback adds it to the intent for PreShareActivity.
			final Renren renren = new Renren(API_KEY, SECRET_KEY, APP_ID, mActivity);
			renren.authorize(mActivity, new RenrenAuthListener() {
				public void onComplete(Bundle values) {
					mActivity.startActivity(preShare(SHARE_RENREN).putExtra("Renren", renren));
				}

				// Errors and cancellations end the share silently.
				public void onRenrenAuthError(RenrenAuthError renrenAuthError) {
				}

				public void onCancelLogin() {
				}

				public void onCancelAuth(Bundle values) {
				}
			});
		}
	}

	/** The reader's onResume: goes on with a Weibo share once UserLoginActivity has authorized. */
	public void onResume() {
		// Acts once per Weibo choice: the flag is cleared before starting, so a later resume
		// doesn't open a second share screen.
		if (mWeiboPending && Weibo.getInstance().getAccessToken() != null) {
			mWeiboPending = false;
			mActivity.startActivity(
					preShare(SHARE_WEIBO).putExtra("weiboToken", Weibo.getInstance().getAccessToken().getToken()));
		}
	}

	private Intent preShare(int shareType) {
		// The content is a fixed recommendation text that names the book.
		return new Intent(mActivity, PreShareActivity.class).putExtra("shareType", shareType)
				.putExtra("content", "我正在看《" + mBookName + "》，推荐给大家！").putExtra("bookName", mBookName)
				.putExtra("bookId", mBookId);
	}

	private void startQqShare(String accessToken, String openId) {
		mActivity.startActivity(preShare(SHARE_QQ).putExtra("mAccessToken", accessToken).putExtra("mOpenId", openId));
	}

	/** The Tencent auth screen, whose token is turned into an open id, as UserLoginActivity does. */
	private void authorizeQq() {
		// Registered before the auth screen starts so its result broadcast is not missed; the
		// receiver unregisters itself on the first broadcast.
		mActivity.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				mActivity.unregisterReceiver(this);
				final String accessToken = intent.getStringExtra("access_token");
				// Without a token, the share stops here.
				if (accessToken == null)
					return;
				TencentOpenAPI.openid(accessToken, new Callback() {
					@Override
					public void onSuccess(final Object obj) {
						// The open id callback may arrive off the UI thread, so saving and
						// starting the activity are moved onto it.
						mActivity.runOnUiThread(new Runnable() {
							public void run() {
								String openId = ((OpenId) obj).getOpenId();
								// Saved so the next QQ share skips authorization.
								mActivity.getSharedPreferences("app_setting", Context.MODE_PRIVATE).edit().putString("QQtoken", accessToken)
										.putString("QQopenId", openId).commit();
								startQqShare(accessToken, openId);
							}
						});
					}

					@Override
					public void onFail(int ret, String msg) {
					}
				});
			}
		}, new IntentFilter("com.tencent.auth.BROWSER"));
		// Opens Tencent's auth page with the app id and the user-info and share scopes.
		mActivity.startActivity(new Intent(mActivity, TAuthView.class).putExtra("client_id", QQ_APP_ID)
				.putExtra("scope", "get_user_info,add_share").putExtra("target", "_self")
				.putExtra("callback", "tencentauth://auth.qq.com"));
	}
}
