package com.calterio.roadbook.tv.share;

import static com.calterio.roadbook.tv.RoadBookStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.calterio.roadbook.tv.R;
import com.calterio.roadbook.tv.ServerTestBase;
import com.calterio.roadbook.tv.activity.PreShareActivity;
import com.calterio.roadbook.tv.activity.UserLoginActivity;
import com.calterio.roadbook.tv.global.RoadBookConfig;
import com.calterio.roadbook.tv.htmlviewer.HtmlViewerActivity;
import com.tencent.tauth.TAuthView;
import com.weibo.net.Weibo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanreren.pdfdroid.PdfViewerActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class SharingTest extends ServerTestBase {
	private static final String BOOK = "东京美食攻略";

	/** The PDF reader on a book that is on the device. */
	private static ActivityController<PdfViewerActivity> pdfReader() throws Exception {
		File pdf = new File(RoadBookConfig.BOOK_FILE_PATH, "102.pdf");
		pdf.getParentFile().mkdirs();
		Files.copy(Path.of("stubs/server/data/files/tokyo.pdf"), pdf.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf))
				.setClass(RuntimeEnvironment.getApplication(), PdfViewerActivity.class)
				.putExtra("bookName", BOOK).putExtra("bookId", 102);
		return Robolectric.buildActivity(PdfViewerActivity.class, intent).setup();
	}

	/** Picks a service in the reader's share list. */
	private static void shareTo(Activity reader, int service) {
		reader.findViewById(R.id.pdf_share_bt).performClick();
		ShadowDialog.getLatestDialog().findViewById(service).performClick();
	}

	/** Edits the text PreShareActivity offers and shares it; the activity once it has finished. */
	private static PreShareActivity post(Intent preShare, String text) throws Exception {
		assertEquals(PreShareActivity.class.getName(), preShare.getComponent().getClassName());
		assertEquals(BOOK, preShare.getStringExtra("bookName"));
		assertTrue(preShare.getStringExtra("content").contains(BOOK));
		PreShareActivity share = Robolectric.buildActivity(PreShareActivity.class, preShare).setup().get();
		((EditText) share.findViewById(R.id.feedtorenren_text)).setText(text);
		share.findViewById(R.id.feedtorenren_share).performClick();
		waitFor(share::isFinishing);
		return share;
	}

	private static int sharedTo() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("bookShare", Context.MODE_PRIVATE).getInt(BOOK, 0);
	}

	@Test
	public void weiboIsAuthorizedThroughTheLoginScreenThenPostsOnceBesideRenren() throws Exception {
		Weibo.getInstance().setAccessToken(null);
		ActivityController<PdfViewerActivity> reader = pdfReader();
		shareTo(reader.get(), R.id.sharelist_weibo);
		Intent login = shadowOf(reader.get()).getNextStartedActivity();
		assertEquals(3, login.getIntExtra("fromPage", 0));
		UserLoginActivity auth = Robolectric.buildActivity(UserLoginActivity.class, login).setup().get();
		((EditText) auth.findViewById(R.id.login_email)).setText("reader");
		((EditText) auth.findViewById(R.id.login_password)).setText("pw");
		auth.findViewById(R.id.userlogin_login2).performClick();
		waitFor(auth::isFinishing);

		reader.pause().resume();
		post(shadowOf(reader.get()).getNextStartedActivity(), "东京的拉面真好吃");
		assertEquals("statuses/update.json 东京的拉面真好吃", ShadowLog.getLogsForTag("Weibo").get(0).msg);
		assertEquals(1, sharedTo());

		shareTo(reader.get(), R.id.sharelist_renren);
		post(shadowOf(reader.get()).getNextStartedActivity(), "推荐东京攻略");
		assertEquals(3, sharedTo());
		shareTo(reader.get(), R.id.sharelist_weibo);
		assertTrue(Robolectric.buildActivity(PreShareActivity.class, shadowOf(reader.get()).getNextStartedActivity()).setup().get().isFinishing());
		assertEquals(1, ShadowLog.getLogsForTag("Weibo").size());
	}

	@Test
	public void renrenIsAuthorizedThenPosts() throws Exception {
		ActivityController<PdfViewerActivity> reader = pdfReader();
		shareTo(reader.get(), R.id.sharelist_renren);
		post(shadowOf(reader.get()).getNextStartedActivity(), "推荐东京攻略");
		assertEquals("feed.publishFeed 推荐东京攻略", ShadowLog.getLogsForTag("Renren").get(0).msg);
		assertEquals(2, sharedTo());
	}

	@Test
	public void qqIsAuthorizedThroughTheTencentScreenThenShares() throws Exception {
		File dir = new File(RoadBookConfig.BOOK_FILE_PATH, "103");
		for (File page : new File("stubs/server/data/files/chengdu").listFiles()) {
			dir.mkdirs();
			Files.copy(page.toPath(), new File(dir, page.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HtmlViewerActivity.class)
				.putExtra("bookName", BOOK).putExtra("bookId", 103);
		HtmlViewerActivity reader = Robolectric.buildActivity(HtmlViewerActivity.class, intent).setup().get();
		shareTo(reader, R.id.sharelist_qq);
		Robolectric.buildActivity(TAuthView.class, shadowOf(reader).getNextStartedActivity()).setup();
		waitFor(() -> shadowOf(reader).peekNextStartedActivity() != null);
		Intent preShare = shadowOf(reader).getNextStartedActivity();
		assertTrue(preShare.getStringExtra("mOpenId").startsWith("openid"));
		post(preShare, "成都攻略不错");
		assertEquals("add_share 成都攻略不错", ShadowLog.getLogsForTag("TencentOpenAPI").get(0).msg);
	}

	@Test
	public void aBookAlreadySharedToAServiceIsNotPostedAgain() {
		RuntimeEnvironment.getApplication().getSharedPreferences("bookShare", Context.MODE_PRIVATE).edit()
				.putInt(BOOK, 3).commit();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreShareActivity.class).putExtra("shareType", 1)
				.putExtra("bookName", BOOK).putExtra("content", BOOK).putExtra("weiboToken", "reader");
		PreShareActivity share = Robolectric.buildActivity(PreShareActivity.class, intent).setup().get();
		assertTrue(share.isFinishing());
		assertEquals("攻略已分享至新浪微博", ShadowToast.getTextOfLatestToast());
	}
}
