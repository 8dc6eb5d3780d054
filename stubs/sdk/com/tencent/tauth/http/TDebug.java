/*
 * Stand-in for the Tencent QQ open API SDK's message helper: shows the text as a toast.
 */
package com.tencent.tauth.http;

import android.content.Context;
import android.widget.Toast;

public class TDebug {

	public static void msg(String text, Context context) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
