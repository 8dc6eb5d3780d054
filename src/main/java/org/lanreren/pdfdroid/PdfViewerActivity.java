/*
 * Opens the PDF that the launching intent points at through the native codec and hands it to a
 * DocumentView. The user moves one page at a time with the on-screen arrows or the D-pad keys, or
 * jumps to a page through a broadcast. Every page change goes through showPage, which also
 * refreshes the "current/total" hint. The catalog button turns the document's outline text into
 * BookOutline objects for CatalogActivity, and onDestroy frees the native document.
 */
package org.lanreren.pdfdroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.calterio.roadbook.tv.R;
import com.calterio.roadbook.tv.activity.BaseActivity;
import com.calterio.roadbook.tv.activity.CatalogActivity;
import com.calterio.roadbook.tv.pdfviewer.DocumentView;
import com.calterio.roadbook.tv.pdfviewer.codec.CodecContext;
import com.calterio.roadbook.tv.pdfviewer.codec.CodecDocument;
import com.calterio.roadbook.tv.pdfviewer.utils.PathFromUri;
import com.calterio.roadbook.tv.share.BookShare;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.lanreren.pdfdroid.codec.BookOutline;
import org.lanreren.pdfdroid.codec.LanrenContext;

/**
 * Reads the PDF book named by the intent's data, one page at a time.
 */
public class PdfViewerActivity extends BaseActivity implements View.OnClickListener {
	private CodecDocument mDocument;
	private DocumentView mDocumentView;

	private BookShare mShare;

	/**
	 * An intent without a destPageNum extra goes to page 0, under the same showPage rules as the
	 * buttons.
	 */
	private BroadcastReceiver mGotoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showPage(intent.getIntExtra("destPageNum", 0));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pdfview);
		// Registration comes before the document check, so onDestroy can always unregister, even
		// after the early finish below.
		registerReceiver(mGotoReceiver, new IntentFilter("action.goto.destpage"));
		CodecContext codec = new LanrenContext();
		codec.setContentResolver(getContentResolver());
		// The Uri is resolved to a file path because LanrenContext opens files by path only.
		mDocument = codec.openDocument(PathFromUri.retrieve(getContentResolver(), getIntent().getData()));
		// On failure the activity finishes at once, so the views and the share helper below are
		// never set up.
		if (mDocument == null) {
			Toast.makeText(this, R.string.pdf_error, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		((TextView) findViewById(R.id.page_hint_text)).setText(getIntent().getStringExtra("bookName"));
		mDocumentView = (DocumentView) findViewById(R.id.pdflayout);
		mDocumentView.setDocument(mDocument);
		mShare = new BookShare(this, getIntent().getStringExtra("bookName"), getIntent().getIntExtra("bookId", 0));
		findViewById(R.id.pdf_share_bt).setOnClickListener(this);
		findViewById(R.id.pdf_catalog_bt).setOnClickListener(this);
		findViewById(R.id.pdf_turnpage_lbt).setOnClickListener(this);
		findViewById(R.id.pdf_turnpage_rbt).setOnClickListener(this);
		showPage(0);
	}

	/**
	 * Pages outside the document are ignored.
	 */
	private void showPage(int index) {
		mDocumentView.goToPage(index);
		((TextView) findViewById(R.id.page_hint_num))
				.setText((mDocumentView.getCurPageNum() + 1) + "/" + mDocumentView.getPageCount());
	}

	/**
	 * The document's outline, one "level, page, title" line per entry, as BookOutlines.
	 */
	private ArrayList<BookOutline> getOutlines() {
		ArrayList<BookOutline> outlines = new ArrayList<BookOutline>();
		// Splitting into at most three fields keeps tabs inside a title. A line such as
		// "2\t15\tIntro" becomes level 2, page 15, title "Intro". Lines with fewer fields,
		// including the one empty line an empty outline gives, are skipped.
		for (String line : mDocument.getOutline().split("\n")) {
			String[] fields = line.split("\t", 3);
			if (fields.length == 3)
				outlines.add(new BookOutline(Byte.parseByte(fields[0]), fields[2], Short.parseShort(fields[1])));
		}
		return outlines;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.pdf_turnpage_lbt) {
			showPage(mDocumentView.getCurPageNum() - 1);
		} else if (v.getId() == R.id.pdf_turnpage_rbt) {
			showPage(mDocumentView.getCurPageNum() + 1);
		} else if (v.getId() == R.id.pdf_share_bt) {
			mShare.show();
		} else if (v.getId() == R.id.pdf_catalog_bt) {
			startActivity(new Intent(this, CatalogActivity.class).putExtra("outlines", getOutlines()));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the key, so the default focus handling does not also act on it.
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			showPage(mDocumentView.getCurPageNum() - 1);
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			showPage(mDocumentView.getCurPageNum() + 1);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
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
		// The null check covers a failed open, and LanrenDocument.recycle zeroes its handle, so a
		// repeat call frees nothing.
		unregisterReceiver(mGotoReceiver);
		if (mDocument != null)
			mDocument.recycle();
		super.onDestroy();
	}
}
