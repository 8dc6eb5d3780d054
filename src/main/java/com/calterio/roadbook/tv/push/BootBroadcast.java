/*
 * When the device finishes booting or the app's start action is received, schedules a repeating
 * wakeup alarm that broadcasts "mfw.push.action" to Alarmreceiver.
 */
package com.calterio.roadbook.tv.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.calterio.utility.MfwLog;

public class BootBroadcast extends BroadcastReceiver {


	@Override
	public void onReceive(Context context, Intent mintent) 
	  {
		// Both actions lead to the same scheduling, so sending the start action arms the alarm
		// without a reboot.
		if (Intent.ACTION_BOOT_COMPLETED.equals(mintent.getAction()) || "com.calterio.roadbook.start".equals(mintent.getAction())
				) 
			{ 
				MfwLog.e("Main", "========================"+mintent.getAction());
				 Intent intent = new Intent(context,Alarmreceiver.class);
				 intent.setAction("mfw.push.action"); 
				 // PendingIntents match on component and action, so the cancel below clears any
				 // alarm set by an earlier call before the new one is armed.
				 PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0); 
				 
				 long firstime = SystemClock.elapsedRealtime();
				  AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

			    // 每10分钟发送一次广播
			    am.cancel(sender);
				// The first broadcast fires now. Elapsed time is not moved by wall-clock changes,
				// and WAKEUP wakes the device.
				am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime, 10 * 60 * 1000, sender);
				
			} 
		

		  }
	    
		

	
	

}
