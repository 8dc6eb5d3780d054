/*
 * Lets the user edit a prepared text and publish it to one of three social services (Renren, Sina
 * Weibo or QQ), chosen by the "shareType" extra. onCreate reads the extras and sets up the chosen
 * client, and onClick sends the edited text. Renren replies through a listener, Weibo through a
 * blocking call on a worker thread, and QQ through a callback. Results come back to the UI thread
 * through the two handlers. A per-book integer in the "bookShare" preferences records which
 * services already got the book, so a repeat share closes the screen at once.
 */
package com.calterio.roadbook.tv.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calterio.roadbook.tv.R;
import com.calterio.roadbook.tv.connect.ConnectManager;
import com.calterio.roadbook.tv.ui.BottomTabView;
import com.calterio.roadbook.tv.util.helper.NetStatusHelper;
import com.renren.api.connect.android.AsyncRenren;
import com.renren.api.connect.android.Renren;
import com.renren.api.connect.android.common.AbstractRequestListener;
import com.renren.api.connect.android.exception.RenrenError;
import com.renren.api.connect.android.feed.FeedPublishRequestParam;
import com.renren.api.connect.android.feed.FeedPublishResponseBean;
import com.tencent.tauth.TencentOpenAPI;
import com.umeng.analytics.MobclickAgent;
import com.weibo.net.AccessToken;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboException;
import com.weibo.net.WeiboParameters;

public class PreShareActivity extends BaseActivity implements View.OnClickListener{

	private Button mBackBt;
	private Button mShareBt;
	private EditText mFeedtorenrenText;
	private ConnectManager mConn;
	private ProgressDialog progressDialog;
	private TextView mPreShareTitle;
	/**
	 * Set before a request starts and cleared on every completion path, so repeated taps on the
	 * share button while a request is pending are ignored.
	 */
	private boolean isSending = false;
	private String content;
	private int bookId;
	
	/**
	 * 1 selects Weibo and 2 selects Renren; any other value, including the default 0 when the
	 * extra is missing, takes the QQ path.
	 */
	private int shareType;
	protected Weibo weibo;
	private int SHARE_WEOBO = 1;
	private int SHARE_RENREN = 2;
	
	protected Renren renren;
	
	private SharedPreferences pre;
	private String mSharedBookItem;
	/**
	 * Stored per book name: 0 means not shared, 1 means Weibo, 2 means Renren, and 3 means both.
	 * onCreate checks it to refuse repeats, and the success paths update it.
	 */
	private int shareResult;

	private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
	public String mAccessToken;
	public String mOpenId;
	
	/**
	 * Created on the main thread, so listener and callback code posts Runnables here to touch
	 * views and dialogs on the UI thread.
	 */
	Handler handler = new Handler() {

	};
	
	/**
	 * Success ending for the Weibo and QQ paths: it clears the text, shows the success toast and
	 * closes the screen, whatever the message code.
	 */
	private final Handler mainHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			mFeedtorenrenText.setText("");
			showTip("分享成功");
			finish();
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		BottomTabView.sCurrentPageId = BottomTabView.MORE_PAGE_ID;
		setContentView(R.layout.feedtorenren_page);
		((BottomTabView)findViewById(R.id.bottom)).setActivity(this);
		pre = getSharedPreferences("bookShare", MODE_PRIVATE);
		mBackBt = (Button) findViewById(R.id.feedtorenren_back);
		mBackBt.setOnClickListener(this);
		mShareBt = (Button) findViewById(R.id.feedtorenren_share);
		mShareBt.setOnClickListener(this);
		mFeedtorenrenText = (EditText) findViewById(R.id.feedtorenren_text);
		
		mPreShareTitle = (TextView) findViewById(R.id.presharetitle);
		mConn = ConnectManager.getInstance();
		Intent intent = getIntent();
		// Any value other than SHARE_WEOBO or SHARE_RENREN falls through to the QQ branch below.
		shareType = intent.getIntExtra("shareType", 0);
		content = intent.getStringExtra("content");
		mFeedtorenrenText.setText(content);
		mSharedBookItem = intent.getStringExtra("bookName");
		if (shareType == SHARE_RENREN) {
			renren = intent.getParcelableExtra("Renren");
			bookId = intent.getIntExtra("bookId", 0);
			if (renren != null) {
				renren.init(this);
			}
			// A stored 2 or 3 means Renren already has this book, so the screen shows a notice and
			// closes before any input.
			shareResult = pre.getInt(mSharedBookItem, 0);
			if (shareResult ==2 || shareResult ==3) {
				showTip("攻略已分享至人人网");
				finish();
			}
		} else if (shareType == SHARE_WEOBO){
			mPreShareTitle.setText(R.string.feed_weibo);
			String weiboToken = intent.getStringExtra("weiboToken");
			weibo = Weibo.getInstance();
			// The passed token string is wrapped and installed on the shared Weibo instance that
			// update() later reads it back from.
			AccessToken accessToken = new AccessToken(weiboToken);
			weibo.setAccessToken(accessToken);
			shareResult = pre.getInt(mSharedBookItem, 0);
			if (shareResult == 1 || shareResult == 3) {
				showTip("攻略已分享至新浪微博");
				finish();
			}
		}else {
			mPreShareTitle.setText(R.string.feed_qq);
			mAccessToken = intent.getStringExtra("mAccessToken");
			mOpenId = intent.getStringExtra("mOpenId");
			bookId = intent.getIntExtra("bookId", 0);
		}
		
	}
	

	@Override
	public void onClick(View v) {
		if (v == mBackBt) {
			finish();
		}else if (v == mShareBt) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
			imm.hideSoftInputFromWindow(mFeedtorenrenText.getWindowToken(), 0);
			// The keyboard is hidden first, so even an ignored tap dismisses it.
			if (isSending) {
				return;
			}
			if (!NetStatusHelper.checkNetwork(this)) {
				new AlertDialog.Builder(this).setTitle(R.string.hint)
						.setMessage(R.string.noNetwork)
						.setNegativeButton(R.string.confirm,null).create()
						.show();
				return;
			}
			
			// The text is read from the field here, so the user's edits replace the text passed in
			// the intent.
			isSending = true;
			content = mFeedtorenrenText.getText().toString();
			if (shareType == SHARE_RENREN) {
				if (renren != null) {
					AsyncRenren asyncRenren = new AsyncRenren(renren);
					
					showProgress();
					// The book id is appended to the share link, so a bookId of 42 produces a link
					// ending in "share.php?id=42".
					FeedPublishRequestParam param = new FeedPublishRequestParam("点击下载", " ", "http://www.guidebook.example/mobile/travelguide/share.php?id=" + bookId,
							"", "", "示例旅游攻略", "http://www.guidebook.example/app/intro/gonglue.php", content);
					AbstractRequestListener<FeedPublishResponseBean> listener = new AbstractRequestListener<FeedPublishResponseBean>() {
						@Override
						public void onComplete(FeedPublishResponseBean bean) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									dismissProgress();
									isSending = false;
									mFeedtorenrenText.setText("");
									showTip("分享成功");
									// Adds the Renren bit to the stored state: 0 becomes 2, a
									// Weibo-only 1 becomes 3, and anything else becomes 2.
									SharedPreferences.Editor editor = pre.edit();
									if (shareResult == 0) {
										editor.putInt(mSharedBookItem, 2);
									} else if (shareResult == 1) {
										editor.putInt(mSharedBookItem, 3);
									} else {
										editor.putInt(mSharedBookItem, 2);
									}
									editor.commit();
									finish();
								}
							});
							
						}

						@Override
						public void onRenrenError(RenrenError renrenError) {
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									dismissProgress();
									showTip("分享失败");
									isSending = false;
								}
							});
						}

						@Override
						public void onFault(Throwable fault) {
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									dismissProgress();
									showTip("分享失败");
									isSending = false;
								}
							});
						}
					};
					asyncRenren.publishFeed(param, listener, true);

				} else {
					showTip("分享失败");
					isSending = false;
				}
				
			}else if (shareType == SHARE_WEOBO) {
				showProgress();
				// The Weibo request blocks, so it runs off the UI thread; a WeiboException posts
				// the failure to the UI thread and returns before the preference is updated.
				new Thread(){
					@Override
					public void run() {
						super.run();
						if (weibo != null) {
							try {
								String response = update(weibo, Weibo.APP_KEY,content,null,null);
								Log.d("Main", "--------------" + response);
							} catch (WeiboException e) {
								e.printStackTrace();
								handler.post(new Runnable() {
									@Override
				                    public void run() {
										dismissProgress();
										showTip("分享失败");
										isSending = false;
				                    }
				                });
								return;
							}
							// Adds the Weibo bit to the stored state: 0 becomes 1, a Renren-only 2
							// becomes 3, and anything else becomes 1.
							SharedPreferences.Editor editor = pre.edit();
							if (shareResult == 0) {
								editor.putInt(mSharedBookItem, 1);
							} else if (shareResult == 2) {
								editor.putInt(mSharedBookItem, 3);
							} else {
								editor.putInt(mSharedBookItem, 1);
							}
							editor.commit();
						}
						
						dismissProgress();
						isSending = false;
						mainHandler.sendEmptyMessage(0);
					}
				}.start();
			}else {
				showProgress();
				// The QQ share runs on a worker thread; its callbacks post back through handler
				// before touching any views.
				new Thread(){
					public void run() {
						super.run();
						Bundle params = new Bundle();
						params.putString("title", "点击下载");
						params.putString("url", "http://www.guidebook.example/mobile/travelguide/share.php?id="+bookId);
						params.putString("comment", content);
						// The QQ share sends only a title, the book link and the edited comment;
						// the result arrives through onSuccess or onFail.
						TencentOpenAPI.addShare(mAccessToken, QQ_APP_ID, mOpenId, params, new com.tencent.tauth.http.Callback(){

							@Override
							public void onSuccess(Object obj) {
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										dismissProgress();
										isSending = false;
										mainHandler.sendEmptyMessage(0);
									}
								});
							}

							@Override
							public void onFail(int ret, String msg) {
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										dismissProgress();
										showTip("分享失败");
										isSending = false;
									}
								});
								
							}
							
						});
					};
				}.start();
			}
		}
		
	}
	
	protected void showProgress() {
		showProgresses("提示", "分享中，请耐心等待。");
	}
	
	/**
	 * Each call replaces progressDialog, so dismissProgress only closes the most recently shown
	 * dialog.
	 */
	protected void showProgresses(String title, String message) {
		progressDialog = ProgressDialog.show(this, title, message);
    }
	
	/**
	 * Exceptions from dismiss are swallowed, so a late callback that runs after the window is gone
	 * does not crash.
	 */
	protected void dismissProgress() {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
			}
		}
	}
	
	protected void showTip(String tip) {
		Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Posts a status update to the Weibo statuses/update.json endpoint using the token stored on
	 * the weibo instance, and returns the raw response text.
	 */
	private String update(Weibo weibo, String source, String content,
            String lon, String lat) throws WeiboException {
        WeiboParameters bundle = new WeiboParameters();
        bundle.add("source", source);
        bundle.add("status", content);
        // TextUtils.isEmpty is true for both null and "", so the null coordinates passed from
        // onClick leave out lon and lat, and only source and status are sent.
        if (!TextUtils.isEmpty(lon)) {
            bundle.add("lon", lon);
        }
        if (!TextUtils.isEmpty(lat)) {
            bundle.add("lat", lat);
        }
        String rlt = "";
        String url = Weibo.SERVER + "statuses/update.json";
        rlt = weibo.request(this, url, bundle, "POST", weibo.getAccessToken());
        return rlt;
    }
	
	// 物理键- 后退键
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen directly, and the event is still passed on to the superclass.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**  Umeng **/
	@Override
	public void onResume() {
		super.onResume();
		// Umeng analytics needs a matching onResume and onPause pair on every screen.
		MobclickAgent.onResume(this);
		}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
    }

	
	
}
