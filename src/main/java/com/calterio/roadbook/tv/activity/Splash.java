/*
 * Startup screen that checks for external storage and then fills the global RoadBookConfig values
 * on a worker thread. It reads the device id, app version, channel and screen density, sets the
 * database path and reads the restore flag. The splash stays up for at least MIN_STAY_TIME before
 * a message on mHandler opens MainPageActivity and closes the splash. Without mounted storage, a
 * dialog whose button exits the app is shown instead, and no initialization runs.
 */
package com.calterio.roadbook.tv.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Window;

import com.calterio.roadbook.tv.MainApplication;
import com.calterio.roadbook.tv.R;
import com.calterio.roadbook.tv.database.DBAdapter;
import com.calterio.roadbook.tv.global.RoadBookConfig;
import com.calterio.utility.MfwLog;
import com.umeng.analytics.MobclickAgent;

public class Splash extends BaseActivity
{
	private final static int MSG_INIT_COMPLETE = 0;
	private final static int MSG_NO_SDCARD = 1;
	
	/**
	 * Minimum splash time in milliseconds; faster initialization is padded by sleeping.
	 */
	private final static int MIN_STAY_TIME = 1500;

	private boolean mIsRestored;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		// init runs before setContentView, so its dialogs and its thread start while the layout is
		// still being set.
		init();
		setContentView(R.layout.splash);
		
		
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		MobclickAgent.onPause(this);
	}
	
	private void init()
	{
		
		// Reads CHANNEL as it stands before the worker thread below reloads it from the
		// UMENG_CHANNEL metadata.
		if (RoadBookConfig.CHANNEL.equals("HaiXinYV")) {			
			new AlertDialog.Builder(this)
			.setTitle(R.string.hint)
			.setMessage("本应用须sd卡支持，使用过程中请勿插拔sd卡。")
			.setPositiveButton(getString(R.string.confirm), null)
			.create().show();

		}
		// Storage counts as present only when the state is exactly MEDIA_MOUNTED, so a read-only
		// mount also stops the app.
		if (!checkSdcard())
		{
			new AlertDialog.Builder(this)
			.setTitle(R.string.hint)
			.setMessage(R.string.no_sdcard)
			.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Exiting happens only when the user confirms; until then the splash just
					// shows the dialog.
					MainApplication.getInstance().exit(); 
					MfwLog.e("RoadBook", "app exit cus the sdcard was not found");
				}
			})
			.create().show();
		}
		else
		{
			//启动 初始化
			new Thread()
			{
				@Override
				public void run()
				{
					long startTime = System.currentTimeMillis();
					
					try
					{
				        // getDeviceId can throw, for example without the phone-state permission;
				        // the catch falls back to the ANDROID_ID setting.
				        TelephonyManager tManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
				        RoadBookConfig.DEVICE_ID = tManager.getDeviceId();
					}
					catch (Exception e)
					{
						RoadBookConfig.DEVICE_ID = Settings.Secure.getString(getContentResolver(),
							Settings.Secure.ANDROID_ID);
					}
					
					// A device with no telephony id returns null without throwing, so the same
					// ANDROID_ID fallback is applied here.
					if (RoadBookConfig.DEVICE_ID == null)
					{
						RoadBookConfig.DEVICE_ID = Settings.Secure.getString(getContentResolver(),
								Settings.Secure.ANDROID_ID);
						MfwLog.e("Voiceguide", "device = " + RoadBookConfig.DEVICE_ID);
					}
					
					// The database path is set before the DBAdapter below opens, since openDb
					// comes after it in this thread.
					DBAdapter.setDBPath("/sdcard/mfw/roadbook/newdb/", "database");
					
					try
					{
						// On NameNotFoundException, VERSION and CHANNEL keep their earlier values.
						RoadBookConfig.VERSION = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
						RoadBookConfig.CHANNEL = getPackageManager().getApplicationInfo(
								getPackageName(), PackageManager.GET_META_DATA).metaData.getString("UMENG_CHANNEL");
					}
					catch (PackageManager.NameNotFoundException e)
					{
						e.printStackTrace();
					}


					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
				    
					RoadBookConfig.DENSITY = dm.density;
					
					DBAdapter db = new DBAdapter();
					db.openDb(getApplicationContext());
					mIsRestored = db.isRestored();
					db.closeDb();
					
					// Pads startup to MIN_STAY_TIME: if the work took 400 ms, the thread sleeps
					// 1100 ms more.
					long span = System.currentTimeMillis() - startTime;
					if (span < MIN_STAY_TIME)
					{
						try
						{
							sleep(MIN_STAY_TIME - span);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}

					// mHandler was created on the main thread with the activity, so the launch
					// below runs there.
					mHandler.sendEmptyMessage(MSG_INIT_COMPLETE);
				}
			}.start();
		}
	}

	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case MSG_INIT_COMPLETE:
				// A splash closed with back during the delay opens nothing.
				if (isFinishing())
					break;
				// The application context is used for the launch, and finish() removes the splash
				// so back from the main page does not return to it.
				Intent intent = new Intent(getApplicationContext(), MainPageActivity.class);
				startActivity(intent);
				
				finish();
				break;
			case MSG_NO_SDCARD:
				break;
			}
		}
	};

	private boolean checkSdcard()
	{
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

}
