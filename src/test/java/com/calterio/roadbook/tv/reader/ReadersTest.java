/*
 * Downloads books through BookDownloadController the way a list row does, then opens them in the
 * readers. Packaged books open in the HTML reader and PDF-only books in the PDF reader. Each
 * reader is turned page by page and jumped to a page through the catalog it starts, with the page
 * hint text checked after every step. Download results are read from the last message sent to the
 * handler: 2 when finished and 3 when failed. The stored state is checked through DataBaseManager
 * and the files under BOOK_FILE_PATH.
 */
package com.calterio.roadbook.tv.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.calterio.roadbook.tv.R;
import com.calterio.roadbook.tv.ServerTestBase;
import com.calterio.roadbook.tv.activity.CatalogActivity;
import com.calterio.roadbook.tv.connect.ConnectManager;
import com.calterio.roadbook.tv.connect.download.BookDownloadController;
import com.calterio.roadbook.tv.connect.download.BookDownloadHandler;
import com.calterio.roadbook.tv.connect.request.GetBookListNew;
import com.calterio.roadbook.tv.database.DataBaseManager;
import com.calterio.roadbook.tv.database.RoadBookItemNew;
import com.calterio.roadbook.tv.global.RoadBookConfig;
import com.calterio.roadbook.tv.htmlviewer.HtmlViewerActivity;
import com.calterio.roadbook.tv.pdfviewer.DocumentView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanreren.pdfdroid.PdfViewerActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ReadersTest extends ServerTestBase {

	/** The n-th book of the new list with a package (or with only a PDF). */
	private static RoadBookItemNew book(boolean pkg, int n) throws Exception {
		// With "0", "0" in the last two arguments, the reply is used as the whole list to search.
		ArrayList<RoadBookItemNew> books = ConnectManager.getInstance()
				.getRoadBookListNew(new GetBookListNew("dev", "0", "", "", "0", "0")).getBookList();
		for (RoadBookItemNew item : books)
			if (pkg == !item.getZipFile().isEmpty() && n-- == 0)
				return item;
		// Thrown when the list has fewer than n+1 books of that kind.
		throw new AssertionError("no such book");
	}

	/** Downloads the book through the controller as a list does; the last message's what. */
	private static int download(RoadBookItemNew item) throws Exception {
		// An array holds the result because the anonymous handler can only capture a variable that
		// is effectively final.
		final int[] last = {0};
		// The handler is replaced on the singleton for every call, so an earlier download's
		// messages do not reach this one.
		BookDownloadController.getInstance().setDownloadHandler(new BookDownloadHandler() {
			@Override
			public void handleMessage(Message msg) {
				last[0] = msg.what;
			}
		});
		View view = new View(RuntimeEnvironment.getApplication());
		// The controller reads the book from the view's tag, just as it does for a clicked list
		// row.
		view.setTag(item);
		BookDownloadController.getInstance().getBook(view);
		// Polls for up to 200 × 50 ms, which is 10 seconds, running the main looper so that
		// handler messages are delivered; a timeout returns whatever the last message was, 0 if
		// none arrived.
		for (int i = 0; i < 200 && last[0] != 2 && last[0] != 3; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return last[0];
	}

	/** Opens the catalog the reader starts and picks its entry at position. */
	private static void pickInCatalog(Intent catalogIntent, int position) {
		CatalogActivity catalog = Robolectric.buildActivity(CatalogActivity.class, catalogIntent).setup().get();
		ListView list = catalog.findViewById(R.id.pdf_catalog_list);
		View row = list.getAdapter().getView(position, null, list);
		// Picking a row returns the choice to the reader, and idle() lets that reach it before the
		// caller checks.
		list.performItemClick(row, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void packageBookDownloadsAndReadsPageByPage() throws Exception {
		RoadBookItemNew item = book(true, 0);
		assertEquals(2, download(item));
		// A package is unpacked into a folder named after the book id, which holds index.json.
		File dir = new File(RoadBookConfig.BOOK_FILE_PATH, String.valueOf(item.getId()));
		assertTrue(new File(dir, "index.json").isFile());
		RoadBookItemNew stored = DataBaseManager.getInstance().getBookFormDb(item.getId());
		assertTrue(stored.exist());
		assertEquals(2, stored.getDownState());

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HtmlViewerActivity.class)
				.putExtra("bookName", item.getName()).putExtra("bookId", item.getId());
		ActivityController<HtmlViewerActivity> controller = Robolectric.buildActivity(HtmlViewerActivity.class, intent).setup();
		HtmlViewerActivity reader = controller.get();
		WebView web = reader.findViewById(R.id.webView);
		// The reader opens 1.html; the right button moves forward and the left button moves back.
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith(item.getId() + "/1.html"));
		reader.findViewById(R.id.pdf_turnpage_rbt).performClick();
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/2.html"));
		reader.findViewById(R.id.pdf_turnpage_lbt).performClick();
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/1.html"));

		reader.findViewById(R.id.pdf_catalog_bt).performClick();
		pickInCatalog(shadowOf(reader).getNextStartedActivity(), 3);
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/4.html"));
		// Row 3 of the catalog opens 4.html, and the hint "4/4" shows the package has four pages.
		assertEquals("4/4", ((TextView) reader.findViewById(R.id.page_hint_num)).getText().toString());
		controller.destroy();
	}

	@Test
	public void pdfBookDownloadsAndReadsPageByPage() throws Exception {
		RoadBookItemNew item = book(false, 0);
		assertEquals(2, download(item));
		File pdf = new File(RoadBookConfig.BOOK_FILE_PATH, item.getId() + ".pdf");
		assertEquals(item.getSize(), pdf.length());
		assertEquals(2, DataBaseManager.getInstance().getBookFormDb(item.getId()).getDownState());

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf))
				.setClass(RuntimeEnvironment.getApplication(), PdfViewerActivity.class)
				.putExtra("bookName", item.getName()).putExtra("bookId", item.getId());
		ActivityController<PdfViewerActivity> controller = Robolectric.buildActivity(PdfViewerActivity.class, intent).setup();
		PdfViewerActivity reader = controller.get();
		TextView hint = reader.findViewById(R.id.page_hint_num);
		// This PDF has three pages, and the hint is 1-based.
		assertEquals("1/3", hint.getText().toString());
		DocumentView page = reader.findViewById(R.id.pdflayout);
		// Drawing into a bitmap the size of the view runs the page-rendering path.
		page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)));

		reader.findViewById(R.id.pdf_turnpage_rbt).performClick();
		assertEquals("2/3", hint.getText().toString());
		reader.findViewById(R.id.pdf_turnpage_lbt).performClick();
		// The second left click comes on page 1 and the hint stays at "1/3", so turning back stops
		// at the first page.
		reader.findViewById(R.id.pdf_turnpage_lbt).performClick();
		assertEquals("1/3", hint.getText().toString());

		reader.findViewById(R.id.pdf_catalog_bt).performClick();
		pickInCatalog(shadowOf(reader).getNextStartedActivity(), 2);
		assertEquals("3/3", hint.getText().toString());
		// The hint shows 3/3 while getCurPageNum gives 2, since the page number is counted from 0.
		assertEquals(2, page.getCurPageNum());
		controller.destroy();
	}

	@Test
	public void brokenPackageIsLeftNotDownloadedAndDownloadsOnceMended() throws Exception {
		RoadBookItemNew item = book(true, 1);
		String mended = item.getZipFile();
		// A PNG in place of the package makes unpacking fail, so the download ends with 3.
		item.setZipFile(RoadBookConfig.SERVER_URL + "covers/pdf.png");
		assertEquals(3, download(item));
		RoadBookItemNew stored = DataBaseManager.getInstance().getBookFormDb(item.getId());
		assertFalse(stored.exist());
		// A failed package is recorded with state 0 and leaves no index.json behind.
		assertEquals(0, stored.getDownState());
		assertFalse(new File(RoadBookConfig.BOOK_FILE_PATH, item.getId() + "/index.json").exists());

		item.setZipFile(mended);
		// With the real package restored, the same book downloads, which shows that the failure
		// does not block a retry.
		assertEquals(2, download(item));
		assertTrue(new File(RoadBookConfig.BOOK_FILE_PATH, item.getId() + "/index.json").exists());
	}
}
