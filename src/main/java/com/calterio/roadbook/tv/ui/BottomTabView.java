/*
 * A bottom tab bar inflated from a layout. It wires four category buttons to MainPageActivity with
 * a "page_id" extra, and two other buttons to MyBookActivity and MoreActivity. The static
 * sCurrentPageId, shared by every instance, decides which button is disabled, which marks the
 * current page. The hosting Activity must be passed to setActivity before any click, because
 * onClick uses it to start the next screen and finish itself.
 */
package com.calterio.roadbook.tv.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.calterio.roadbook.tv.R;
import com.calterio.roadbook.tv.activity.MoreActivity;
import com.calterio.roadbook.tv.activity.MainPageActivity;
import com.calterio.roadbook.tv.activity.MyBookActivity;

public class BottomTabView extends LinearLayout implements View.OnClickListener{
	private Context mContext;
	private Activity mActivity;
	private LinearLayout mHomeBt;
	private LinearLayout mMyBookBt;
	private LinearLayout mSearchBt;
	private LinearLayout mMoreBt;
	
	private LinearLayout mNewBt;
	private LinearLayout mInChinaBt;
	private LinearLayout mOutBt;
	private LinearLayout mThemeBt;
	
	/**
	 * Static, so each newly inflated bar reads the page id last written anywhere in the process.
	 * It defaults to 0 (HOME_PAGE_ID), which matches no button below.
	 */
	public static int sCurrentPageId;
	
	public static final int HOME_PAGE_ID = 0;
	public static final int MY_BOOK_PAGE_ID = 1;
	public static final int MORE_PAGE_ID = 2;
	public static final int SEARCH_PAGE_ID = 3;
	public static final int NEW_PAGE_ID = 4;
	public static final int INCHINA_PAGE_ID = 5;
	public static final int OUTCHINA_PAGE_ID = 6;
	public static final int THEME_PAGE_ID = 7;
	
	public BottomTabView(Context context) {
		super(context);
		mContext = context;
		initView();
	}

	public BottomTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initView();
	}

	public void setActivity(Activity a) {
		mActivity = a;
	}
	
	/**
	 * Inflates the layout, attaches it as this view's only child, then sets each button's click
	 * listener and enabled state from sCurrentPageId. With sCurrentPageId == 5, for example, only
	 * the domestic button ends up disabled.
	 */
	private void initView() {
		LinearLayout v = (LinearLayout)((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.bottom_tab_view, null);
		// The inflated root has no parent, so width and height are set here to fill the bar's
		// width.
		v.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		addView(v);
		
		mNewBt = (LinearLayout) v.findViewById(R.id.latest_bt);
		mNewBt.setOnClickListener(this);
		if (sCurrentPageId == NEW_PAGE_ID) {
			mNewBt.setEnabled(false);
		} else {
			mNewBt.setEnabled(true);
		}
		
		mInChinaBt = (LinearLayout) v.findViewById(R.id.domestic_bt);
		mInChinaBt.setOnClickListener(this);
		if (sCurrentPageId == INCHINA_PAGE_ID) {
			mInChinaBt.setEnabled(false);
		} else {
			mInChinaBt.setEnabled(true);
		}
		
		mOutBt = (LinearLayout) v.findViewById(R.id.international_bt);
		mOutBt.setOnClickListener(this);
		if (sCurrentPageId == OUTCHINA_PAGE_ID) {
			mOutBt.setEnabled(false);
		} else {
			mOutBt.setEnabled(true);
		}
		
		mThemeBt = (LinearLayout) v.findViewById(R.id.theme_bt);
		mThemeBt.setOnClickListener(this);
		if (sCurrentPageId == THEME_PAGE_ID) {
			mThemeBt.setEnabled(false);
		} else {
			mThemeBt.setEnabled(true);
		}
		
		mMyBookBt = (LinearLayout) v.findViewById(R.id.mine_bt);
		mMyBookBt.setOnClickListener(this);
		if (sCurrentPageId == MY_BOOK_PAGE_ID) {
			mMyBookBt.setEnabled(false);
		} else {
			mMyBookBt.setEnabled(true);
		}
		
		mMoreBt = (LinearLayout) v.findViewById(R.id.more_bt);
		mMoreBt.setOnClickListener(this);
		if (sCurrentPageId == MORE_PAGE_ID) {
			mMoreBt.setEnabled(false);
		} else {
			mMoreBt.setEnabled(true);
		}
	}
	
	/**
	 * Re-applies the enabled states after sCurrentPageId changes without rebuilding the view. It
	 * covers only the four category buttons, not mine or more.
	 */
	public void setBackground() {
		if (sCurrentPageId == NEW_PAGE_ID) {
			mNewBt.setEnabled(false);
		} else {
			mNewBt.setEnabled(true);
		}
		if (sCurrentPageId == INCHINA_PAGE_ID) {
			mInChinaBt.setEnabled(false);
		} else {
			mInChinaBt.setEnabled(true);
		}
		if (sCurrentPageId == OUTCHINA_PAGE_ID) {
			mOutBt.setEnabled(false);
		} else {
			mOutBt.setEnabled(true);
		}
		if (sCurrentPageId == THEME_PAGE_ID) {
			mThemeBt.setEnabled(false);
		} else {
			mThemeBt.setEnabled(true);
		}
	}

	/**
	 * Each category button restarts MainPageActivity with its page id and finishes the current
	 * activity, so screens replace each other instead of stacking up.
	 */
	@Override
	public void onClick(View v) {
		if (v == mNewBt) {
			Intent intent = new Intent(mContext, MainPageActivity.class);
			intent.putExtra("page_id", NEW_PAGE_ID);
			mActivity.startActivity(intent);
			mActivity.finish();
		} else if (v == mInChinaBt) {
			Intent intent = new Intent(mContext, MainPageActivity.class);
			intent.putExtra("page_id", INCHINA_PAGE_ID);
			mActivity.startActivity(intent);
			mActivity.finish();
		} else if (v == mOutBt) {
			Intent intent = new Intent(mContext, MainPageActivity.class);
			intent.putExtra("page_id", OUTCHINA_PAGE_ID);
			mActivity.startActivity(intent);
			mActivity.finish();
		} else if (v == mThemeBt) {
			Intent intent = new Intent(mContext, MainPageActivity.class);
			intent.putExtra("page_id", THEME_PAGE_ID);
			mActivity.startActivity(intent);
			mActivity.finish();
		}
		
		if (v == mHomeBt) {
			mActivity.startActivity(new Intent(mContext, MainPageActivity.class));
		} else if (v == mMyBookBt) {
			mActivity.startActivity(new Intent(mContext, MyBookActivity.class));
			mActivity.finish();
		} else if (v == mMoreBt) {
			mActivity.startActivity(new Intent(mContext, MoreActivity.class));
			mActivity.finish();
		}
	}

}
