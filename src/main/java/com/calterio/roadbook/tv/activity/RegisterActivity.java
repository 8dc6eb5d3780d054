/*
 * Collects an email, a password and a confirmation, checks them locally, and then sends a
 * registration request through the shared ConnectManager. The server's answer, or any connection
 * or parsing error, is shown in an alert dialog. The request runs in the click handler itself, so
 * the screen waits until ConnectManager returns.
 */
package com.calterio.roadbook.tv.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.calterio.roadbook.tv.R;
import com.calterio.roadbook.tv.connect.ConnectException;
import com.calterio.roadbook.tv.connect.ConnectManager;
import com.calterio.roadbook.tv.connect.request.Register;
import com.calterio.roadbook.tv.connect.response.ResponseDataException;
import com.calterio.roadbook.tv.connect.response.UserInfo;
import com.calterio.roadbook.tv.global.RoadBookConfig;
import com.calterio.roadbook.tv.ui.BottomTabView;
import com.umeng.analytics.MobclickAgent;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

	private Button reg2Button;
	private EditText emailTxt;
	private EditText passwordTxt;
	private EditText confirmTxt;
	private ProgressDialog progressDialog;
	
	/**
	 * Message codes that mainHandler understands for opening and closing the "registering"
	 * progress dialog.
	 */
	private static final int MSG_OPEN_PROGRESSDIALOG = 1;
	private static final int MSG_CLOSE_PROGRESSDIALOG = 2;
	
	/** 主线程Handler **/
	private final Handler mainHandler = new Handler()
	{

		// The dialog is built once on first open and then reused, so repeated open and close
		// messages reuse one non-cancelable dialog.
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case MSG_OPEN_PROGRESSDIALOG:
				if (progressDialog == null)
				{
					progressDialog = createProgressDialog(getString(R.string.registing));
				}
				progressDialog.show();
				break;

			case MSG_CLOSE_PROGRESSDIALOG:
				if (progressDialog != null)
				{
					progressDialog.cancel();
				}
				break;
			default:
				break;
			}
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		BottomTabView.sCurrentPageId = BottomTabView.MORE_PAGE_ID;
		setContentView(R.layout.view_register);
		((BottomTabView)findViewById(R.id.bottom)).setActivity(this);
		reg2Button = (Button) findViewById(R.id.register_reg2);
		reg2Button.setOnClickListener(this);
		
		emailTxt = (EditText) findViewById(R.id.register_email);
		passwordTxt = (EditText) findViewById(R.id.register_password);
		confirmTxt = (EditText) findViewById(R.id.register_confirmpassword);
	}

	@Override
	public void onClick(View v) {
		// Every click registers; in this class only reg2Button has this activity as its listener.
		register();
	}
	
	private void register() {
		// All three fields are trimmed, so input made only of spaces counts as empty and fails the
		// completeness check below.
		String email = emailTxt.getText().toString().trim();
		String pw = passwordTxt.getText().toString().trim();
		String pwc = confirmTxt.getText().toString().trim();
		
		if (email.length() == 0 || pw.length() == 0 || pwc.length() == 0) {
			showMessageBox(getString(R.string.warning), getString(R.string.err_pleaseinputcompleteinfo));
			return;
		}
		
		// On a mismatch, both password fields are cleared so the user types them again from
		// scratch; the email is kept.
		if (!pw.equals(pwc)) {
			showMessageBox(getString(R.string.warning), getString(R.string.err_passwordnotsame));
			passwordTxt.setText("");
			confirmTxt.setText("");
			return;
		}
		
		ConnectManager cm = ConnectManager.getInstance();
		try
		{
			// The request carries the device id that the splash screen stores in RoadBookConfig.
			// getRet() false means the server refused, and its error text is shown as is.
			UserInfo info = cm.register(new Register(RoadBookConfig.DEVICE_ID, email, pw));
			if (info.getRet()) {
				showMessageBox(getString(R.string.registoktitle), getString(R.string.registok));
			} else {
				showMessageBox(getString(R.string.registfailedtitle), info.getError());
			}
		}
		catch (ConnectException e)
		{
			
			// Connection and response-parsing failures show the same warning as on the login screen.
			e.printStackTrace();
			showMessageBox(getString(R.string.warning), getString(R.string.exception));
		}
		catch (ResponseDataException e)
		{
			
			e.printStackTrace();
			showMessageBox(getString(R.string.warning), getString(R.string.exception));
		}
		
	}
	
	protected void showMessageBox(String title, String message) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setNegativeButton(R.string.confirm, null).create()
				.show();
	}
	
	/**
	 * 创建提示框
	 */
	protected ProgressDialog createProgressDialog(String message)
	{
		ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(message);
		// Not cancelable, so back cannot dismiss it; only the close message removes it.
		progressDialog.setCancelable(false);

		return progressDialog;
	}
	
	
	/**  Umeng **/
	@Override
	public void onResume() {
		super.onResume();
		// Umeng analytics needs a matching onResume and onPause pair on every screen.
		MobclickAgent.onResume(this);
		}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
    }

}
