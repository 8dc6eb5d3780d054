/*
 * Background service that, on each start, runs one worker thread to check for an app update and
 * then poll for notification and feedback messages, posting a system notification for each new
 * result. onCreate fills the shared RoadBookConfig device id, version and channel that the
 * requests use, and checkUpdate refreshes the device id and version. The two polls keep last-seen
 * timestamps in the "app_setting" preferences, so a message is shown only once. Every notification
 * uses the same id, so a later one replaces an earlier one.
 */
package com.calterio.roadbook.tv.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.calterio.roadbook.tv.R;
import com.calterio.roadbook.tv.activity.MainPageActivity;
import com.calterio.roadbook.tv.connect.ConnectException;
import com.calterio.roadbook.tv.connect.ConnectManager;
import com.calterio.roadbook.tv.connect.request.Update;
import com.calterio.roadbook.tv.connect.response.CheckUpdate;
import com.calterio.roadbook.tv.connect.response.ResponseDataException;
import com.calterio.roadbook.tv.global.RoadBookConfig;
import com.calterio.utility.MfwLog;

public class DaemonService extends Service {

	
	private boolean mNetStatus;
	
	private int flag = 1;

	

	

	@Override
	public IBinder onBind(Intent intent) {
		// Null means no binding interface, so the service works only through start requests.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		MfwLog.e("=========", "***** DaemonService *****: onCreate");
		
		
		
		try
		{
			TelephonyManager tManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		    // The catch covers the whole block, so a failure here, or in the version and channel
		    // lookups below, sets the device id to ANDROID_ID.
		    RoadBookConfig.DEVICE_ID = tManager.getDeviceId();
		    
		   
		    		
		    
		    // Version and channel are filled only while the channel is empty, so later creates in
		    // the same process skip these lookups. RequestPush sends the channel with every poll.
		    if(TextUtils.isEmpty(RoadBookConfig.CHANNEL)){
		    	RoadBookConfig.VERSION = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		    	RoadBookConfig.CHANNEL = getPackageManager().getApplicationInfo(getPackageName(),
		    		    PackageManager.GET_META_DATA).metaData.getString("UMENG_CHANNEL");
		    }
			
		}
		catch(Exception ex){
			 RoadBookConfig.DEVICE_ID = Settings.Secure
						.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		

	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Network calls, so off the main thread; each runs even when another fails.
		new Thread() {
			public void run() {
				// checkUpdate catches its own checked failures, so only the two polls need guards
				// here. Order matters for display, because a later notification in this run
				// replaces an earlier one.
				checkUpdate();
				try {
					requestPush();
				} catch (Exception e) {
					MfwLog.e("DaemonService", "requestPush", e);
				}
				try {
					requestFeedback();
				} catch (Exception e) {
					MfwLog.e("DaemonService", "requestFeedback", e);
				}
			}
		}.start();
	}
	
	
	
	/**
	 * Polls for "notification" messages newer than the stored timestamp, which defaults to 0, so
	 * any positive timestamp counts as new at first. The timestamp is stored before showing the
	 * message: with 1000 stored, a reply stamped 1005 is stored and shown, while one stamped 1000
	 * is ignored. commit writes synchronously on this worker thread.
	 */
	public void requestPush() throws Exception {
		
		ConnectManager conn = ConnectManager.getInstance();
		try {
			
			PackageInfo info = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			String appVersion = info.versionName;
			SharedPreferences pre = getSharedPreferences("app_setting", MODE_PRIVATE);
			long lastTimeStamp = pre.getLong("lastTime_notification", 0);
			
			ResponsePush responsePush = conn.requestPush(new RequestPush(RoadBookConfig.DEVICE_ID,RoadBookConfig.PRODCUT_NAME,
					appVersion,Build.MODEL,"notification",lastTimeStamp));
			if(responsePush.getRet()&&responsePush.getTimestamp()>lastTimeStamp){
				SharedPreferences.Editor edit = pre.edit();
				edit.putLong("lastTime_notification", responsePush.getTimestamp());
				edit.commit();
				show(responsePush);
			}
			
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}
	
	
	/**
	 * Same flow as requestPush, with the "feedback" type and its own key. The default is the
	 * current time in seconds, so on first use only feedback stamped after this poll counts as
	 * new.
	 */
	public void requestFeedback() throws Exception {
		
		ConnectManager conn = ConnectManager.getInstance();
		try {
			
			PackageInfo info = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			String appVersion = info.versionName;
			SharedPreferences pre = getSharedPreferences("app_setting", MODE_PRIVATE);
			long lastTimeStamp = pre.getLong("lastTime_feedback", System.currentTimeMillis()/1000);
			
			ResponsePush responsePush = conn.requestPush(new RequestPush(RoadBookConfig.DEVICE_ID,RoadBookConfig.PRODCUT_NAME,
					appVersion,Build.MODEL,"feedback",lastTimeStamp));
			if(responsePush.getRet()&&responsePush.getTimestamp()>lastTimeStamp){
				SharedPreferences.Editor edit = pre.edit();
				edit.putLong("lastTime_feedback", responsePush.getTimestamp());
				edit.commit();
				show(responsePush);
			}
			
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}
	/**
	 * The tap opens MainPageActivity with push_action "notification" and the reply as a
	 * Serializable extra. Both show methods use request code 0 for that activity, and
	 * FLAG_UPDATE_CURRENT makes the latest extras replace the pending intent's earlier ones.
	 * Auto-cancel dismisses the notification on tap.
	 */
	private void show(ResponsePush responsePush){
		
	      NotificationManager notifier = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	      Notification notify = new Notification( R.drawable.icon, null, System.currentTimeMillis() );
	      notify.flags |= Notification.FLAG_AUTO_CANCEL;
	      Intent toLaunch = new Intent(this, MainPageActivity.class);
	      toLaunch.putExtra("push_action", "notification");
	      toLaunch.putExtra("data", responsePush);
	      
	      
	      PendingIntent intentBack = PendingIntent.getActivity(this, 0, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);
	      notify = Notification.Builder.recoverBuilder(this, notify).setContentTitle("来自蚂蜂窝的提醒").setContentText(responsePush.getMsgContent()).setContentIntent(intentBack).build();
	     
	      notifier.notify(4098, notify);
	      
	}
	
	
	
	/**
	 * Re-resolves the device id, falling back to ANDROID_ID when getDeviceId throws or returns
	 * null, and re-reads the version name. A ConnectException leaves checkUpdate null, so no
	 * notification is shown.
	 */
	private void checkUpdate() {
		
		try {
			try
			{
				TelephonyManager tManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			    RoadBookConfig.DEVICE_ID = tManager.getDeviceId();
			}
			catch(Exception ex){
				 RoadBookConfig.DEVICE_ID = Settings.Secure
							.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			}
			
			 if(RoadBookConfig.DEVICE_ID == null)
		    {
		        RoadBookConfig.DEVICE_ID = Settings.Secure
						.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		        MfwLog.e("Voiceguide", "device = "+RoadBookConfig.DEVICE_ID);
		    }
			
			try {
				RoadBookConfig.VERSION = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
			}
			
			CheckUpdate checkUpdate = null;
			try {
				checkUpdate = ConnectManager.getInstance().checkUpdate(new Update(RoadBookConfig.DEVICE_ID));
			} catch (ConnectException e) {
				e.printStackTrace();
			}

			// The server version is a float compared with the parsed local version name: 5.2
			// against "5.1" notifies, and 5.1 against "5.1" does not.
			if(checkUpdate != null&&checkUpdate.getRet()&&checkUpdate.getVer()>Float.valueOf(RoadBookConfig.VERSION)){
				show(checkUpdate);
			}
			

		} catch (ResponseDataException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Same notification path as the push variant, with push_action "checkupdate", the new version
	 * in the title and the intro as the text.
	 */
	private void show(CheckUpdate checkUpdate){
		
	      NotificationManager notifier = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	      Notification notify = new Notification( R.drawable.icon, null, System.currentTimeMillis() );
	      notify.flags |= Notification.FLAG_AUTO_CANCEL;
	      Intent toLaunch = new Intent(this, MainPageActivity.class);
	      toLaunch.putExtra("push_action", "checkupdate");
	      toLaunch.putExtra("data", checkUpdate);
	      
	      PendingIntent intentBack = PendingIntent.getActivity(this, 0, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);
	      notify = Notification.Builder.recoverBuilder(this, notify).setContentTitle("旅游攻略有新版"+checkUpdate.getVer()+"上线啦！！").setContentText(checkUpdate.getIntro()).setContentIntent(intentBack).build();
	     
	      notifier.notify(4098, notify);
	}
	

}
