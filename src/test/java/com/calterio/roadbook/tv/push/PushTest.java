/*
 * Follows push checks from start to end. Starting the app arms a repeating alarm, and the alarm's
 * broadcast starts DaemonService. The service's background calls post notification 4098, and
 * opening that notification shows MainPageActivity with a dialog whose button opens a URL. Tests
 * steer which kind of item gets notified by setting lastTime_notification and lastTime_feedback
 * beforehand. alarm() joins leftover service threads and cancels old notifications first, so each
 * test sees only what its own alarm produced.
 */
package com.calterio.roadbook.tv.push;

import static com.calterio.roadbook.tv.RoadBookStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.calterio.roadbook.server.RoadBookServer;
import com.calterio.roadbook.tv.ServerTestBase;
import com.calterio.roadbook.tv.R;
import com.calterio.roadbook.tv.activity.FeedBackActivity;
import com.calterio.roadbook.tv.activity.MainPageActivity;
import com.calterio.roadbook.tv.global.RoadBookConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends ServerTestBase {

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * The alarm's broadcast, followed to the service it starts; the notification shown once the
	 * service's calls have ended (they share one notification, each replacing the last). Calls still
	 * running from before are waited for first, so none of them posts into this one.
	 */
	private static Notification alarm() throws Exception {
		NotificationManager notifier = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Old notifications are cancelled only after earlier calls are joined; otherwise a late
		// call could post into this alarm's result.
		joinServiceCalls();
		notifier.cancelAll();
		app().sendBroadcast(new Intent(app(), Alarmreceiver.class).setAction("mfw.push.action"));
		// The broadcast reaches Alarmreceiver only when the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app()).getNextStartedService();
		assertEquals(DaemonService.class.getName(), service.getComponent().getClassName());
		// Robolectric only records the started service, so the test builds it from that intent and
		// calls startCommand itself.
		Robolectric.buildService(DaemonService.class, service).create().startCommand(0, 1);
		joinServiceCalls();
		shadowOf(Looper.getMainLooper()).idle();
		// Returns null when the service posted nothing, which the same-version case relies on.
		return shadowOf(notifier).getNotification(4098);
	}

	/** The service's calls run on a thread of its own class; each live one is waited for. */
	private static void joinServiceCalls() throws InterruptedException {
		// Each join waits at most 60 seconds, and a thread still running after that is left
		// behind.
		for (Thread thread : threadsOf(DaemonService.class))
			thread.join(60000);
	}

	/** The main screen as the notification opens it, and the dialog it shows. */
	private static AlertDialog open(Notification notification) {
		// The notification's PendingIntent keeps the intent it wraps, which shows what tapping it
		// would open.
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainPageActivity.class.getName(), intent.getComponent().getClassName());
		// Setting up the main screen with that intent shows the dialog that is returned.
		Robolectric.buildActivity(MainPageActivity.class, intent).setup();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void lastTimes(long notification, long feedback) {
		// commit() writes synchronously, so the values are in place before the alarm's service
		// reads them; in these tests 0 lets an item through and Long.MAX_VALUE holds that kind
		// back.
		app().getSharedPreferences("app_setting", Context.MODE_PRIVATE).edit()
				.putLong("lastTime_notification", notification).putLong("lastTime_feedback", feedback).commit();
	}

	@Test
	public void startingTheAppArmsTheAlarm() {
		shadowOf(Looper.getMainLooper()).idle();
		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		// The alarm repeats every 600000 ms, which is ten minutes.
		assertEquals(600000, alarm.interval);
		assertEquals(Alarmreceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void aNewMessageIsNotifiedOnceAndItsDialogOpensItsAddress() throws Exception {
		// Messages are allowed and feedback replies are held back, so the alarm shows the new
		// message.
		lastTimes(0, Long.MAX_VALUE);
		Notification message = alarm();
		assertEquals("新的攻略已上线，快来看看吧", shadowOf(message).getContentText());
		AlertDialog dialog = open(message);
		assertEquals("新的攻略已上线，快来看看吧", shadowOf(dialog).getMessage().toString());
		// The positive button opens the message's address with ACTION_VIEW.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://www.guidebook.example/app/intro/gonglue.php", opened.getDataString());

		// A second alarm does not repeat the message; it carries the version update's text
		// instead.
		assertEquals("新版修复了已知问题", shadowOf(alarm()).getContentText());
	}

	@Test
	public void aReplyToTheUsersFeedbackIsNotified() throws Exception {
		FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		((EditText) feedback.findViewById(R.id.feedback_text)).setText("离线地图什么时候有");
		feedback.findViewById(R.id.feedback_submit).performClick();
		// The feedback send is done once lastTime_feedback is stored, and only then can the alarm
		// find the reply.
		waitFor(() -> app().getSharedPreferences("app_setting", Context.MODE_PRIVATE).contains("lastTime_feedback"));
		Notification reply = alarm();
		assertEquals("已收到您的反馈：离线地图什么时候有", shadowOf(reply).getContentText());
		assertEquals("已收到您的反馈：离线地图什么时候有", shadowOf(open(reply)).getMessage().toString());
	}

	@Test
	public void aNewerVersionIsNotifiedAndTheSameVersionIsNot() throws Exception {
		// Messages and replies are both held back, so only the version check can notify.
		lastTimes(Long.MAX_VALUE, Long.MAX_VALUE);
		Notification update = alarm();
		assertEquals("旅游攻略有新版2.2上线啦！！", shadowOf(update).getContentTitle());
		AlertDialog dialog = open(update);
		assertEquals("新版修复了已知问题", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The update dialog's button opens the address of the new package.
		assertEquals("http://www.guidebook.example/app/roadbook-tv-2.2.apk", shadowOf(app()).getNextStartedActivity().getDataString());

		Path data = Files.createTempDirectory("roadbook");
		for (String file : new String[] { "books.tsv", "messages.tsv" })
			Files.copy(Path.of("stubs/server/data", file), data.resolve(file));
		// The server reports version 2.1 with no new-version text, which the test treats as the
		// installed version, so no notification is expected.
		Files.writeString(data.resolve("update.properties"), "ver=2.1\nurl=http://www.guidebook.example/\nnew=\n");
		RoadBookServer sameVersion = new RoadBookServer(0, data);
		// start() returns the port the server bound to, and the app is pointed at it.
		RoadBookConfig.SERVER_URL = "http://localhost:" + sameVersion.start() + "/";
		assertNull(alarm());
		sameVersion.stop();
	}
}
