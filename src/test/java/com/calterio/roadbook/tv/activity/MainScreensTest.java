/*
 * Drives each screen through Robolectric against the server's stub data: the main tabs, search,
 * downloading and opening books, the books on the device, the about screen, the bottom tabs and
 * ads. The helpers read a list by building fresh row views and taking each slot's tag, so checks
 * see the adapter's data and not views that were recycled. waitFor runs the main looper while the
 * app's background loads finish.
 */
package com.calterio.roadbook.tv.activity;

import static com.calterio.roadbook.tv.RoadBookStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calterio.roadbook.tv.R;
import com.calterio.roadbook.tv.ServerTestBase;
import com.calterio.roadbook.tv.connect.ConnectManager;
import com.calterio.roadbook.tv.connect.request.GetBookListNew;
import com.calterio.roadbook.tv.database.DataBaseManager;
import com.calterio.roadbook.tv.database.RoadBookItemNew;
import com.calterio.roadbook.tv.global.RoadBookConfig;
import com.calterio.roadbook.tv.htmlviewer.HtmlViewerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanreren.pdfdroid.PdfViewerActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreensTest extends ServerTestBase {

	@Before
	public void mountStorage() {
		// The superclass's @Before methods run first, so the database is ready before storage is
		// mounted. A test may still change the storage state afterwards.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The main screen on a tab (0 for the plain start), once its list has come from the server. */
	private static MainPageActivity main(int pageId) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainPageActivity.class);
		// page_id picks the tab, and 0 leaves the extra out, so the intent is the plain start.
		if (pageId != 0)
			intent.putExtra("page_id", pageId);
		MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class, intent).setup().get();
		// Tab 7 shows themes instead of a book list, so there is nothing to wait for. Other tabs
		// wait for at least a full row of six books.
		if (pageId != 7)
			waitFor(() -> names(main.findViewById(R.id.booklist_view)).size() >= 6);
		return main;
	}

	/** The books a book list shows, row by row, slot by slot. */
	private static List<RoadBookItemNew> books(ListView list) {
		List<RoadBookItemNew> books = new ArrayList<RoadBookItemNew>();
		ListAdapter adapter = list.getAdapter();
		// A null adapter gives an empty list instead of an exception, so waitFor conditions can
		// poll before the list is set up.
		for (int row = 0; adapter != null && row < adapter.getCount(); row++) {
			View rowView = adapter.getView(row, null, list);
			// Rows without a book1_layout, such as the footer, are skipped. Up to six slots are
			// read left to right, and a slot with a null tag is left out.
			for (int slot = 1; rowView.findViewById(R.id.book1_layout) != null && slot <= 6; slot++) {
				Object book = ((ViewGroup) rowView).getChildAt(slot - 1).getTag();
				if (book != null)
					books.add((RoadBookItemNew) book);
			}
		}
		return books;
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (RoadBookItemNew book : books(list))
			names.add(book.getName());
		return names;
	}

	/** The slot showing the named book, in a fresh row of the list. */
	private static View slot(ListView list, String name) {
		// The returned view is a fresh one, not the one on screen, but its click listener acts on
		// that book as a tap on the screen would.
		for (int row = 0; row < list.getAdapter().getCount(); row++) {
			ViewGroup rowView = (ViewGroup) list.getAdapter().getView(row, null, list);
			for (int i = 0; i < rowView.getChildCount(); i++) {
				RoadBookItemNew book = (RoadBookItemNew) rowView.getChildAt(i).getTag();
				if (book != null && book.getName().equals(name))
					return rowView.getChildAt(i);
			}
		}
		throw new AssertionError(name + " is not shown");
	}

	private static void click(AlertDialog dialog, int button) {
		// The idle runs what the click posted, such as the next dialog or a started activity,
		// before the caller looks for it.
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog latestAlert() {
		// Idling first makes sure a dialog shown through a posted message exists before
		// Robolectric is asked for the latest one.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void splashStartsTheMainPageOnlyWithStorage() throws Exception {
		// With storage removed, the splash shows the no-card alert. The last assertion checks that
		// this splash never started an activity.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Splash noCard = Robolectric.buildActivity(Splash.class).setup().get();
		assertEquals(noCard.getString(R.string.no_sdcard),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		// The splash finishes once it has started the main page. By then RoadBookConfig.VERSION
		// has been filled in, as the version check shows.
		waitFor(() -> splash.isFinishing());
		assertEquals(MainPageActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertEquals("2.1", RoadBookConfig.VERSION);
		assertNull(shadowOf(noCard).getNextStartedActivity());
	}

	@Test
	public void newTabShowsTheServersBooksAndLoadsMore() throws Exception {
		MainPageActivity main = main(0);
		ListView list = main.findViewById(R.id.booklist_view);
		// Asks the server directly for its first page of 24 new books and checks that every one is
		// shown. Its 24th book must also have been stored in the database.
		ArrayList<RoadBookItemNew> page1 = ConnectManager.getInstance()
				.getRoadBookListNew(new GetBookListNew("dev", "0", "", "", "1", "24")).getBookList();
		for (RoadBookItemNew book : page1)
			assertTrue(names(list).contains(book.getName()));
		assertEquals("北京城市攻略", names(list).get(0));
		assertNotNull(DataBaseManager.getInstance().getBookFormDb(page1.get(23).getId()));

		// The footer is the adapter's last item. Clicking it loads the next page and gives it a
		// height while loading, and the list grows to 32 books.
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		footer.performClick();
		assertTrue(footer.getLayoutParams().height > 0);
		waitFor(() -> names(list).size() == 32);
		assertEquals(32, names(list).size());
	}

	@Test
	public void domesticTabShowsItsOwnFirstPageFiltersByCityAndItsFirstEntryShowsAllAgain() throws Exception {
		MainPageActivity main = main(0);
		// On the plain start the city spinner is hidden. onNewIntent switches the same activity to
		// tab 5, where every book has type "1".
		assertEquals(View.GONE, main.findViewById(R.id.book_list_search_spinner).getVisibility());
		main.onNewIntent(new Intent(main, MainPageActivity.class).putExtra("page_id", 5));
		ListView list = main.findViewById(R.id.booklist_view);
		waitFor(() -> names(list).contains("上海徒步路线"));
		assertTrue(names(list).contains("上海徒步路线"));
		for (RoadBookItemNew book : books(list))
			assertEquals("1", book.getType());
		int all = names(list).size();
		Spinner cities = main.findViewById(R.id.book_list_search_spinner);
		waitFor(() -> cities.getAdapter().getCount() > 1);
		assertEquals(View.VISIBLE, cities.getVisibility());

		// Choosing entry 1 narrows the list to that city's books, and entry 0 brings back the full
		// count.
		cities.setSelection(1);
		waitFor(() -> names(list).size() < all);
		for (RoadBookItemNew book : books(list))
			assertEquals("北京", book.getmMddName());
		cities.setSelection(0);
		waitFor(() -> names(list).size() == all);
		assertEquals(all, names(list).size());
	}

	@Test
	public void theThemeTabOffersTheThemesAloneAndSearchesTheChosenOne() throws Exception {
		// Tab 6's spinner ends up with five entries. Tab 7 lists four themes, each row tagged with
		// its theme name.
		Spinner cities = main(6).findViewById(R.id.book_list_search_spinner);
		waitFor(() -> cities.getAdapter().getCount() > 1);
		assertEquals(5, cities.getAdapter().getCount());
		MainPageActivity main = main(7);
		ListView themes = main.findViewById(R.id.theme_list_view);
		waitFor(() -> themes.getAdapter() != null);
		assertEquals(4, themes.getAdapter().getCount());
		int island = -1;
		for (int i = 0; i < themes.getAdapter().getCount(); i++)
			if ("海岛".equals(themes.getAdapter().getView(i, null, themes).getTag()))
				island = i;
		// Clicking a theme row starts SearchResultActivity with the found books in its "data"
		// extra. Every name contains the theme.
		themes.performItemClick(themes.getAdapter().getView(island, null, themes), island, island);
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent results = shadowOf(main).getNextStartedActivity();
		assertEquals(SearchResultActivity.class.getName(), results.getComponent().getClassName());
		ArrayList<RoadBookItemNew> found = (ArrayList<RoadBookItemNew>) results.getSerializableExtra("data");
		assertFalse(found.isEmpty());
		for (RoadBookItemNew book : found)
			assertTrue(book.getName().contains("海岛"));
	}

	@Test
	public void offlineTheNewTabOpensAndTheThemeTabOffersTheBuiltInThemes() throws Exception {
		// Offline case: there is no active network and the server URL points at a closed port. The
		// finally block restores the URL so later tests reach the server again.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		String server = RoadBookConfig.SERVER_URL;
		RoadBookConfig.SERVER_URL = "http://localhost:1/";
		try {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainPageActivity.class);
			// Tab 4 is only built, which shows it opens offline without throwing.
			Robolectric.buildActivity(MainPageActivity.class, intent.putExtra("page_id", 4)).setup();
			MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class, intent.putExtra("page_id", 7)).setup().get();
			ListView themes = main.findViewById(R.id.theme_list_view);
			waitFor(() -> themes.getAdapter() != null);
			// With no server, the theme list falls back to the app's default_theme_item array, and
			// its first row is tagged with that array's first entry.
			assertEquals(main.getResources().getStringArray(R.array.default_theme_item)[0],
					themes.getAdapter().getView(0, null, themes).getTag());
		} finally {
			RoadBookConfig.SERVER_URL = server;
		}
	}

	@Test
	public void searchBoxOpensTheResultsOrSaysNothingMatches() throws Exception {
		MainPageActivity main = main(0);
		EditText box = main.findViewById(R.id.main_search_edit);
		// A matching word starts the results screen with the word as its title. Every book in its
		// "data" extra contains the word.
		box.setText("成都");
		main.findViewById(R.id.main_search).performClick();
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent results = shadowOf(main).getNextStartedActivity();
		assertEquals("成都", results.getStringExtra("mSearchTitle"));
		for (RoadBookItemNew book : (ArrayList<RoadBookItemNew>) results.getSerializableExtra("data"))
			assertTrue(book.getName().contains("成都"));

		box.setText("火星");
		main.findViewById(R.id.main_search).performClick();
		// A word with no match only shows a toast, and no activity is started.
		waitFor(() -> "暂时还没有相匹配的攻略。".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("暂时还没有相匹配的攻略。", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void aBookIsDownloadedFromItsCoverThenOpensInItsReader() throws Exception {
		MainPageActivity main = main(0);
		ListView list = main.findViewById(R.id.booklist_view);
		View cover = slot(list, "上海古镇漫步");
		RoadBookItemNew book = (RoadBookItemNew) cover.getTag();
		// The seal is shown while the book is not downloaded. Clicking the cover asks first, and
		// the dialog text starts with confirm_down_book and the book's name.
		assertEquals(View.VISIBLE, cover.findViewById(R.id.book_seal).getVisibility());
		cover.performClick();
		AlertDialog ask = latestAlert();
		assertTrue(((TextView) ask.findViewById(R.id.download_dialog_text)).getText().toString()
				.startsWith(main.getString(R.string.confirm_down_book) + "上海古镇漫步("));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Download state 2 is what these tests treat as fully downloaded. The progress text must
		// also be hidden, so the cover has caught up.
		waitFor(() -> DataBaseManager.getInstance().getBookFormDb(book.getId()).getDownState() == 2
				&& cover.findViewById(R.id.book_progress_text).getVisibility() == View.GONE);
		assertEquals(View.GONE, cover.findViewById(R.id.book_seal).getVisibility());
		assertEquals(View.GONE, cover.findViewById(R.id.book_progress).getVisibility());

		// A second click on the downloaded book opens HtmlViewerActivity with the book's id.
		slot(list, "上海古镇漫步").performClick();
		Intent reader = shadowOf(main).getNextStartedActivity();
		assertEquals(HtmlViewerActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(book.getId(), reader.getIntExtra("bookId", 0));
	}

	@Test
	public void aNewerVersionAsksToUpdateOrOpenAndAMissingFileAsksToDownloadAgain() throws Exception {
		MainPageActivity main = main(0);
		ListView list = main.findViewById(R.id.booklist_view);
		// Book 101 is marked as present at version "0", with an empty PDF in place, so the
		// server's copy is newer. The negative button opens the present copy in PdfViewerActivity.
		RoadBookItemNew book = DataBaseManager.getInstance().getBookFormDb(101);
		book.setExist("1");
		book.setVer("0");
		book.setDownState(2);
		DataBaseManager.getInstance().updateRoadBookItemToDb(book, "");
		File pdf = new File(RoadBookConfig.BOOK_FILE_PATH, "101.pdf");
		pdf.getParentFile().mkdirs();
		pdf.createNewFile();

		slot(list, book.getName()).performClick();
		AlertDialog update = latestAlert();
		assertTrue(shadowOf(update).getMessage().toString().startsWith("该攻略有最新的内容发布"));
		click(update, DialogInterface.BUTTON_NEGATIVE);
		Intent reader = shadowOf(main).getNextStartedActivity();
		assertEquals(PdfViewerActivity.class.getName(), reader.getComponent().getClassName());

		// The book is read again and reset to state 2, then the file is deleted. A click now gives
		// the file_missed alert and opens no reader.
		book = DataBaseManager.getInstance().getBookFormDb(101);
		book.setDownState(2);
		DataBaseManager.getInstance().updateRoadBookItemToDb(book, "");
		pdf.delete();
		slot(list, book.getName()).performClick();
		Dialog missing = latestAlert();
		assertEquals(main.getString(R.string.file_missed), shadowOf((AlertDialog) missing).getMessage().toString());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void backAsksBeforeQuitting() throws Exception {
		MainPageActivity main = main(0);
		// Back asks first and does not finish the activity.
		main.onBackPressed();
		assertEquals("确定退出旅游攻略吗？", shadowOf(latestAlert()).getMessage().toString());
		assertFalse(main.isFinishing());
	}

	@Test
	public void searchResultsShowTheFoundBooksWhichDownloadAndOpen() throws Exception {
		// The keyword results from the server are passed as the "data" extra and shown in the same
		// order. After downloading the first book, a tap opens PdfViewerActivity on the file Uri
		// BOOK_FILE_PATH/<id>.pdf.
		ArrayList<RoadBookItemNew> found = ConnectManager.getInstance()
				.getRoadBookListNew(new GetBookListNew("dev", "", "东京", "", "", "")).getBookList();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchResultActivity.class)
				.putExtra("data", found).putExtra("mSearchTitle", "东京");
		SearchResultActivity results = Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
		ListView list = results.findViewById(R.id.search_booklist_view);
		assertEquals(found.size(), names(list).size());
		RoadBookItemNew book = found.get(0);
		assertEquals(book.getName(), names(list).get(0));

		slot(list, book.getName()).performClick();
		click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> DataBaseManager.getInstance().getBookFormDb(book.getId()).getDownState() == 2);
		slot(list, book.getName()).performClick();
		Intent reader = shadowOf(results).getNextStartedActivity();
		assertEquals(PdfViewerActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(Uri.fromFile(new File(RoadBookConfig.BOOK_FILE_PATH, book.getId() + ".pdf")), reader.getData());
	}

	@Test
	public void myBooksListsFiltersOpensAndDeletesTheBooksOnTheDevice() throws Exception {
		RoadBookItemNew book = null;
		// Both books are stored as downloaded, but only the last, kept in book, gets a real PDF
		// copied from the stub data.
		for (String name : new String[] { "曼谷亲子游", "曼谷美食" }) {
			book = ConnectManager.getInstance()
					.getRoadBookListNew(new GetBookListNew("dev", "", name, "", "", "")).getBookList().get(0);
			book.setExist("1");
			book.setDownState(2);
			DataBaseManager.getInstance().insertRoadBookItemToDb(book);
		}
		File pdf = new File(RoadBookConfig.BOOK_FILE_PATH, book.getId() + ".pdf");
		pdf.getParentFile().mkdirs();
		Files.copy(Path.of("stubs/server/data/files/tokyo.pdf"), pdf.toPath(), StandardCopyOption.REPLACE_EXISTING);

		MyBookActivity mine = Robolectric.buildActivity(MyBookActivity.class).setup().get();
		GridView grid = mine.findViewById(R.id.mybook_list_view);
		int all = grid.getAdapter().getCount();
		assertTrue(all >= 2);
		EditText filter = mine.findViewById(R.id.mybook_list_search_bar);
		filter.setText("曼谷美食");
		assertEquals(1, grid.getAdapter().getCount());
		// delete(2, 4) drops the last two of the four characters, leaving the prefix both stored
		// names share, so both match.
		filter.getText().delete(2, 4);
		assertEquals(2, grid.getAdapter().getCount());
		filter.setText("火星");
		assertEquals(0, grid.getAdapter().getCount());
		filter.setText("");
		assertEquals(all, grid.getAdapter().getCount());

		filter.setText("曼谷");
		// The filtered grid's cells are tagged with their books, and the id finds the cell showing
		// book.
		int position = -1;
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (((RoadBookItemNew) grid.getAdapter().getView(i, null, grid).getTag()).getId() == book.getId())
				position = i;
		View cell = grid.getAdapter().getView(position, null, grid);
		grid.performItemClick(cell, position, 0);
		// An item click asks before opening, and the positive button starts the reader.
		click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		Intent reader = shadowOf(mine).getNextStartedActivity();
		assertEquals(PdfViewerActivity.class.getName(), reader.getComponent().getClassName());

		// A long click asks to delete. Confirming removes the file and marks the book as gone, and
		// the filtered grid drops to one cell.
		grid.getOnItemLongClickListener().onItemLongClick(grid, cell, position, 0);
		AlertDialog confirm = latestAlert();
		assertEquals(mine.getString(R.string.cofirm_del) + book.getName() + "?", shadowOf(confirm).getMessage().toString());
		click(confirm, DialogInterface.BUTTON_POSITIVE);
		assertFalse(pdf.exists());
		assertFalse(DataBaseManager.getInstance().getBookFormDb(book.getId()).exist());
		assertEquals(1, grid.getAdapter().getCount());
	}

	@Test
	public void aboutShowsTheVersionAndAsksBeforeQuitting() throws Exception {
		// VERSION is filled in while the app starts, so the test waits for it before the about
		// screen reads it.
		waitFor(() -> RoadBookConfig.VERSION != null);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("版本：2.1", ((TextView) about.findViewById(R.id.about_version_text)).getText().toString());
		about.onBackPressed();
		assertEquals("确定退出旅游攻略吗？", shadowOf(latestAlert()).getMessage().toString());
	}

	@Test
	public void theBottomTabsMoveBetweenScreens() throws Exception {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// Each screen's own tab is disabled. The domestic tab starts the main page with page_id 5
		// and finishes the about screen.
		assertFalse(about.findViewById(R.id.more_bt).isEnabled());
		about.findViewById(R.id.domestic_bt).performClick();
		Intent tab = shadowOf(about).getNextStartedActivity();
		assertEquals(MainPageActivity.class.getName(), tab.getComponent().getClassName());
		assertEquals(5, tab.getIntExtra("page_id", 0));
		assertTrue(about.isFinishing());

		MyBookActivity mine = Robolectric.buildActivity(MyBookActivity.class).setup().get();
		assertFalse(mine.findViewById(R.id.mine_bt).isEnabled());
		mine.findViewById(R.id.more_bt).performClick();
		assertEquals(MoreActivity.class.getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
		about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		about.findViewById(R.id.mine_bt).performClick();
		assertEquals(MyBookActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anAdShowsItsPageUnderItsTitle() {
		// The ad URL is a file the stub server serves. The WebView shadow records the URL the
		// screen loaded.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdViewActivity.class)
				.putExtra("ad_title", "新攻略").putExtra("ad_url", RoadBookConfig.SERVER_URL + "covers/pdf.png");
		AdViewActivity ad = Robolectric.buildActivity(AdViewActivity.class, intent).setup().get();
		assertEquals("新攻略", ((TextView) ad.findViewById(R.id.adview_title)).getText().toString());
		assertEquals(RoadBookConfig.SERVER_URL + "covers/pdf.png", shadowOf((WebView) ad.findViewById(R.id.webView)).getLastLoadedUrl());
	}
}
