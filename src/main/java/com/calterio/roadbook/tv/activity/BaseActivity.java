/*
 * Base for the app's screens: each one registers itself with the application object when created
 * and unregisters when destroyed.
 */
package com.calterio.roadbook.tv.activity;

import android.app.Activity;
import android.os.Bundle;

import com.calterio.roadbook.tv.MainApplication;

/**
 * Every screen registers with MainApplication while it lives, so exit() can finish them all.
 */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainApplication.getInstance().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		// Removed before super.onDestroy, so the registry drops the screen while it is still
		// alive.
		MainApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}

	public void finishWithoutAnim() {
		finish();
		// Passing 0 for both animations skips the closing transition; it has to follow finish() to
		// apply to it.
		overridePendingTransition(0, 0);
	}
}
