/*
 * Drives the login, registration, third-party sign-in, feedback and "more" screens through
 * Robolectric by clicking their views. It then reads the results back from the latest dialog, the
 * "app_setting" preferences and the intents the screens start. Results that arrive from the server
 * later are polled with waitFor instead of being read at once. The helpers build the login screen
 * the way the "more" list opens it, fill text fields, and read a dialog only after the main looper
 * has run. All tests share the ConnectManager singleton and the static fields of RoadBookConfig.
 */
package com.calterio.roadbook.tv.activity;

import static com.calterio.roadbook.tv.RoadBookStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calterio.roadbook.tv.R;
import com.calterio.roadbook.tv.ServerTestBase;
import com.calterio.roadbook.tv.connect.ConnectManager;
import com.calterio.roadbook.tv.connect.request.Register;
import com.calterio.roadbook.tv.global.RoadBookConfig;
import com.renren.api.connect.android.Renren;
import com.tencent.tauth.TAuthView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MoreSectionTest extends ServerTestBase {

	/**
	 * Opens the preferences file that the screens write login state to, so tests can check keys
	 * such as isLogin, loginUname, WeiboUid and logintype.
	 */
	private static SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("app_setting", Context.MODE_PRIVATE);
	}

	private static UserLoginActivity account() {
		// A fromPage of 2 matches what MoreActivity passes when its first row opens the login
		// screen, as the last test asserts.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserLoginActivity.class).putExtra("fromPage", 2);
		// setup() runs create, start and resume, so the views can be found and clicked at once.
		return Robolectric.buildActivity(UserLoginActivity.class, intent).setup().get();
	}

	private static void type(android.app.Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** The message of the latest dialog, once the main looper has run. */
	private static String message() {
		// Dialogs are posted to the main looper, so without idle() the latest dialog could still
		// be the one from the previous step; the cast fails if the latest dialog is not an
		// AlertDialog.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	@Test
	public void loginIsRememberedWelcomesAndLogsOutAfterARestartAndRefusesWrongOrEmptyInput() throws Exception {
		// Registers the account directly, so the login screen has a known email and password pair
		// while the login itself goes through the UI.
		ConnectManager.getInstance().register(new Register("dev", "li@example.com", "secret"));
		UserLoginActivity login = account();
		// With both fields empty the screen refuses before any request is sent, so the message can
		// be read without waiting.
		login.findViewById(R.id.userlogin_login2).performClick();
		assertEquals(login.getString(R.string.err_pleaseinputcompleteinfo), message());

		type(login, R.id.login_email, "li@example.com");
		type(login, R.id.login_password, "wrong");
		login.findViewById(R.id.userlogin_login2).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		// This is the server's refusal text, the same one ConnectManagerTest checks on the reply.
		assertEquals("邮箱或密码错误", message());

		type(login, R.id.login_password, "secret");
		((android.widget.CheckBox) login.findViewById(R.id.login_checkbox)).setChecked(true);
		login.findViewById(R.id.userlogin_login2).performClick();
		TextView welcome = login.findViewById(R.id.reg_mfw);
		waitFor(() -> welcome.getText().toString().startsWith("欢迎您"));
		// The greeting carries "li", the part of the email before "@".
		assertEquals("欢迎您，li", welcome.getText().toString());
		assertEquals(View.VISIBLE, login.findViewById(R.id.logout_button).getVisibility());

		// A restart: the process begins with the static settings cleared.
		RoadBookConfig.uid = null;
		RuntimeEnvironment.getApplication().onCreate();
		waitFor(() -> RoadBookConfig.uid != null);
		UserLoginActivity again = account();
		again.findViewById(R.id.logout_button).performClick();
		waitFor(() -> again.findViewById(R.id.userlogin).getVisibility() == View.VISIBLE);
		// The default of true means this check only passes if logout actually wrote false.
		assertFalse(settings().getBoolean("isLogin", true));
		assertEquals(View.VISIBLE, again.findViewById(R.id.userlogin).getVisibility());
		UserLoginActivity reopened = account();
		// After logout a fresh screen still fills in the remembered email and password.
		assertEquals("li@example.com", ((EditText) reopened.findViewById(R.id.login_email)).getText().toString());
		assertEquals("secret", ((EditText) reopened.findViewById(R.id.login_password)).getText().toString());
	}

	@Test
	public void registrationWorksFromBothScreensAndRefusesBadInput() throws Exception {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// An empty form and then mismatched passwords are both refused on the screen itself, each
		// with its own string resource.
		register.findViewById(R.id.register_reg2).performClick();
		assertEquals(register.getString(R.string.err_pleaseinputcompleteinfo), message());
		type(register, R.id.register_email, "wang@example.com");
		type(register, R.id.register_password, "one");
		type(register, R.id.register_confirmpassword, "two");
		register.findViewById(R.id.register_reg2).performClick();
		assertEquals(register.getString(R.string.err_passwordnotsame), message());
		type(register, R.id.register_password, "one");
		type(register, R.id.register_confirmpassword, "one");
		register.findViewById(R.id.register_reg2).performClick();
		assertEquals(register.getString(R.string.registok), message());
		// Sending the same email a second time gets the server's "already registered" refusal.
		register.findViewById(R.id.register_reg2).performClick();
		assertEquals("该邮箱已被注册", message());

		UserLoginActivity login = account();
		type(login, R.id.login_email, "zhao@example.com");
		type(login, R.id.login_password, "pw");
		// The register button on the login screen registers the typed email and password and logs
		// straight in, which the greeting for "zhao" shows.
		login.findViewById(R.id.userlogin_register).performClick();
		TextView welcome = login.findViewById(R.id.reg_mfw);
		waitFor(() -> welcome.getText().toString().startsWith("欢迎您"));
		assertEquals("欢迎您，zhao", welcome.getText().toString());
	}

	@Test
	public void weiboQqAndRenrenSignInsSendTheUserToTheServer() throws Exception {
		UserLoginActivity login = account();
		login.findViewById(R.id.userlogin_weibo).performClick();
		// The Weibo button relabels the login button, and the email and password fields then carry
		// the Weibo account.
		assertEquals(login.getString(R.string.weibologin), ((TextView) login.findViewById(R.id.userlogin_login2)).getText());
		type(login, R.id.login_email, "weibo_fan");
		type(login, R.id.login_password, "pw");
		login.findViewById(R.id.userlogin_login2).performClick();
		waitFor(() -> settings().contains("WeiboUid"));
		// After a Weibo login, loginUname holds the typed account name.
		assertEquals("weibo_fan", settings().getString("loginUname", ""));

		login.findViewById(R.id.userlogin_qq).performClick();
		// Android hands a receiver that an activity registered that activity as its context, as the
		// QQ receiver expects; Robolectric would hand it the sender's, so the test delivers it.
		ShadowApplication.Wrapper receiver = null;
		// If no receiver is registered for the BROWSER action, receiver stays null and the next
		// line throws.
		for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			if (wrapper.intentFilter.hasAction("com.tencent.auth.BROWSER"))
				receiver = wrapper;
		// An empty filter matches no action, so Robolectric's own delivery skips this receiver and
		// it only gets the direct call below, once, with the activity as context.
		receiver.intentFilter = new IntentFilter();
		// The QQ button started TAuthView; running it sends the BROWSER broadcast that the loop
		// below replays.
		Robolectric.buildActivity(TAuthView.class, shadowOf(login).getNextStartedActivity()).setup();
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if ("com.tencent.auth.BROWSER".equals(sent.getAction()))
				receiver.broadcastReceiver.onReceive(login, sent);
		waitFor(() -> settings().contains("QQUid"));
		// After the QQ sign-in, the user name starts with the QQ user prefix and an open id is
		// stored.
		assertTrue(settings().getString("loginUname", "").startsWith("QQ用户"));
		assertNotNull(settings().getString("QQopenId", null));

		login.findViewById(R.id.userlogin_renren).performClick();
		// The Renren sign-in needs no hand delivery and completes after the click alone.
		waitFor(() -> settings().contains("RenrenUid"));
		assertTrue(settings().getString("loginUname", "").startsWith("人人用户"));
		// Renren sign-in stores login type 4; the default of 0 makes the check fail if the key is
		// missing.
		assertEquals(4, settings().getInt("logintype", 0));
	}

	@Test
	public void feedbackIsSentAndListedWithTheServersReplies() throws Exception {
		FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		// The empty-content warning is a custom dialog, so its text comes from its
		// download_dialog_text view, not from an AlertDialog message.
		feedback.findViewById(R.id.feedback_submit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(feedback.getString(R.string.feedback_need_content),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.download_dialog_text)).getText().toString());

		type(feedback, R.id.feedback_text, "希望多些海岛攻略");
		feedback.findViewById(R.id.feedback_submit).performClick();
		// The text field is cleared only once the submission has finished, so it serves as the
		// completion signal.
		waitFor(() -> ((EditText) feedback.findViewById(R.id.feedback_text)).getText().length() == 0);
		assertEquals("", ((EditText) feedback.findViewById(R.id.feedback_text)).getText().toString());

		FeedBackActivity again = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		ListView list = again.findViewById(R.id.feedback_list);
		// A fresh screen loads the list from the server: the user's entry first, then a reply that
		// quotes it.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		String first = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.feedback_list_msg)).getText().toString();
		String second = ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.feedback_list_msg)).getText().toString();
		assertEquals("希望多些海岛攻略", first);
		assertTrue(second.contains("希望多些海岛攻略"));
	}

	@Test
	public void theMoreTabOpensItsScreensAndRecommendsTheAppOnRenren() throws Exception {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// The About screen's more button starts MoreActivity, and that started intent is used to
		// build it.
		about.findViewById(R.id.more_bt).performClick();
		Intent moreIntent = shadowOf(about).getNextStartedActivity();
		assertEquals(MoreActivity.class.getName(), moreIntent.getComponent().getClassName());
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class, moreIntent).setup().get();
		ListView list = more.findViewById(R.id.more_list_view);
		// The screens that list rows 0 to 4 are expected to open, in order.
		Class<?>[] opens = { UserLoginActivity.class, RegisterActivity.class, FeedBackActivity.class,
				FeedToRenrenActivity.class, AboutActivity.class };
		Intent renren = null;
		for (int i = 0; i < opens.length; i++) {
			list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			// getNextStartedActivity removes each intent as it reads it, so every pass sees only
			// the intent its own click started.
			Intent started = shadowOf(more).getNextStartedActivity();
			assertEquals(opens[i].getName(), started.getComponent().getClassName());
			if (i == 0)
				assertEquals(2, started.getIntExtra("fromPage", 0));
			if (opens[i] == FeedToRenrenActivity.class)
				renren = started;
		}
		// The share row's intent carries a Renren object with an access token; renren stays null,
		// and this line throws, if that row is never reached.
		assertNotNull(renren.<Renren>getParcelableExtra("Renren").getAccessToken());

		FeedToRenrenActivity share = Robolectric.buildActivity(FeedToRenrenActivity.class, renren).setup().get();
		type(share, R.id.feedtorenren_text, "好用的旅游攻略");
		// Sharing logs the post under the "Renren" tag with a fixed prefix followed by the typed
		// text, then starts MoreActivity again without finishing itself.
		share.findViewById(R.id.feedtorenren_share).performClick();
		waitFor(() -> shadowOf(share).peekNextStartedActivity() != null);
		assertEquals(MoreActivity.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());
		assertTrue(ShadowLog.getLogsForTag("Renren").get(0).msg.endsWith("我分享了旅游攻略。好用的旅游攻略"));
		assertFalse(share.isFinishing());
	}
}
