/*
 * Posts a message the user writes to their Renren feed. The Renren session arrives as the
 * Parcelable extra "Renren" and is initialized with this activity in onCreate. When there is no
 * session, the share button does nothing. On share, a progress dialog opens and AsyncRenren
 * publishes a feed with a fixed link, image and caption plus the user's text. The listener posts
 * each outcome to handler, so the progress dialog is closed, the text cleared and a toast shown on
 * the main thread. Success also opens MoreActivity.
 */
package com.calterio.roadbook.tv.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.calterio.roadbook.tv.R;
import com.calterio.roadbook.tv.connect.ConnectManager;
import com.calterio.roadbook.tv.ui.BottomTabView;
import com.renren.api.connect.android.AsyncRenren;
import com.renren.api.connect.android.Renren;
import com.renren.api.connect.android.common.AbstractRequestListener;
import com.renren.api.connect.android.exception.RenrenError;
import com.renren.api.connect.android.feed.FeedPublishRequestParam;
import com.renren.api.connect.android.feed.FeedPublishResponseBean;
import com.umeng.analytics.MobclickAgent;

public class FeedToRenrenActivity extends BaseActivity implements View.OnClickListener
{
	private Button  mBackBt;
	private Button mShareBt;
	private EditText mFeedtorenrenText;
	private ConnectManager mConn;
	protected Renren renren;
	/**
	 * Holds the most recent dialog from showProgress. Each call replaces it.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * Empty; it only serves to post Runnables to the main thread, since it is created during
	 * construction on that thread.
	 */
	Handler handler = new Handler(){
 		
 	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		BottomTabView.sCurrentPageId = BottomTabView.MORE_PAGE_ID;
		setContentView(R.layout.feedtorenren_page);
		BottomTabView mBottomView = (BottomTabView)findViewById(R.id.bottom);
		mBottomView.setActivity(this);
		mBackBt= (Button) findViewById(R.id.feedtorenren_back);
		mBackBt.setOnClickListener(this);
		mShareBt=(Button)findViewById(R.id.feedtorenren_share);
		mShareBt.setOnClickListener(this);
		mFeedtorenrenText = (EditText) findViewById(R.id.feedtorenren_text);
		mConn = ConnectManager.getInstance();
		renren=getIntent().getParcelableExtra("Renren");
		if(renren != null) {
    		renren.init(this);
    	}
	}
	
	@Override
	public void onClick(View v)
	{
		if(v==mBackBt)
		{
			finish();
		}else if(v==mShareBt){
			final String strFeedtorenren = mFeedtorenrenText.getText().toString().trim();
			// With no session, tapping share shows no progress and no message.
			if(renren != null) {
	    		AsyncRenren asyncRenren = new AsyncRenren(renren);
		        showProgress();
		        // name and description are single spaces, not empty strings.
		        String name = " ";
		        String description = " ";
		        String url = "http://www.travel.example/app/intro/gonglue.php";
		        String imageUrl = "http://file.travel.example/images/app/m/app2.gif";
		        String caption = "最热门的旅游攻略目的地";
		        String actionName = "链接--示例旅行出品";
		        String actionLink = "http://www.travel.example/";
		        String message = "我分享了旅游攻略。" + strFeedtorenren;
		        FeedPublishRequestParam param = new FeedPublishRequestParam(name, description, 
		        		url, imageUrl, caption, actionName, actionLink, message);
		        AbstractRequestListener<FeedPublishResponseBean> listener = 
		        	new AbstractRequestListener<FeedPublishResponseBean>() {
					@Override
					public void onComplete(FeedPublishResponseBean bean) {
						// handler.post moves the UI work from the callback onto the main thread.
						handler.post(new Runnable() {
							@Override
							public void run() {
								dismissProgress();
								mFeedtorenrenText.setText("");
								showTip("分享成功");
								// MoreActivity is started on top, and this activity is not
								// finished.
								Intent intent=new Intent(FeedToRenrenActivity.this, MoreActivity.class);
								startActivity(intent);
							}
					    });
					}
					
					@Override
					public void onRenrenError(RenrenError renrenError) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								dismissProgress();
								// The text is also cleared on failure, so the user has to type it
								// again.
								mFeedtorenrenText.setText("");
								showTip("分享失败");
							}
					    });
					}
					
					@Override
					public void onFault(Throwable fault) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								dismissProgress();
								mFeedtorenrenText.setText("");
								showTip("分享失败");
							}
					    });
					}
					
				};
		        asyncRenren.publishFeed(param, listener, true);
	    	}
			
		 }
		    
	}
	
	protected void showProgress() {
        // Default title "Notice" and message "Sharing, please wait patiently".
        showProgress("提示", "分享中，请耐心等待。");
    }
    
    protected void showProgress(String title, String message) {
        progressDialog = ProgressDialog.show(this, title, message);
    }

    /**
     * Exceptions from dismiss, for example when the window is already gone, are ignored.
     */
    protected void dismissProgress() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }
    
    protected void showTip(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Keeps the analytics session in step with this activity's resume and pause.
		MobclickAgent.onResume(this);
	}


	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
}
