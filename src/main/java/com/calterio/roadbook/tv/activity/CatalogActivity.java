/*
 * Full-screen table of contents for a book. onCreate takes a serialized list of BookOutline from
 * the "outlines" extra and shows each title indented by its level. A tap reads the outline stored
 * on the row view, broadcasts "action.goto.destpage" with a zero-based page number when there is a
 * target, and closes the screen.
 */
package com.calterio.roadbook.tv.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.calterio.roadbook.tv.R;
import com.calterio.utility.MfwLog;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.lanreren.pdfdroid.codec.BookOutline;

public class CatalogActivity extends BaseActivity implements
                                                 android.widget.AdapterView.OnItemClickListener {
    private ListView mCatalogLv;
    /**
     * Replaced in onCreate by the list carried in the intent.
     */
    private ArrayList<BookOutline> mOutlines   = new ArrayList<BookOutline>();
    private Button mBackBt;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features and flags are set before setContentView, as the window requires.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.catalog);
        
        mCatalogLv = (ListView) findViewById(R.id.pdf_catalog_list);
        mCatalogLv.setOnItemClickListener(this);
        // Unchecked cast: the sender must put an ArrayList of BookOutline under "outlines".
        mOutlines = (ArrayList<BookOutline>) getIntent().getSerializableExtra("outlines");
        mCatalogLv.setAdapter(new OutlineListAdapter<BookOutline>(mOutlines));
    }
    
    /**
     * Reads rows straight from the list it is given. getItem returns null, so click handling gets
     * each row's outline from the view tag instead.
     */
    private class OutlineListAdapter<E extends BookOutline> extends BaseAdapter {
        private ArrayList<E> mAdapterList ;
        private LayoutInflater mInflater ;
        public OutlineListAdapter(ArrayList<E> list ) {
            mAdapterList = list;
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public int getCount() {
            Log.d("OutlineListAdapter","getCount()=" + mAdapterList.size());
            return mAdapterList.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when one is passed in. Each level adds three spaces, so a level-2
         * title gets six leading spaces. The outline is stored as the view tag for onItemClick.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            E outline = mAdapterList.get(position);
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.catalog_list_item_view, parent, false);
            }

            TextView tv = (TextView) convertView.findViewById(R.id.catalog_list_item_title);
            byte tmp = outline.getLevel();
            StringBuffer sb = new StringBuffer();
            // The level is a byte; zero or a negative level gives no indentation.
            for (int i = 0; i < tmp; i++) {
                sb.append("   ");
            }
            sb.append(outline.getTitle());
            tv.setText(sb.toString());
            convertView.setTag(outline);
            return convertView;
        }
    }

    /**
     * Reads the whole file with a single read into a buffer one byte longer than the file and
     * decodes it with the platform charset. For an empty file, read returns -1 and building the
     * String throws; the catch logs this and an empty string is returned. Only an error from close
     * propagates.
     */
    private String readOutline() throws Exception{
        Log.d("CatalogActivity", "readOutline()");
        File file = new File("/sdcard/mfw/roadbook/newdb/","outline.txt");
        BufferedInputStream bis = null;
        StringBuffer str = new StringBuffer();
        try{

            bis = new BufferedInputStream(new FileInputStream(file));
            byte[] buffer = new byte[(int)file.length() + 1];
            int current=0;
            current = bis.read(buffer);
            str.append(new String(buffer,0,current));
            
        } catch(Exception e){
            MfwLog.e("CatalogActivity","Read File Failed!!!");
        }finally{
            if(bis != null){
                bis.close();
            }
            
        }
        return str.toString();
    }
    
    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        Log.d("CatalogActivity", "onItemClick()");
        // The tag is the outline set in getView; a row without one is ignored, and the screen
        // stays open.
        BookOutline outline = (BookOutline) arg1.getTag();
        if(outline != null){
            Log.d("CatalogActivity","destPageNum="+outline.getDestPageNum());
            int destPageNum = outline.getDestPageNum();
            // A page number of 0 means no target: the screen closes without a broadcast.
            if(destPageNum != 0){
                Intent intent = new Intent("action.goto.destpage");
                // Converts to zero-based before sending, so page 5 is sent as 4.
                intent.putExtra("destPageNum", destPageNum - 1);
                sendBroadcast(intent);
                Log.d("CatalogActivity","Send broadcast........");
            }
            finish();
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Session tracking for MobclickAgent: onResume here pairs with onPause in onPause.
        MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
}
