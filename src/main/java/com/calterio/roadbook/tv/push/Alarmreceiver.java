/*
 * Starts DaemonService each time the alarm broadcast arrives; the service does the work and the
 * receiver keeps no state.
 */
package com.calterio.roadbook.tv.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarm that BootBroadcast arms ("mfw.push.action") and starts DaemonService, which
 * asks the server for messages, feedback replies and updates.
 */
public class Alarmreceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, DaemonService.class));
	}
}
