/*
 * Runs the account screen: email and password login and registration against the app's own backend
 * through ConnectManager, plus sign-in through Weibo, QQ and Renren. onCreate and onNewIntent
 * choose which controls to show from the "fromPage" intent extra and from the "isLogin" flag in
 * the "app_setting" preferences. Network work runs on plain background threads or in SDK
 * callbacks, which report back by sending MSG_ codes or posting Runnables to mainHandler. The
 * handler opens and closes the progress dialog and, on success, returns to the calling page or
 * redraws this one. Login state (isLogin, logintype, loginUname, the per-service uids and
 * remembered credentials) is kept in those shared preferences.
 */
package com.calterio.roadbook.tv.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calterio.roadbook.tv.R;
import com.calterio.roadbook.tv.connect.ConnectException;
import com.calterio.roadbook.tv.connect.ConnectManager;
import com.calterio.roadbook.tv.connect.request.Login;
import com.calterio.roadbook.tv.connect.request.Logout;
import com.calterio.roadbook.tv.connect.request.Register;
import com.calterio.roadbook.tv.connect.response.ResponseDataException;
import com.calterio.roadbook.tv.global.RoadBookConfig;
import com.calterio.roadbook.tv.share.QQUser;
import com.calterio.roadbook.tv.share.RenrenUser;
import com.calterio.roadbook.tv.share.WeiboUser;
import com.calterio.roadbook.tv.share.connectUserInfo;
import com.calterio.roadbook.tv.ui.BottomTabView;
import com.calterio.roadbook.tv.util.helper.NetStatusHelper;
import com.renren.api.connect.android.AsyncRenren;
import com.renren.api.connect.android.Renren;
import com.renren.api.connect.android.common.AbstractRequestListener;
import com.renren.api.connect.android.exception.RenrenAuthError;
import com.renren.api.connect.android.exception.RenrenError;
import com.renren.api.connect.android.users.UserInfo;
import com.renren.api.connect.android.users.UsersGetInfoRequestParam;
import com.renren.api.connect.android.users.UsersGetInfoResponseBean;
import com.renren.api.connect.android.view.RenrenAuthListener;
import com.tencent.tauth.TAuthView;
import com.tencent.tauth.TencentOpenAPI;
import com.tencent.tauth.bean.OpenId;
import com.tencent.tauth.http.Callback;
import com.tencent.tauth.http.TDebug;
import com.umeng.analytics.MobclickAgent;
import com.weibo.net.AccessToken;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboException;
import com.weibo.net.WeiboParameters;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick serves every clickable view; it tells them apart by reference, comparing against the
 * fields filled in onCreate.
 */
public final class UserLoginActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Dialog id passed to showDialog when a QQ access token arrives in AuthReceiver.
	 */
	public final static int PROGRESS =1;

	/**
	 * Codes for msg.what in mainHandler; the six MSG_ values must stay distinct because
	 * handleMessage switches on them.
	 */
	private final static int MSG_OPEN_LOGIN_PROGRESSDIALOG=1;
	
	private final static int MSG_CLOSE_PROGRESSDIALOG=2;
	
	private final static int MSG_OPEN_REG_PROGRESSDIALOG=3;
	
	private final static int MSG_LOGIN_REG_SUCCESS=4;
	
	private final static int MSG_OPEN_LOGOUT_PROGRESSDIALOG=5;
	
	private final static int MSG_LOGOUT_SUCCESS=6;
	
	/**
	 * Matched against the "fromPage" extra; a missing extra reads as 0, which matches no case, so
	 * the layout stays as inflated.
	 */
	private final static int FROMPAGE_MAIN=1;
	
	private final static int FROMPAGE_MORE=2;
	
	private final static int FROMPAGE_PDF=3;
	
	private final static int FROMPAGE_SEARCH=4;
	
	/**
	 * Sent as the "returnType" extra to the page opened after a successful login or registration.
	 */
	private final static int LOGIN_REG_SUCCESS=5;
	
	/**
	 * Login kinds, kept in mLoginType to choose the path in login() and stored as the "logintype"
	 * preference; logout() reads that preference back, and only LOGIN_MFW (1) triggers a server
	 * logout.
	 */
	private final static int LOGIN_MFW=1;
	
	private final static int LOGIN_WEIBO=2;
	
	/**
	 * Weibo authorization requested from the PDF page: login() then finishes the activity instead
	 * of marking the user as logged in.
	 */
	private final static int LOGIN_WEIBO_FORSHARE =5;
	private final static int LOGIN_QQ =3;	
	private final static int LOGIN_RENREN =4;
	
	/**
	 * The "app_setting" preferences, opened in onCreate; every click handler and callback reads
	 * and writes through this field.
	 */
	private SharedPreferences pre;

	private ProgressDialog progressDialog;

	private Button login2Button; 
	private Button newuserButton; 
	private EditText emailTxt; 
	private EditText passwordTxt; 
	private CheckBox rememberCheckBox; 
	private Button logoutButton; 

	private LinearLayout mWeiBoLogin; 
	private LinearLayout mQqLogin; 
	private LinearLayout mRenrenLogin; 
	/**
	 * Receiver created on each QQ tap; unregisterIntentReceivers removes the one held here.
	 */
	private AuthReceiver receiver;
	/**
	 * Token and open id from the QQ flow, written by AuthReceiver and read inside its nested
	 * callbacks.
	 */
	public String mAccessToken;
	public String mOpenId; 
	private TextView mInfo; 
	/**
	 * The latest intent; mainHandler reads "fromPage" from it to decide where to go after success.
	 */
	private Intent mIntent;
	/**
	 * Starts at 0, which login() treats like LOGIN_MFW because only the two Weibo codes pick the
	 * Weibo path.
	 */
	private int mLoginType;
	/**
	 * Set in onCreate and again in mainHandler; onClick reads it for the Weibo button, while
	 * onNewIntent uses its own local copy.
	 */
	private int fromPage;
	
	private TableLayout mTableLayout;
	
	

	private static final String API_KEY = "YOUR_RENREN_API_KEY";

	private static final String SECRET_KEY = "YOUR_RENREN_SECRET_KEY";

	private static final String APP_ID = "YOUR_RENREN_APP_ID";

	private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
	
	private Renren renren;
		
	private static final String CONSUMER_KEY="YOUR_WEIBO_CONSUMER_KEY";
	
	private static final String CONSUMER_SECRET="YOUR_WEIBO_CONSUMER_SECRET";

    /**
     * Passed to TAuthView as the "callback" extra.
     */
    private static final String CALLBACK = "tencentauth://auth.qq.com";

    /**
     * Comma-separated QQ permissions, sent as the "scope" extra in auth().
     */
    private String scope = "get_user_info,get_user_profile,add_share,add_topic,list_album,upload_pic,add_album";    

    /**
     * Builds the screen: inflates the layout, makes this activity the listener for every button,
     * fills the form from saved preferences, then sets visibility by calling page. requestFeature
     * must run before setContentView, or Android throws.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置无标题
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Marks the More tab as current before the bottom tab view is attached to this activity.
		BottomTabView.sCurrentPageId=BottomTabView.MORE_PAGE_ID;
		// 设置显示主布局
		setContentView(R.layout.view_userlogin);
		// 首页底部
		BottomTabView bottomTabView = (BottomTabView) findViewById(R.id.bottom);
		bottomTabView.setActivity(this);
		//获取SharePreference
		pre=getSharedPreferences("app_setting", MODE_PRIVATE);
		mInfo=(TextView) findViewById(R.id.reg_mfw);
		
		// 登录按钮
		login2Button = (Button) this.findViewById(R.id.userlogin_login2);
		login2Button.setOnClickListener(this);
		// 注册按钮
		newuserButton = (Button) this.findViewById(R.id.userlogin_register);
		newuserButton.setOnClickListener(this);
		
		logoutButton = (Button) this.findViewById(R.id.logout_button);
		logoutButton.setOnClickListener(this);

		// 微博登录
		mWeiBoLogin=(LinearLayout) this.findViewById(R.id.userlogin_weibo);
		mWeiBoLogin.setOnClickListener(this);
		
		// QQ登录
		mQqLogin=(LinearLayout) this.findViewById(R.id.userlogin_qq);
		mQqLogin.setOnClickListener(this);
		
		// RENREN登录
		mRenrenLogin=(LinearLayout) this.findViewById(R.id.userlogin_renren);
		mRenrenLogin.setOnClickListener(this);

		// 用户名 edittext
		emailTxt = (EditText) this.findViewById(R.id.login_email);

		// 密码 edittext
		passwordTxt = (EditText) this.findViewById(R.id.login_password);

		// 记住密码 checkbox
		rememberCheckBox = (CheckBox) this.findViewById(R.id.login_checkbox);

		mTableLayout=(TableLayout) this.findViewById(R.id.userlogin);
		
		// Restores remembered credentials; they are empty and unchecked until a login with the box
		// ticked has saved them.
		emailTxt.setText(pre.getString("email", ""));
		passwordTxt.setText(pre.getString("password", ""));
		rememberCheckBox.setChecked(pre.getBoolean("isRemember", false));
		
		mIntent=getIntent();
		fromPage=mIntent.getIntExtra("fromPage", 0);
		// MAIN and SEARCH show the full form with the info text; MORE shows either a welcome line
		// with the logout button or the bare form; PDF hides registration, relabels the login
		// button for Weibo authorization and sets mLoginType so that login() takes the Weibo path.
		switch(fromPage){
		case FROMPAGE_MAIN:
			mInfo.setVisibility(View.VISIBLE);
			mInfo.setTextSize(18);
			mTableLayout.setVisibility(View.VISIBLE);
			login2Button.setVisibility(View.VISIBLE);
			newuserButton.setVisibility(View.VISIBLE);
			mWeiBoLogin.setVisibility(View.VISIBLE);
			mQqLogin.setVisibility(View.VISIBLE);
			mRenrenLogin.setVisibility(View.VISIBLE);
			logoutButton.setVisibility(View.GONE);
			break;
		case FROMPAGE_MORE:
			if(pre.getBoolean("isLogin", false)){
				// A stored loginUname of "Li" shows the welcome prefix followed by "Li".
				mInfo.setText("欢迎您，"+pre.getString("loginUname", ""));
				mInfo.setVisibility(View.VISIBLE);
				logoutButton.setVisibility(View.VISIBLE);
				mTableLayout.setVisibility(View.GONE);
				login2Button.setVisibility(View.GONE);
				newuserButton.setVisibility(View.GONE);
				mWeiBoLogin.setVisibility(View.GONE);
				mQqLogin.setVisibility(View.GONE);
				mRenrenLogin.setVisibility(View.GONE);
			}else{
				
				mInfo.setVisibility(View.GONE);
				logoutButton.setVisibility(View.GONE);
				mTableLayout.setVisibility(View.VISIBLE);
				login2Button.setVisibility(View.VISIBLE);
				newuserButton.setVisibility(View.VISIBLE);
				mWeiBoLogin.setVisibility(View.VISIBLE);
				mQqLogin.setVisibility(View.VISIBLE);
				mRenrenLogin.setVisibility(View.VISIBLE);
			}
			break;
		case FROMPAGE_PDF:	
			mTableLayout.setVisibility(View.VISIBLE);
			login2Button.setVisibility(View.VISIBLE);
			mWeiBoLogin.setVisibility(View.VISIBLE);
			mQqLogin.setVisibility(View.VISIBLE);
			mRenrenLogin.setVisibility(View.VISIBLE);
			logoutButton.setVisibility(View.GONE);
			mLoginType=LOGIN_WEIBO_FORSHARE;
			newuserButton.setVisibility(View.GONE);
			login2Button.setText(R.string.weiboAuth);
			break;
		case FROMPAGE_SEARCH:
			mInfo.setVisibility(View.VISIBLE);
			mInfo.setTextSize(18);
			mTableLayout.setVisibility(View.VISIBLE);
			login2Button.setVisibility(View.VISIBLE);
			newuserButton.setVisibility(View.VISIBLE);
			mWeiBoLogin.setVisibility(View.VISIBLE);
			mQqLogin.setVisibility(View.VISIBLE);
			mRenrenLogin.setVisibility(View.VISIBLE);
			logoutButton.setVisibility(View.GONE);
			break;
		}
	}
		
	/**
	 * Recomputes the layout for a new intent; mainHandler also calls it after login or logout from
	 * the More page. It resets mLoginType and the button label first, because a Weibo or PDF visit
	 * may have changed both. It has no FROMPAGE_SEARCH case, so a search intent leaves the current
	 * layout as it is.
	 */
	protected void onNewIntent(Intent intent) {
		mLoginType=LOGIN_MFW;
		mIntent=intent;
		// This local hides the fromPage field, so the field keeps its earlier value.
		int fromPage=mIntent.getIntExtra("fromPage", 0);
		switch(fromPage){
		case FROMPAGE_MAIN:
			mInfo.setVisibility(View.VISIBLE);
			mInfo.setText(R.string.reg_mfw);
			mInfo.setTextSize(18);
			mTableLayout.setVisibility(View.VISIBLE);
			login2Button.setVisibility(View.VISIBLE);
			login2Button.setText(R.string.login);
			newuserButton.setVisibility(View.VISIBLE);
			mWeiBoLogin.setVisibility(View.VISIBLE);
			mQqLogin.setVisibility(View.VISIBLE);
			mRenrenLogin.setVisibility(View.VISIBLE);
			logoutButton.setVisibility(View.GONE);
			break;
		case FROMPAGE_MORE:
			if(pre.getBoolean("isLogin", false)){
				// The welcome text is drawn at size 25 here and at 18 in the other branches.
				mInfo.setTextSize(25);
				mInfo.setText("欢迎您，"+pre.getString("loginUname", ""));
				mInfo.setVisibility(View.VISIBLE);
				logoutButton.setVisibility(View.VISIBLE);
				mTableLayout.setVisibility(View.GONE);
				login2Button.setVisibility(View.GONE);
				login2Button.setText(R.string.login);
				newuserButton.setVisibility(View.GONE);
				mWeiBoLogin.setVisibility(View.GONE);
				mQqLogin.setVisibility(View.GONE);
				mRenrenLogin.setVisibility(View.GONE);
			}else{
				
				mInfo.setVisibility(View.GONE);
				logoutButton.setVisibility(View.GONE);
				mTableLayout.setVisibility(View.VISIBLE);
				login2Button.setVisibility(View.VISIBLE);
				login2Button.setText(R.string.login);
				newuserButton.setVisibility(View.VISIBLE);
				mWeiBoLogin.setVisibility(View.VISIBLE);
				mQqLogin.setVisibility(View.VISIBLE);
				mRenrenLogin.setVisibility(View.VISIBLE);
			}
			break;
		case FROMPAGE_PDF:	
			mTableLayout.setVisibility(View.VISIBLE);
			login2Button.setVisibility(View.VISIBLE);
			mWeiBoLogin.setVisibility(View.VISIBLE);
			mQqLogin.setVisibility(View.VISIBLE);
			mRenrenLogin.setVisibility(View.VISIBLE);
			logoutButton.setVisibility(View.GONE);
			mLoginType=LOGIN_WEIBO_FORSHARE;
			newuserButton.setVisibility(View.GONE);
			login2Button.setText(R.string.weiboAuth);
			break;
		
		}
		
	}

	/**
	 * Email login, registration and logout each go to their own method. QQ opens the Tencent auth
	 * view and listens for its result broadcast. Weibo only switches the form into Weibo mode.
	 * Renren authorizes through its SDK and then fetches the profile.
	 */
	public void onClick(View v) {
		if (v == login2Button) {
			login();
		} else if (v == newuserButton) {
			register();
		} else if (v==logoutButton){
			logout();
		}else if(v==mQqLogin){
				// Starts the QQ authorization page; its result arrives later as a broadcast, which
				// is why the receiver is registered right after.
				auth(QQ_APP_ID, "_self");
				registerIntentReceivers();
		}else{
			// The Weibo tap logs nobody in; it hides registration and relabels the login button,
			// so the next press of that button runs login() with the same email and password
			// fields on the Weibo path.
			if(v==mWeiBoLogin){
				if(fromPage==FROMPAGE_PDF){
					mLoginType=LOGIN_WEIBO_FORSHARE;
				}else{
					mLoginType=LOGIN_WEIBO;
				}	
				mLoginType=LOGIN_WEIBO;
				newuserButton.setVisibility(View.GONE);
				login2Button.setText(R.string.weibologin);
			}
			if(v==mRenrenLogin){
				// 首先判断是否有网络连接
				if (!NetStatusHelper.checkNetwork(this)) {
					new AlertDialog.Builder(this)
					.setTitle(R.string.hint)
					.setMessage(R.string.noNetwork)
					.setNegativeButton(R.string.confirm, null).create().show();
				} else {
					// A new Renren client is built on every tap; the listener below reads it
					// through the field.
					renren = new Renren(API_KEY, SECRET_KEY, APP_ID, this);
					RenrenAuthListener listener = new RenrenAuthListener() {
						// 授权成功后, 会回调该方法
						public void onComplete(Bundle values) {
							// After authorization, asks for the profile of the current uid alone,
							// as a one-element id array, without blocking.
							AsyncRenren asyncRenren = new AsyncRenren(renren);
							UsersGetInfoRequestParam param = new UsersGetInfoRequestParam(
									new String[]{String.valueOf(renren.getCurrentUid())});
							AbstractRequestListener<UsersGetInfoResponseBean> listener = new AbstractRequestListener<UsersGetInfoResponseBean>() {
								
								@Override
								public void onRenrenError(RenrenError renrenError) {
									
								}
								
								@Override
								public void onFault(Throwable fault) {
									
								}

								@Override
								public void onComplete(final UsersGetInfoResponseBean bean) {
									Log.d("Mian", "_+_++__+_+_+_+_+_+_+_" + bean.toString());
									// The profile callback hands its work to the main thread
									// through mainHandler before it touches preferences and sends
									// messages.
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											// Only the first user record is used; a null bean, an
											// empty list or a null name leaves the preferences
											// unchanged and sends no success message.
											if(bean!=null){
												if(bean.getUsersInfo().size()>0){
													UserInfo info=bean.getUsersInfo().get(0);
													String name=info.getName();
													if(name!=null){
														//SharedPreferences
														SharedPreferences.Editor edit=pre.edit();
														edit.putBoolean("isLogin", true);
														// 4 is the value of LOGIN_RENREN, so a later logout
														// only clears local state.
														edit.putInt("logintype", 4);
														edit.putString("loginUname", name);
														edit.commit();
														ConnectManager service=ConnectManager.getInstance();
														try {
															// Registers the Renren account with the backend and
															// stores the returned uid as "RenrenUid"; if that
															// throws, only a stack trace is printed and success
															// is still reported, because the local login has
															// already been committed.
															connectUserInfo ret = service.sendRenrenboUser(new RenrenUser(RoadBookConfig.DEVICE_ID,
																	renren.getCurrentUid()+"",renren.getAccessToken(), info.getMainurl(), info.getName(), info.getSex()+""));
															Log.d("Main", "========="+info.getMainurl());
															//SharedPreferences
															SharedPreferences.Editor editor=pre.edit();
															editor.putString("RenrenUid", ret.getUid());
															editor.commit();
														} catch (ConnectException e) {
															e.printStackTrace();
														} catch (ResponseDataException e) {
															e.printStackTrace();
														}
														
														mainHandler.sendEmptyMessage(MSG_LOGIN_REG_SUCCESS);
													}
												}
											}
										}
									});
								}
							};
							asyncRenren.getUsersInfo(param, listener);
						}

						// 授权失败后, 会回调该方法
						public void onRenrenAuthError(RenrenAuthError renrenAuthError){
							// The toast is posted because the auth error callback is not
							// guaranteed to run on the UI thread.
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(UserLoginActivity.this, getString(R.string.auth_failed), Toast.LENGTH_SHORT).show();									
								}
							});
						}

						// 当用户登陆失败并按返回键取消授权, 会回调该方法.
						public void onCancelLogin() {
						}

						// 当用户送权失败并按返回键取消授权, 会回调该方法.
						public void onCancelAuth(Bundle values) {
						}
					};
					// 授权
					renren.authorize(this, listener);
				}
			}
		}
	}

	/**
	 * 登录MFW后台
	 */
	private void login() {
		// Reads and trims the form; an empty email or password, or no network, ends with a hint
		// dialog and starts no thread.
		final String email = this.emailTxt.getText().toString().trim();
		final String pw = this.passwordTxt.getText().toString().trim();
		final boolean isRemember=this.rememberCheckBox.isChecked();

		if (email.length() == 0 || pw.length() == 0) {
			this.showMessageBox(this.getString(R.string.hint),
					this.getString(R.string.err_pleaseinputcompleteinfo));
		} else if (!checkNetworkStatus()) {
			this.showMessageBox(this.getString(R.string.hint),
					this.getString(R.string.noNetwork));
		} else {
			
			// Weibo path: fetch an xAuth token with the typed credentials, load the profile JSON,
			// register the user with the backend, save the credentials, then either mark the login
			// or finish the screen.
			if(mLoginType==LOGIN_WEIBO||mLoginType==LOGIN_WEIBO_FORSHARE){
				new Thread() {
					public void run() {
						// Sent from the worker thread so that the dialog is created on the main
						// thread.
						mainHandler.sendEmptyMessage(MSG_OPEN_LOGIN_PROGRESSDIALOG);
						Weibo weibo=Weibo.getInstance();
						weibo.setupConsumerConfig(CONSUMER_KEY, CONSUMER_SECRET);
						try {
							AccessToken at=weibo.getXauthAccessToken(UserLoginActivity.this, Weibo.APP_KEY, Weibo.APP_SECRET
									, email, pw, pre);
							String aaString=getUserInfo(weibo);
							JSONObject aa=new JSONObject(aaString);
							Log.d("Main","-----------------"+aaString);
							String uname=aa.getString("screen_name");
							String location=aa.getString("location");
							// The location is split on spaces: the first word becomes the province
							// and the last word the city, so "P C" gives P and C, and a single
							// word fills both.
							String[] loc=location.split(" ");
							String gender=aa.getString("gender");
							String province=loc[0];
							String logo = aa.getString("profile_image_url");
							String city=loc[loc.length-1];
							ConnectManager service=ConnectManager.getInstance();
							try {
								// A backend failure closes the dialog but does not stop the flow;
								// the credentials are still saved and the login state is still set
								// below.
								connectUserInfo ret=service.sendWeiboUser(new WeiboUser(RoadBookConfig.DEVICE_ID, weibo.getAccessToken().getmUid()
										, at.getToken(),at.getSecret(), logo, uname, gender, province, city));	
								Log.d("Main","======================="+ret);
								//SharedPreferences
								SharedPreferences.Editor editor=pre.edit();
								editor.putString("WeiboUid", ret.getUid());
								editor.commit();
							} catch (ConnectException e) {
								e.printStackTrace();
								mainHandler.sendEmptyMessage(MSG_CLOSE_PROGRESSDIALOG);
							} catch (ResponseDataException e) {
								e.printStackTrace();
								mainHandler.sendEmptyMessage(MSG_CLOSE_PROGRESSDIALOG);
							}
							// Sent whether or not the backend call succeeded; when it failed, the
							// dialog was already closed above.
							mainHandler.sendEmptyMessage(MSG_CLOSE_PROGRESSDIALOG);
							
						 
							SharedPreferences.Editor edit;
							// Ticked saves the trimmed email and password; unticked overwrites
							// them with empty strings so that onCreate shows an empty form.
							if(isRemember==true){
								edit = pre.edit();
								edit.putBoolean("isRemember", isRemember);
								edit.putString("email", email);
								edit.putString("password", pw);
								edit.commit();
							}else{
								edit = pre.edit();
								edit.putBoolean("isRemember", isRemember);
								edit.putString("email", "");
								edit.putString("password", "");
								edit.commit();
							}	
							// Only a plain Weibo login sets isLogin; the PDF authorization variant
							// just closes the screen on the main thread.
							if(mLoginType==LOGIN_WEIBO){
								edit = pre.edit();
								edit.putBoolean("isLogin", true);
								edit.putInt("logintype", LOGIN_WEIBO);
								edit.putString("loginUname", uname);
								edit.commit();	
								mainHandler.sendEmptyMessage(MSG_LOGIN_REG_SUCCESS);
							}else if(mLoginType==LOGIN_WEIBO_FORSHARE){
								mainHandler.post(new Runnable() {
									public void run() {
										finish();
									}
								});
							}
						} catch (JSONException e) {
							e.printStackTrace();
							mainHandler.sendEmptyMessage(MSG_CLOSE_PROGRESSDIALOG);
						} catch (MalformedURLException e) {
							e.printStackTrace();
							mainHandler.sendEmptyMessage(MSG_CLOSE_PROGRESSDIALOG);
						} catch (IOException e) {
							e.printStackTrace();
							mainHandler.sendEmptyMessage(MSG_CLOSE_PROGRESSDIALOG);
						} catch (WeiboException e) {
							e.printStackTrace();
							mainHandler.sendEmptyMessage(MSG_CLOSE_PROGRESSDIALOG);
							mainHandler.post(new Runnable() {
								public void run() {
									showMessageBox(
											getString(R.string.warning),
											getString(R.string.exception));
								}
							});
						}

					}
				}.start();
			}else{
				// Backend path: getRet() decides success, and in that case the uid and name are
				// copied into RoadBookConfig statics before being saved.
				new Thread() {
					public void run() {
						ConnectManager connMgr = ConnectManager.getInstance();
						mainHandler.sendEmptyMessage(MSG_OPEN_LOGIN_PROGRESSDIALOG);

						try {
							final com.calterio.roadbook.tv.connect.response.UserInfo userInfo = connMgr.login(new Login(
									RoadBookConfig.DEVICE_ID, email, pw));

							if (userInfo.getRet()) {
								RoadBookConfig.uid=userInfo.getUid();
								Log.d("Main","--------------"+userInfo.getUid());
								RoadBookConfig.uname=userInfo.getUname();				
								
								SharedPreferences.Editor edit;
								if(isRemember==true){
									edit = pre.edit();
									edit.putBoolean("isRemember", isRemember);
									edit.putString("email", email);
									edit.putString("password", pw);
									edit.commit();
								}else{
									edit = pre.edit();
									edit.putBoolean("isRemember", isRemember);
									edit.putString("email", "");
									edit.putString("password", "");
									edit.commit();
								}						
								// 1 is LOGIN_MFW, which later makes logout() call the server.
								edit = pre.edit();
								edit.putBoolean("isLogin", true);
								edit.putInt("logintype", 1);
								edit.putString("loginUid", RoadBookConfig.uid);
								edit.putString("loginUname", RoadBookConfig.uname);
								edit.commit();							

								// Both messages are queued in order, so the dialog is dismissed
								// before the success step starts another activity or redraws this
								// one.
								mainHandler.sendEmptyMessage(MSG_CLOSE_PROGRESSDIALOG);
								mainHandler.sendEmptyMessage(MSG_LOGIN_REG_SUCCESS);
							} else {
								// On a refused login the dialog shows the error text returned by
								// the server.
								mainHandler.sendEmptyMessage(MSG_CLOSE_PROGRESSDIALOG);
								mainHandler.post(new Runnable() {
									public void run() {
										showMessageBox(
												getString(R.string.warning),
												userInfo.getError());
									}
								});
							}
						} catch (final Exception e) {
							mainHandler.sendEmptyMessage(MSG_CLOSE_PROGRESSDIALOG);
							mainHandler.post(new Runnable() {
								public void run() {
									showMessageBox(
											getString(R.string.warning),
											getString(R.string.exception));
								}
							});
						}			
					}
				}.start();
			}
		}
	}

	/**
	 * 登出MFW后台
	 */
	private void logout() {
		 // Reads the stored login kind: backend logins log out on the server using
		 // RoadBookConfig.uid, and every other kind is cleared locally.
		 mLoginType = pre.getInt("logintype", 0);
		if(mLoginType==LOGIN_MFW){
			if (!checkNetworkStatus()) {
				this.showMessageBox(this.getString(R.string.hint),
						this.getString(R.string.noNetwork));
			} else {
				// The dialog opens on the UI thread before the worker starts.
				mainHandler.sendEmptyMessage(MSG_OPEN_LOGOUT_PROGRESSDIALOG);
				new Thread() {
					public void run() {
						ConnectManager connMgr = ConnectManager.getInstance();

						try {
							boolean isLogout = connMgr.logout(new Logout(
									RoadBookConfig.DEVICE_ID, RoadBookConfig.uid));

							if (isLogout) {
								// Reopens the same "app_setting" file that pre points to.
								SharedPreferences pre=getSharedPreferences("app_setting", MODE_PRIVATE);
								SharedPreferences.Editor edit =  pre.edit();
								edit.putBoolean("isLogin", false);
								// In Android's SharedPreferences, putString with null removes the
								// key.
								edit.putString("loginUid", null);
								edit.putString("loginUname", null);
								edit.commit();							
								mainHandler.sendEmptyMessage(MSG_CLOSE_PROGRESSDIALOG);
								mainHandler.sendEmptyMessage(MSG_LOGOUT_SUCCESS);
							} else {
								mainHandler.sendEmptyMessage(MSG_CLOSE_PROGRESSDIALOG);
								mainHandler.post(new Runnable() {
									public void run() {
										showMessageBox(
												getString(R.string.warning),
												getString(R.string.logoutfailed));
									}
								});
							}
						} catch (final Exception e) {
							mainHandler.sendEmptyMessage(MSG_CLOSE_PROGRESSDIALOG);
							mainHandler.post(new Runnable() {
								public void run() {
									showMessageBox(
											getString(R.string.warning),
											getString(R.string.exception));
								}
							});
						}
					}
				}.start();
			}
		}else{
			// Local logout for Weibo, QQ and Renren: clears isLogin and sets logintype back to 1.
			// It reuses MSG_LOGIN_REG_SUCCESS, so the handler routes by fromPage, and from the
			// More page that redraws the form.
			SharedPreferences.Editor edit = pre.edit();
			edit.putBoolean("isLogin", false);
			edit.putInt("logintype", 1);
			edit.putString("loginUname", null);
			edit.commit();	
			mainHandler.sendEmptyMessage(MSG_LOGIN_REG_SUCCESS);
		}
		
	}

	/**
	 * 注册
	 */
	private void register() {
		// Uses the same checks as login(), with a warning title and a registration message; the
		// progress dialog opens before the thread starts.
		final String email = this.emailTxt.getText().toString().trim();
		final String pw = this.passwordTxt.getText().toString().trim();

		if (email.length() == 0 || pw.length() == 0) {
			this.showMessageBox(this.getString(R.string.warning),
					this.getString(R.string.err_pleaseinputregesterinfo));
		} else if (!checkNetworkStatus()) {
			this.showMessageBox(this.getString(R.string.hint),
					this.getString(R.string.noNetwork));
		} else {

			mainHandler.sendEmptyMessage(MSG_OPEN_REG_PROGRESSDIALOG);

			new Thread() {
				public void run() {
					try {
						ConnectManager connMgr = ConnectManager.getInstance();
						final com.calterio.roadbook.tv.connect.response.UserInfo info = connMgr.register(new Register(RoadBookConfig.DEVICE_ID, email, pw));

						// A successful registration also logs the user in as LOGIN_MFW; the
						// remembered credentials are not changed.
						if (info.getRet()) {
							mainHandler.sendEmptyMessage(MSG_CLOSE_PROGRESSDIALOG);
							RoadBookConfig.uid=info.getUid();
							RoadBookConfig.uname=info.getUname();
							SharedPreferences.Editor edit = pre.edit();							
							edit.putBoolean("isLogin", true);
							edit.putInt("logintype", LOGIN_MFW);
							edit.putString("loginUid", RoadBookConfig.uid);
							edit.putString("loginUname", RoadBookConfig.uname);
							edit.commit();							
							mainHandler.sendEmptyMessage(MSG_LOGIN_REG_SUCCESS);
						} else {
							// A refused registration shows the server's error text under the
							// registration-failed title.
							mainHandler.sendEmptyMessage(MSG_CLOSE_PROGRESSDIALOG);
							mainHandler.post(new Runnable() {
								public void run() {
									showMessageBox(
											getString(R.string.registfailedtitle),
											info.getError());
								}
							});
						}
					} catch (final Exception e) {
						mainHandler.sendEmptyMessage(MSG_CLOSE_PROGRESSDIALOG);
						mainHandler.post(new Runnable() {
							public void run() {
								showMessageBox(
										getString(R.string.warning),
										getString(R.string.exception));
							}
						});
					}
				}
			}.start();
		}
	}

	/**
	 * 
	 * @return boolean true 可以用，false 不可以用
	 */
	protected boolean checkNetworkStatus() {
		
		// True when NetStatusHelper reports a usable connection.
		return NetStatusHelper.checkNetwork(this);
	}

	/**
	 * 
	 * 
	 * @param title String 标题
	 * @param message String 信息
	 */
	protected void showMessageBox(final String title, final String message) {
		// Modal notice with a single confirm button that only closes it; it must be shown from the
		// main thread, which is why worker threads post to it.
		new AlertDialog.Builder(this).setTitle(title) // 标题
				.setMessage(message)// 信息
				.setNegativeButton(R.string.confirm, null).create().show();
	}

	/**
	 * Not cancelable, so the back key cannot dismiss it while a worker runs; only
	 * MSG_CLOSE_PROGRESSDIALOG closes it.
	 */
	protected ProgressDialog createProgressDialog(final String message) {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(message);
		dialog.setCancelable(false);
		return dialog;
	}

    /**
     * Opens TAuthView with the client id, scope, target and callback as extras; the result comes
     * back as a "com.tencent.auth.BROWSER" broadcast handled by AuthReceiver.
     */
    private void auth(String clientId, String target) {
        Intent intent = new Intent(this, TAuthView.class);
        intent.putExtra("client_id", clientId);
        intent.putExtra("scope", scope);
        intent.putExtra("target", target);
        intent.putExtra("callback", CALLBACK);
        startActivity(intent);
    }
    
    /**
     * Listens for the QQ authorization broadcast; it must be registered before that broadcast
     * arrives.
     */
    private void registerIntentReceivers() {
        receiver = new AuthReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.tencent.auth.BROWSER");
        registerReceiver(receiver, filter);
    }

    /**
     * The null check covers the case where QQ was never tapped.
     */
    private void unregisterIntentReceivers() {
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    /**
     * Handles the QQ authorization result. With a token it looks up the open id, then the user
     * profile, saves the login and reports success, and finally registers the user with the
     * backend. An "error" extra unregisters the receiver and shows a failure notice; both extras
     * are checked separately.
     */
    public class AuthReceiver extends BroadcastReceiver {

        private static final String TAG = "AuthReceiver";

        public void onReceive(Context context, Intent intent) {

            Bundle exts = intent.getExtras();
            String raw = exts.getString("raw");
            String access_token = exts.getString("access_token");
            String expires_in = exts.getString("expires_in");
            String error_ret = exts.getString("error");
            String error_des = exts.getString("error_description");

            // Logs the raw reply and expiry for debugging; they are not used otherwise.
            Log.i(TAG, String.format("raw: %s, expires_in:%s", raw, expires_in));
            if (access_token != null) {
                mAccessToken = access_token;
                ((Activity)context).showDialog(PROGRESS);
                TencentOpenAPI.openid(access_token, new Callback() {
                    @Override
                    public void onSuccess(final Object obj) {
                        // 此方法不在主线程回调，因此需要用如下方法把控制权转交给主线程
                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The open id is stored in the field so the nested profile
                                // callback can pass it to the backend.
                                mOpenId = ((OpenId) obj).getOpenId();
                                TencentOpenAPI.userInfo(mAccessToken, QQ_APP_ID, mOpenId, new Callback() {
                                    @Override
                                    public void onSuccess(final Object obj) {
                                        ((Activity)context).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                        		Log.d("=---=-=-=-=-=-=","=-=-=-=------"+obj.toString());
                                        		// The name and logo are taken by position from the
                                        		// text form of the profile result after splitting it
                                        		// on colons.
                                        		String aa[]=obj.toString().split(":");
                                        		String name=aa[1].split("i")[0];
                                        		String logo=aa[4];
                        						
                        						SharedPreferences.Editor edit = pre.edit();
                        						edit.putBoolean("isLogin", true);
                        						// 3 is the value of LOGIN_QQ, so a later logout only
                        						// clears local state.
                        						edit.putInt("logintype", 3);
                        						edit.putString("loginUname", name);
                        						edit.putString("QQtoken", mAccessToken);
                        						edit.putString("QQopenId", mOpenId);
                        						edit.commit();
                        						
                        						// This runnable is already on the main thread, so
                        						// these queued messages are handled only after it
                        						// returns, that is, after the backend call and the
                        						// "QQUid" write below.
                        						mainHandler.sendEmptyMessage(MSG_CLOSE_PROGRESSDIALOG);
                        						mainHandler.sendEmptyMessage(MSG_LOGIN_REG_SUCCESS);	
                        						
                                                unregisterIntentReceivers();
                                                ConnectManager service=ConnectManager.getInstance();
                                                try {
                                                    // Registers the QQ account with the backend and
                                                    // stores the returned uid as "QQUid"; a failure only
                                                    // prints a stack trace.
                                                    connectUserInfo ret=service.sendQQUser(new QQUser(RoadBookConfig.DEVICE_ID, mOpenId
                                                    		, mAccessToken, logo,name));
                                                    SharedPreferences.Editor edit2=pre.edit();
                                                    edit2.putString("QQUid", ret.getUid());
                                                    edit2.commit();
                                                } catch (ConnectException e) {
                                                    e.printStackTrace();
                                                } catch (ResponseDataException e) {
                                                    e.printStackTrace();
                                                }

                                            }
                                        });
                                    }

									@Override
									public void onFail(int ret, final String msg) {
										((Activity)context).runOnUiThread(new Runnable() {
				                            @Override
				                            public void run() {
				                                // A failed profile lookup stops listening and shows
				                                // a retry notice.
				                                unregisterIntentReceivers();
				                                TDebug.msg("登录失败，请重试。",
				                                		context);
				                                Log.d("Main", msg);
				                            }
				                        });
									}

                                });
                            }
                        });
                    }

                    @Override
					public void onFail(int ret, final String msg) {
						((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A failed open id lookup stops listening and shows a retry
                                // notice.
                                unregisterIntentReceivers();
                                TDebug.msg("登录失败，请重试。",
                                		context.getApplicationContext());
                                Log.d("Main", msg);
                            }
                        });
					}
                });
            }

            // Set when authorization was refused; the receiver is removed so that a later QQ tap
            // starts with a fresh one.
            if (error_ret != null) {
                unregisterIntentReceivers();
                Log.d("Main", error_des);
                TDebug.msg("登录失败，请重试。",
                		context.getApplicationContext());
            }

        }
    }
    
    /**
     * Issues a GET to users/show.json with the consumer key and the uid of the token held by the
     * Weibo singleton, and returns the raw body for login() to parse; it relies on
     * getXauthAccessToken having just stored that token.
     */
    private String getUserInfo(Weibo weibo) throws MalformedURLException, IOException, WeiboException{
    	String url=Weibo.SERVER + "users/show.json";
		WeiboParameters postParams=new WeiboParameters();
		postParams.add("source", CONSUMER_KEY);
		postParams.add("user_id", weibo.getAccessToken().getmUid()+"");
		String rltString=weibo.request(this, url, postParams, "GET", weibo.getAccessToken());
		
    	return rltString;
    }
    
    /**
     * Reports resume and pause to the Umeng analytics session.
     */
    public void onResume(){
    	super.onResume();
    	MobclickAgent.onResume(this);
    }
    public void onPause(){
    	super.onPause();
    	MobclickAgent.onPause(this);
    }
    
    /**
     * Built while the activity is constructed, so it uses the main thread's looper; all dialog and
     * navigation work from the workers goes through it.
     */
    private final Handler mainHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_OPEN_LOGIN_PROGRESSDIALOG:
				progressDialog = createProgressDialog(getString(R.string.logining));
				progressDialog.show();
				break;
			case MSG_CLOSE_PROGRESSDIALOG:
				// The null check allows a close before any dialog was opened, for example a second
				// close in the Weibo path.
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog.cancel();
				}
				break;
			case MSG_OPEN_REG_PROGRESSDIALOG:
				progressDialog = createProgressDialog(getString(R.string.registing));
				progressDialog.show();
				break;
			// Success routing: MAIN opens MainPageActivity and SEARCH opens SearchResultActivity,
			// both with returnType set and this screen finished; MORE redraws in place; PDF or a
			// missing extra does nothing.
			case MSG_LOGIN_REG_SUCCESS:
				fromPage=mIntent.getIntExtra("fromPage", 0);
				switch(fromPage){
				case FROMPAGE_MAIN:
					Intent intent = new Intent(UserLoginActivity.this, MainPageActivity.class);
					intent.putExtra("returnType", LOGIN_REG_SUCCESS );
					startActivity(intent);
					finish();
					break;
				case FROMPAGE_MORE:
					onNewIntent(mIntent);
					break;
				case FROMPAGE_SEARCH:
					Intent in = new Intent(UserLoginActivity.this, SearchResultActivity.class);
					in.putExtra("returnType", LOGIN_REG_SUCCESS ); 
					startActivity(in);	
					finish();
					break;
				}
				break;
			case MSG_OPEN_LOGOUT_PROGRESSDIALOG:
				progressDialog = createProgressDialog(getString(R.string.logouting));
				progressDialog.show();
				break;
			// After a server logout, isLogin is false, so redrawing with the current intent shows
			// the login form again.
			case MSG_LOGOUT_SUCCESS:
				onNewIntent(mIntent);
				break;
			}
		}
			
	};
}
