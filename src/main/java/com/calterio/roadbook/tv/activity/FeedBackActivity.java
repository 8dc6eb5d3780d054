/*
 * Shows the user's feedback conversation and sends new feedback. On create, a background thread
 * fetches the history through requestFeedback and passes it to mHandler, which puts it ahead of
 * any entries added locally and rebinds the list view. Submitting posts the text on another
 * background thread, saves the send time in preferences on success, and reports progress, success
 * or failure as mHandler messages; these open dialogs that onCreateDialog builds and
 * onPrepareDialog fills in. The sent text is also added to list at once, so it shows before the
 * server answers. list is only written on the main thread, by onClick and by mHandler, which is
 * created there.
 */
package com.calterio.roadbook.tv.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calterio.roadbook.tv.R;
import com.calterio.roadbook.tv.connect.ConnectManager;
import com.calterio.roadbook.tv.connect.response.ResponseDataException;
import com.calterio.roadbook.tv.global.RoadBookConfig;
import com.calterio.roadbook.tv.push.RequestFeedback;
import com.calterio.roadbook.tv.push.RequestPush;
import com.calterio.roadbook.tv.push.ResponsePush;
import com.calterio.roadbook.tv.ui.BottomTabView;
import com.calterio.utility.MfwLog;
import com.umeng.analytics.MobclickAgent;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更多->意见反馈
 */
public class FeedBackActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * MSG_* are the what codes mHandler switches on. DIALOG_* are the ids passed to showDialog,
	 * onCreateDialog and onPrepareDialog. The two sets share numbers but never meet.
	 */
	private static final int MSG_SENDING_FEED_BACK = 0;
	private static final int MSG_FEED_BACK_FAILED = 1;
	private static final int MSG_FEED_BACK_SUCCESS = 2;
	private static final int MSG_FEED_BACK_NEED_CONTENT = 3;
	private static final int MSG_FEED_BACK_DATA = 4;
	private static final int DIALOG_SENDING_FEED_BACK = 0;
	private static final int DIALOG_FEED_BACK_SUCCESS = 1;
	private static final int DIALOG_FEED_BACK_FAILED = 2;
	private static final int DIALOG_FEED_BACK_NEED_CONTENT = 3;
	private Button mSubmitBt;
	private EditText mFeedBackText;
	private ConnectManager mConn;
	
	/**
	 * Entries bound to feedbacklist: server history first, then entries sent here. Null until the
	 * first submit or until the history arrives.
	 */
	private ArrayList<ResponsePush> list;
	/**
	 * Set by requestFeedback from data.ret and copied into every entry that processJsonMessage
	 * builds.
	 */
	private boolean ret;
	/**
	 * Filled by requestFeedback when data.message is not an array, and copied into entries by
	 * processJsonMessage.
	 */
	private String error = "";
	private ListView feedbacklist; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestFeature has to come before setContentView; Android throws if the content is
		// already set.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		BottomTabView.sCurrentPageId = BottomTabView.MORE_PAGE_ID;
		setContentView(R.layout.feedback_page);
		BottomTabView mBottomView = (BottomTabView)findViewById(R.id.bottom);
		mBottomView.setActivity(this);
		mSubmitBt = (Button) findViewById(R.id.feedback_submit);
		mSubmitBt.setOnClickListener(this);
		mFeedBackText = (EditText) findViewById(R.id.feedback_text);
		feedbacklist=(ListView) findViewById(R.id.feedback_list);
		mConn = ConnectManager.getInstance();
		// The history is loaded off the main thread because requestFeedback does network I/O. The
		// result reaches the list and the views only through mHandler. A null result becomes an
		// empty list, so the adapter always gets a list.
		new Thread(){
			@Override
			public void run() {
				ArrayList<ResponsePush> history=requestFeedback();
				if(history==null){
					history=new ArrayList<ResponsePush>();
				}
				new Message();
				mHandler.obtainMessage(MSG_FEED_BACK_DATA, history).sendToTarget();
			}
		}.start();
	}
	
	@Override
	public void onClick(View v)
	{
		// Only the submit button is registered with this listener.
		if(v == mSubmitBt)
		{
			//判断用户是否输入了反馈信息
			final String strFeedback = mFeedBackText.getText().toString().trim();
			// After trim the string is never null, so the length test is the real check: blank or
			// whitespace-only input opens the need-content dialog instead.
			if(strFeedback != null && strFeedback.length() > 0)
			{
				// The progress dialog opens before the thread starts. The thread always ends with
				// SUCCESS or FAILED, and both close it.
				mHandler.sendEmptyMessage(MSG_SENDING_FEED_BACK);
				new Thread(){
					@Override
					public void run() {
						try
						{
							// Any exception thrown by the request counts as a failure, the same as
							// a false getRet.
							if(mConn.sendFeedback(new RequestFeedback(
									RoadBookConfig.DEVICE_ID,
									RoadBookConfig.PRODCUT_NAME,
									RoadBookConfig.VERSION,
									strFeedback)).getRet())
							{
								SharedPreferences pre = getSharedPreferences("app_setting", MODE_PRIVATE);
								pre.getLong("lastTime_feedback",0);
								SharedPreferences.Editor edit = pre.edit();
								// Stored in seconds, not milliseconds.
								edit.putLong("lastTime_feedback",(System.currentTimeMillis()/1000));
								edit.commit();
								mHandler.sendEmptyMessage(MSG_FEED_BACK_SUCCESS);
							}
							else
							{
								mHandler.sendEmptyMessage(MSG_FEED_BACK_FAILED);
							}
						}
						catch (Exception e)
						{
							mHandler.sendEmptyMessage(MSG_FEED_BACK_FAILED);
						}
					}
				}.start();
				//隐藏软键盘
				hideInputMethod(mFeedBackText);
				// The local entry is added whatever the send result is. Its timestamp is in
				// seconds to match the *1000 in getView.
				ResponsePush res=new ResponsePush();
				res.setMsgContent(strFeedback);
				res.setFrom_user(true);
				res.setTimestamp(System.currentTimeMillis()/1000);
				if(list==null){
					list=new ArrayList<ResponsePush>();
				}
				list.add(res);
				// A new adapter is set on each change instead of calling notifyDataSetChanged.
				feedbacklist.setAdapter(new listAdapter(FeedBackActivity.this,list));
			}
			else
			{
				mHandler.sendEmptyMessage(MSG_FEED_BACK_NEED_CONTENT);
			}
		}
	}
	
	private void hideInputMethod(View v)
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    if (imm.isActive()) 
	    {
	        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    }
	}
	
	/**
	 * Called once per id until removeDialog drops the cached dialog. The three result dialogs
	 * share one layout, and onPrepareDialog sets their text each time they are shown. Unknown ids
	 * return null.
	 */
	@Override
	public Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch(id)
		{
			case DIALOG_SENDING_FEED_BACK:
			{
				ProgressDialog pDialog = new ProgressDialog(FeedBackActivity.this);
				// Not cancelable, so only the handler's safeDissmissDialog closes it.
				pDialog.setCancelable(false);
				pDialog.setIndeterminate(true);
				pDialog.setTitle(R.string.hint);
				pDialog.setMessage(getString(R.string.sending_feedback));
				dialog = pDialog;
			}break;
			
			case DIALOG_FEED_BACK_SUCCESS:
			case DIALOG_FEED_BACK_FAILED:
			case DIALOG_FEED_BACK_NEED_CONTENT:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(FeedBackActivity.this);
				builder.setTitle(R.string.hint);
				builder.setPositiveButton(getString(R.string.confirm), null);
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.download_dialog_view, null);
				builder.setView(view);
				dialog = builder.create();
			}break;
		}
		return dialog;
	}
	
	/**
	 * Runs before every showDialog, so a cached alert dialog always gets the message for the id it
	 * is shown with.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch(id)
		{
			case DIALOG_FEED_BACK_SUCCESS:
			{
				// download_dialog_text lives in the download_dialog_view layout that
				// onCreateDialog inflated into the builder.
				TextView text = (TextView)((AlertDialog)dialog).findViewById(R.id.download_dialog_text);
				text.setText(getString(R.string.feedback_success));
			}break;
			
			case DIALOG_FEED_BACK_FAILED:
			{
				TextView text = (TextView)((AlertDialog)dialog).findViewById(R.id.download_dialog_text);
				text.setText(getString(R.string.feedback_failed));
			}break;
			
			case DIALOG_FEED_BACK_NEED_CONTENT:
			{
				TextView text = (TextView)((AlertDialog)dialog).findViewById(R.id.download_dialog_text);
				text.setText(getString(R.string.feedback_need_content));
			}break;
		}
	}
	
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what) {
			case MSG_SENDING_FEED_BACK:
				showDialog(DIALOG_SENDING_FEED_BACK);
				break;
	
			case MSG_FEED_BACK_FAILED:
				safeDissmissDialog(DIALOG_SENDING_FEED_BACK);
				showDialog(DIALOG_FEED_BACK_FAILED);
				break;
				
			case MSG_FEED_BACK_SUCCESS:
				safeDissmissDialog(DIALOG_SENDING_FEED_BACK);
				// The input is cleared only on success. After a failure the text stays so it can
				// be sent again.
				mFeedBackText.setText("");
				showDialog(DIALOG_FEED_BACK_SUCCESS);
				break;
				
			case MSG_FEED_BACK_NEED_CONTENT:
				showDialog(DIALOG_FEED_BACK_NEED_CONTENT);
				break;
			case MSG_FEED_BACK_DATA:
				// Entries the user sent while the history loaded stay after it.
				ArrayList<ResponsePush> history = (ArrayList<ResponsePush>) msg.obj;
				if(list!=null){
					history.addAll(list);
				}
				list = history;
				if(list!=null){
					feedbacklist.setAdapter(new listAdapter(FeedBackActivity.this,list));
					break;
				
				
				}
			}
		}
		
	};
	
	/**
	 * dismissDialog throws when the dialog was never shown, and the empty catch lets the handler
	 * call this without checking. removeDialog drops the cached instance, so the next send builds
	 * a new progress dialog.
	 */
	private void safeDissmissDialog(int id)
	{
		try
		{
			dismissDialog(id);
			removeDialog(id);
		}
		catch (Exception e)
		{
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Starts and ends the analytics session together with the activity's resume and pause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Runs on the loading thread. It sends a push request of type "feedback" with the device model
	 * and app version, then expects {"data":{"ret":..,"message":[...]}}. Entries come back in
	 * reverse array order. Any failure is caught below and the list built so far is returned:
	 * empty if it fails before the loop, partial if an entry fails in the loop. It also sets the
	 * ret and error fields as side effects.
	 */
	public ArrayList<ResponsePush> requestFeedback(){
		//监听服务器返回的消息
		ArrayList<ResponsePush> list=new ArrayList<ResponsePush>();
		PackageInfo pi;
		try {
			pi = getPackageManager().getPackageInfo(getPackageName(), 0);
	    	String appVersionId=""+pi.versionCode;
	    	String appVersion=pi.versionName;
	    	String feedbackjson=mConn.requestfeedback(new RequestPush(RoadBookConfig.DEVICE_ID,
									RoadBookConfig.PRODCUT_NAME,
									appVersion,Build.MODEL,"feedback",0L));
			JSONObject rootJson;
			try{
				rootJson = new JSONObject(feedbackjson);
			}
			catch(JSONException e)
			{
				throw new ResponseDataException("Response root json format error :" + e.getMessage());
			}
			JSONObject data;
			try{
				data = rootJson.getJSONObject("data"); 
				// "2" gives true and "0" gives false. A non-numeric value throws
				// NumberFormatException, which is not a JSONException, so the outer catch handles
				// it and an empty list is returned.
				ret=Integer.parseInt(data.getString("ret"))>=1?true:false;
				MfwLog.e("Main","----------"+ret);
			}
			catch(JSONException e)
			{
				throw new ResponseDataException("Response data json format error :" + e.getMessage());
			}
			
			JSONArray message;
			try{
				// A message field that is not an array is kept as error text, and the method
				// returns an empty list.
				message = data.getJSONArray("message");
			}
			catch(JSONException e1){
				try{
				error=data.getString("message");
				}
				catch(JSONException e3){}
				return list;
			}
			try{
				// Walks backwards: array items 0,1,2 become list entries 2,1,0.
				for(int i=message.length()-1; i>=0; i--){
					list.add(processJsonMessage(message.getJSONObject(i)));
				 }
			}
			catch(JSONException e2){
				throw new ResponseDataException("Message data json format error : " + e2.getMessage());
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
		
	}

	/**
	 * Reads timestamp as a string and parses it as a long in seconds. A missing key throws
	 * JSONException, and a non-numeric value throws NumberFormatException.
	 */
	protected ResponsePush processJsonMessage(JSONObject message) throws JSONException {
		ResponsePush res=new ResponsePush();
		res.setRet(ret);
		res.setError(error);
		res.setFrom_user(message.getBoolean("from_user"));
		res.setMsgContent(message.getString("msg_content"));
		res.setTimestamp(Long.parseLong(message.getString("timestamp")));
		return res;
	}
	
	public class listAdapter extends BaseAdapter{
		LayoutInflater inflater;
		/**
		 * The same ArrayList object the activity holds, not a copy.
		 */
		ArrayList<ResponsePush> list;
		public listAdapter(Context context, ArrayList<ResponsePush> list) {
			this.list=list;
			inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		}

		public int getCount() {
			return list.size();
		}
	
		public Object getItem(int position) {
			return list.get(position);
		}
	
		public long getItemId(int position) {
			return position;
		}
	
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored, so the
			// right-alignment set on a reply row never carries over to a user row.
			convertView=inflater.inflate(R.layout.more_feedbook_list, parent, false);
			LinearLayout layout=(LinearLayout) convertView.findViewById(R.id.feedback_list_item);
			TextView msg=(TextView) convertView.findViewById(R.id.feedback_list_msg);
			TextView from=(TextView) convertView.findViewById(R.id.feedback_list_from);
			ResponsePush res = list.get(position);
			// The label "我" means "me". It marks entries the user sent.
			if(res.getFrom_user()){
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
				// Seconds are multiplied by 1000 to get milliseconds (1500 becomes 1500000). The
				// date is formatted in the device's default time zone.
				Timestamp stamp1 = new Timestamp(res.getTimestamp()*1000);
				String atime = df.format(stamp1);
				from.setText("我  " +atime);

			}else{
				// Replies (from_user false) are aligned right. addRule with -1 is
				// RelativeLayout.TRUE.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
				layout.setLayoutParams(params);
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
				Timestamp stamp1 = new Timestamp(res.getTimestamp()*1000);
				String atime = df.format(stamp1);
				from.setText("示例旅行回复  "+atime);
			}
			msg.setText(res.getMsgContent());
			return convertView;
		}

	}
}
