/*
 * Stand-in for the Tencent QQ open API SDK's sign-in screen (sign-in service): it grants at once,
 * broadcasting "com.tencent.auth.BROWSER" with a token made from the client id it was given, and
 * closes. No network.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class TAuthView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String token = "qq-" + Math.abs((long) getIntent().getStringExtra("client_id").hashCode());
		Intent result = new Intent("com.tencent.auth.BROWSER");
		result.putExtra("raw", getIntent().getStringExtra("callback") + "#access_token=" + token + "&expires_in=7776000");
		result.putExtra("access_token", token);
		result.putExtra("expires_in", "7776000");
		sendBroadcast(result);
		finish();
	}
}
