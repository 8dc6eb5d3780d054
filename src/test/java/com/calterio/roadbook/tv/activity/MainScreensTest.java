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
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calterio.roadbook.tv.R;
import com.calterio.roadbook.tv.ServerTestBase;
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
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreensTest extends ServerTestBase {

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The main screen on a tab (0 for the plain start), once its list has come from the server. */
	private static MainPageActivity main(int pageId) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainPageActivity.class);
		if (pageId != 0)
			intent.putExtra("page_id", pageId);
		MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class, intent).setup().get();
		if (pageId != 7)
			waitFor(() -> names(main.findViewById(R.id.booklist_view)).size() >= 6);
		return main;
	}

	/** The books a book list shows, row by row, slot by slot. */
	private static List<RoadBookItemNew> books(ListView list) {
		List<RoadBookItemNew> books = new ArrayList<RoadBookItemNew>();
		ListAdapter adapter = list.getAdapter();
		for (int row = 0; adapter != null && row < adapter.getCount(); row++) {
			View rowView = adapter.getView(row, null, list);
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
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog latestAlert() {
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void splashStartsTheMainPageOnlyWithStorage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Splash noCard = Robolectric.buildActivity(Splash.class).setup().get();
		assertEquals(noCard.getString(R.string.no_sdcard),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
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
		assertEquals(24, names(list).size());
		assertEquals("北京城市攻略", names(list).get(0));
		assertEquals(24, DataBaseManager.getInstance().getBookListFormDb(0).size());

		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		footer.performClick();
		waitFor(() -> names(list).size() == 30);
		assertEquals(30, names(list).size());
	}

	@Test
	public void domesticTabFiltersByCityAndItsFirstEntryShowsAllAgain() throws Exception {
		main(0);
		MainPageActivity main = main(5);
		ListView list = main.findViewById(R.id.booklist_view);
		for (RoadBookItemNew book : books(list))
			assertEquals("1", book.getType());
		int all = names(list).size();
		Spinner cities = main.findViewById(R.id.book_list_search_spinner);
		waitFor(() -> cities.getAdapter().getCount() > 1);
		assertEquals(View.VISIBLE, cities.getVisibility());

		cities.setSelection(1);
		waitFor(() -> names(list).size() < all);
		for (RoadBookItemNew book : books(list))
			assertEquals("北京", book.getmMddName());
		cities.setSelection(0);
		waitFor(() -> names(list).size() == all);
		assertEquals(all, names(list).size());
	}

	@Test
	public void themeTabSearchesTheChosenTheme() throws Exception {
		MainPageActivity main = main(7);
		ListView themes = main.findViewById(R.id.theme_list_view);
		waitFor(() -> themes.getAdapter() != null);
		int island = -1;
		for (int i = 0; i < themes.getAdapter().getCount(); i++)
			if ("海岛".equals(themes.getAdapter().getView(i, null, themes).getTag()))
				island = i;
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
	public void searchBoxOpensTheResultsOrSaysNothingMatches() throws Exception {
		MainPageActivity main = main(0);
		EditText box = main.findViewById(R.id.main_search_edit);
		box.setText("成都");
		main.findViewById(R.id.main_search).performClick();
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent results = shadowOf(main).getNextStartedActivity();
		assertEquals("成都", results.getStringExtra("mSearchTitle"));
		for (RoadBookItemNew book : (ArrayList<RoadBookItemNew>) results.getSerializableExtra("data"))
			assertTrue(book.getName().contains("成都"));

		box.setText("火星");
		main.findViewById(R.id.main_search).performClick();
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
		assertEquals(View.VISIBLE, cover.findViewById(R.id.book_seal).getVisibility());
		cover.performClick();
		AlertDialog ask = latestAlert();
		assertNotNull(ask.findViewById(R.id.download_dialog_text));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> DataBaseManager.getInstance().getBookFormDb(book.getId()).getDownState() == 2);
		assertEquals(View.GONE, cover.findViewById(R.id.book_seal).getVisibility());
		assertEquals(View.GONE, cover.findViewById(R.id.book_progress).getVisibility());

		slot(list, "上海古镇漫步").performClick();
		Intent reader = shadowOf(main).getNextStartedActivity();
		assertEquals(HtmlViewerActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(book.getId(), reader.getIntExtra("bookId", 0));
	}

	@Test
	public void aNewerVersionAsksToUpdateOrOpenAndAMissingFileAsksToDownloadAgain() throws Exception {
		MainPageActivity main = main(0);
		ListView list = main.findViewById(R.id.booklist_view);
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
		main.onBackPressed();
		assertEquals("确定退出旅游攻略吗？", shadowOf(latestAlert()).getMessage().toString());
		assertFalse(main.isFinishing());
	}
}
