/*
 * The more tab builds a list of five entries from string resources and opens the matching screen
 * on a tap. The Renren entry first authorizes with Renren and only then opens
 * FeedToRenrenActivity, handing it the authorized client. The analytics agent is told of every
 * resume and pause.
 */
package com.calterio.roadbook.tv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calterio.roadbook.tv.MainApplication;
import com.calterio.roadbook.tv.R;
import com.calterio.roadbook.tv.ui.BottomTabView;
import com.renren.api.connect.android.Renren;
import com.renren.api.connect.android.exception.RenrenAuthError;
import com.renren.api.connect.android.view.RenrenAuthListener;
import com.umeng.analytics.MobclickAgent;

/**
 * The "more" tab: my account, register, feedback, recommending the app on Renren, and about.
 */
public class MoreActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private static final String API_KEY = "YOUR_RENREN_API_KEY";

	private static final String SECRET_KEY = "YOUR_RENREN_SECRET_KEY";

	private static final String APP_ID = "YOUR_RENREN_APP_ID";

	/**
	 * This order is both the list's display order and the lookup onItemClick uses, so a tapped
	 * position maps straight back to its string id. A new entry added here shows up in the list
	 * but also needs its own case in the switch.
	 */
	private static final int[] ENTRIES = { R.string.usermanager, R.string.register, R.string.feedback,
			R.string.feed_renren, R.string.about };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// The shared static current-page id is set before the layout, and with it the
		// BottomTabView, is inflated.
		BottomTabView.sCurrentPageId = BottomTabView.MORE_PAGE_ID;
		setContentView(R.layout.more_page);
		findViewById(R.id.more_page).setBackgroundDrawable(MainApplication.getInstance().decodeSampledBitmapFromFile());
		((BottomTabView) findViewById(R.id.bottom)).setActivity(this);
		ListView list = (ListView) findViewById(R.id.more_list_view);
		// names[i] is the text of ENTRIES[i], so adapter position i and ENTRIES[i] always refer to
		// the same entry.
		String[] names = new String[ENTRIES.length];
		for (int i = 0; i < ENTRIES.length; i++)
			names[i] = getString(ENTRIES[i]);
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.more_list_item, R.id.more_list_item_text, names));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Switching on the resource id rather than the position keeps every case correct if
		// ENTRIES is reordered.
		switch (ENTRIES[position]) {
		case R.string.usermanager:
			// The fromPage extra is 2 here; BookShare opens the same screen with 3.
			startActivity(new Intent(this, UserLoginActivity.class).putExtra("fromPage", 2));
			break;
		case R.string.register:
			startActivity(new Intent(this, RegisterActivity.class));
			break;
		case R.string.feedback:
			startActivity(new Intent(this, FeedBackActivity.class));
			break;
		case R.string.feed_renren:
			// A new client is made on each tap; it is final so the callback can pass it as an
			// extra once authorization completes.
			final Renren renren = new Renren(API_KEY, SECRET_KEY, APP_ID, this);
			renren.authorize(this, new RenrenAuthListener() {
				public void onComplete(Bundle values) {
					startActivity(new Intent(MoreActivity.this, FeedToRenrenActivity.class).putExtra("Renren", renren));
				}

				// Errors and cancellations end the flow silently, and the user stays on this list.
				public void onRenrenAuthError(RenrenAuthError renrenAuthError) {
				}

				public void onCancelLogin() {
				}

				public void onCancelAuth(Bundle values) {
				}
			});
			break;
		case R.string.about:
			startActivity(new Intent(this, AboutActivity.class));
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics session tracking, paired with the call in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
