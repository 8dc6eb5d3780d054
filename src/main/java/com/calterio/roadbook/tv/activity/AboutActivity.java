/*
 * About screen for the "more" tab: it marks that tab as current, draws the shared background from
 * MainApplication and shows the version string filled by the startup thread. Resume and pause are
 * reported to MobclickAgent. Back asks for confirmation and then shuts down the whole app instead
 * of returning to the previous screen.
 */
package com.calterio.roadbook.tv.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.calterio.roadbook.tv.MainApplication;
import com.calterio.roadbook.tv.R;
import com.calterio.roadbook.tv.global.RoadBookConfig;
import com.calterio.roadbook.tv.ui.BottomTabView;
import com.umeng.analytics.MobclickAgent;

public class AboutActivity extends BaseActivity implements View.OnClickListener { 
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must run before setContentView, or the window rejects it.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Set before the layout is inflated and the tab view is bound, so the tab view already
        // holds this page's id.
        BottomTabView.sCurrentPageId = BottomTabView.MORE_PAGE_ID;
        setContentView(R.layout.about_page);
        findViewById(R.id.about_page).setBackgroundDrawable(MainApplication.getInstance().decodeSampledBitmapFromFile());
        ((BottomTabView) findViewById(R.id.bottom)).setActivity(this);
        ((TextView) findViewById(R.id.about_version_text)).setText(getString(R.string.versiontext) + RoadBookConfig.VERSION);
    }

    @Override
    public void onClick(View v) {
       
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
    @Override
    public void onBackPressed() {
        // The positive button finishes this screen and then calls exit, which finishes the listed
        // activities and ends the process. The negative button only closes the dialog.
        new AlertDialog.Builder(this).setTitle("退出提示").setMessage("确定退出旅游攻略吗？").setPositiveButton("退出", new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AboutActivity.this.finish();
                MainApplication.getInstance().exit();
            }
        }).setNegativeButton("取消", null).create().show();
    }
    
}
