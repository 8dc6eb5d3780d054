/*
 * Holds the process-wide application object. onCreate publishes it through a static field read by
 * getInstance, creates the book and tmp folders on external storage, points DBAdapter at its
 * database folder and starts a background thread that fills shared RoadBookConfig values.
 * addActivity and removeActivity keep a list of activities that exit walks, finishing each before
 * ending the process. decodeSampledBitmapFromFile decodes the background image once and wraps that
 * shared bitmap in a new drawable on each call.
 */
package com.calterio.roadbook.tv;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.calterio.roadbook.tv.activity.BaseActivity;
import com.calterio.roadbook.tv.database.DBAdapter;
import com.calterio.roadbook.tv.global.RoadBookConfig;
import com.calterio.roadbook.tv.push.BootBroadcast;
import com.calterio.utility.MfwLog;

import java.io.File;
import java.util.ArrayList;

public class MainApplication extends Application {
    public final static boolean  DEBUG = false;
    private static final int MSG_INIT_COMPLETE  = 0;
    private static final int MSG_NO_SDCARD      = 1;
    private static final int MIN_STAY_TIME      = 1500;//最快显示停留时间
    /**
     * Assigned at the start of onCreate; getInstance depends on it being set.
     */
    public static MainApplication instance  = null;
    public static boolean sFinish = false;
    /**
     * Written by the startup thread from the database's restore flag, so it reads false until that
     * thread gets there.
     */
    private boolean mIsRestored;
    private ArrayList<Activity> mActivities;
    /**
     * Static cache shared by every call; it stays null after an OutOfMemoryError, so the next call
     * tries to decode again.
     */
    private static Bitmap mBg ;

    /**
     * Throws when called before onCreate has assigned instance, so callers must run after
     * application startup.
     */
    public static MainApplication getInstance() {
        if (instance == null) {
            throw new RuntimeException("Application has not initialed!!");
        }
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // mkdirs also creates any missing parent folders; a failed creation is not reported.
        File f =  new File(RoadBookConfig.BOOK_FILE_PATH);
        if (!f.exists()) {
            f.mkdirs();
        }
        File ff = new File("/sdcard/mfw/roadbook/tmp/");
        if (!ff.exists()) {
            ff.mkdirs();  
        }
        DBAdapter.setDBPath("/sdcard/mfw/roadbook/newdb/", "database");
        mActivities = new ArrayList<Activity>();
        // Arms the message alarm at every start, not only at boot.
        sendBroadcast(new Intent("com.calterio.roadbook.start").setClass(this, BootBroadcast.class));
        // This background thread fills DEVICE_ID, VERSION, CHANNEL and the saved uid and reads
        // the restore flag.
        // It then sleeps so the whole run lasts at least MIN_STAY_TIME; if the work took 400 ms,
        // it sleeps 1100 ms.
        new Thread() {
            public void run() {
                long startTime = System.currentTimeMillis();
                try {
                    TelephonyManager tManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                    
                    // getDeviceId can throw, for example without the phone-state permission, and
                    // the catch then falls back to ANDROID_ID.
                    RoadBookConfig.DEVICE_ID  = tManager.getDeviceId();
                } catch (Exception e) {
                    RoadBookConfig.DEVICE_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                }
                // Covers the second failure path, where getDeviceId returns null instead of
                // throwing.
                if (RoadBookConfig.DEVICE_ID  == null) {
                    RoadBookConfig.DEVICE_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                    MfwLog.e("Voiceguide","device = " + RoadBookConfig.DEVICE_ID );
                }
                DBAdapter.setDBPath("/sdcard/mfw/roadbook/newdb/", "database");
                try {
                    RoadBookConfig.VERSION = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    // CHANNEL comes from the UMENG_CHANNEL meta-data entry; on
                    // NameNotFoundException the stack trace is printed and the fields not yet
                    // assigned keep their old values.
                    RoadBookConfig.CHANNEL = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("UMENG_CHANNEL");
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // uid stays null when no login uid has been saved.
                RoadBookConfig.uid = getSharedPreferences("app_setting", MODE_PRIVATE).getString("loginUid", null);
                // Opens the database only long enough to read the restore flag, then closes it.
                DBAdapter adapter = new DBAdapter();
                adapter.openDb(getApplicationContext());
                mIsRestored = adapter.isRestored();
                adapter.closeDb();
                long timeSpan = System.currentTimeMillis() - startTime;
                if(timeSpan < MIN_STAY_TIME) {
                    try {
                        sleep(MIN_STAY_TIME - timeSpan);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }
    
    /**
     * Activities that are BaseActivity close without their exit animation. System.exit(0) then
     * ends the process even if some finish calls are still pending.
     */
    public void exit() {
        for (Activity act : mActivities) {
            if (act instanceof BaseActivity) {
                ((BaseActivity) act).finishWithoutAnim();
            } else {
                act.finish();
            }
        }
        System.exit(0);
    }
    
    /**
     * The contains check keeps an activity from being listed twice when it registers again.
     */
    public void addActivity(Activity act) {
        if (!mActivities.contains(act)) {
            mActivities.add(act);
        }
    }

    public void removeActivity(Activity act) {
        if (mActivities.contains(act)) {
            mActivities.remove(act);
        }
    }
    /**
     * The first pass only measures the image. The second decodes at a quarter of the width and
     * height, so a 1920x1080 image comes back as 480x270, about a sixteenth of the pixels.
     */
    public Drawable decodeSampledBitmapFromFile() {
        if(mBg == null) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getResources(), R.drawable.bg, options);
            options.inSampleSize = 4;
            options.inJustDecodeBounds = false;
            try {
                mBg = BitmapFactory.decodeResource(getResources(), R.drawable.bg, options);
            } catch (OutOfMemoryError e) {
                //oom
            }
        }
        // Each call returns a new drawable around the same cached bitmap, which is null if
        // decoding failed.
        return new BitmapDrawable(mBg);
    }
}
