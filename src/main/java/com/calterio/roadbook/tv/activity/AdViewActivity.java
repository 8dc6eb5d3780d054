/*
 * Screen that loads an ad's page into a full-window WebView with the ad's title above it; both
 * come from the launching intent.
 */
package com.calterio.roadbook.tv.activity;

import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.calterio.roadbook.tv.R;

/**
 * Shows an ad's page (extra "ad_url") in a WebView under its title (extra "ad_title").
 */
public class AdViewActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title bar has to be turned off before setContentView, since requestFeature throws
		// once content is set.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.adview_page);
		((TextView) findViewById(R.id.adview_title)).setText(getIntent().getStringExtra("ad_title"));
		((WebView) findViewById(R.id.webView)).loadUrl(getIntent().getStringExtra("ad_url"));
	}
}
