/*
 * Page-by-page reader for an unpacked HTML book. onCreate finds the folder from the bookId extra,
 * parses the outline and shows page 0. The arrow buttons, the left and right D-pad keys and a goto
 * broadcast all move through showPage, the only method that changes mCurPage and keeps it in
 * range. The share helper is resumed with the screen so a waiting share can continue.
 */
package com.calterio.roadbook.tv.htmlviewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.calterio.roadbook.tv.R;
import com.calterio.roadbook.tv.activity.BaseActivity;
import com.calterio.roadbook.tv.activity.CatalogActivity;
import com.calterio.roadbook.tv.global.RoadBookConfig;
import com.calterio.roadbook.tv.share.BookShare;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

import org.lanreren.pdfdroid.codec.BookOutline;

/**
 * Reads an unpacked HTML book, BOOK_FILE_PATH/<bookId>/, page by page in the order its index.json
 * gives.
 */
public class HtmlViewerActivity extends BaseActivity implements View.OnClickListener {
	private File mBookDir;
	/**
	 * One entry per page, in reading order; each entry names the file under mBookDir to load.
	 */
	private ArrayList<BookOutline> mOutlines;
	private WebView mWebView;
	/**
	 * Zero-based index of the page on screen; only showPage writes it.
	 */
	private int mCurPage;

	private BookShare mShare;

	private BroadcastReceiver mGotoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing destPageNum gives 0, the first page; showPage drops numbers out of range.
			showPage(intent.getIntExtra("destPageNum", 0));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_htmlview);
		// A missing bookId extra gives 0, so the folder is BOOK_FILE_PATH/0.
		mBookDir = new File(RoadBookConfig.BOOK_FILE_PATH, String.valueOf(getIntent().getIntExtra("bookId", 0)));
		mOutlines = BookOutline.parseHtmlData(new File(mBookDir, "index.json").getPath());
		// Registered before the empty-outline check so the unconditional unregister in onDestroy
		// also holds when the screen finishes at once.
		registerReceiver(mGotoReceiver, new IntentFilter("action.goto.destpage"));
		// A null or empty outline means there is nothing to show; the user gets a toast and the
		// screen closes.
		if (mOutlines == null || mOutlines.isEmpty()) {
			Toast.makeText(this, R.string.file_error, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		((TextView) findViewById(R.id.page_hint_text)).setText(getIntent().getStringExtra("bookName"));
		mWebView = (WebView) findViewById(R.id.webView);
		mShare = new BookShare(this, getIntent().getStringExtra("bookName"), getIntent().getIntExtra("bookId", 0));
		findViewById(R.id.pdf_share_bt).setOnClickListener(this);
		findViewById(R.id.pdf_catalog_bt).setOnClickListener(this);
		findViewById(R.id.pdf_turnpage_lbt).setOnClickListener(this);
		findViewById(R.id.pdf_turnpage_rbt).setOnClickListener(this);
		showPage(0);
	}

	/**
	 * Pages outside the book are ignored.
	 */
	private void showPage(int index) {
		// Example: with 12 pages, index 12 or -1 is ignored, so going right on the last page or
		// left on the first does nothing.
		if (index < 0 || index >= mOutlines.size())
			return;
		mCurPage = index;
		// Loads a file URI built from the book folder and the entry's file name.
		mWebView.loadUrl(Uri.fromFile(new File(mBookDir, mOutlines.get(index).getFile())).toString());
		((TextView) findViewById(R.id.page_hint_num)).setText((index + 1) + "/" + mOutlines.size());
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.pdf_turnpage_lbt) {
			showPage(mCurPage - 1);
		} else if (v.getId() == R.id.pdf_turnpage_rbt) {
			showPage(mCurPage + 1);
		} else if (v.getId() == R.id.pdf_share_bt) {
			mShare.show();
		} else if (v.getId() == R.id.pdf_catalog_bt) {
			// CatalogActivity receives the whole outline list as an extra.
			startActivity(new Intent(this, CatalogActivity.class).putExtra("outlines", mOutlines));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// D-pad left and right turn pages and are consumed; every other key gets the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			showPage(mCurPage - 1);
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			showPage(mCurPage + 1);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Lets BookShare go on with a Weibo share that was waiting for a login.
		mShare.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate, which happens on every path, the early finish
		// included.
		unregisterReceiver(mGotoReceiver);
		super.onDestroy();
	}
}
