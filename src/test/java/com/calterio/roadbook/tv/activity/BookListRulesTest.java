/*
 * Checks the new-book list's paging with a filled database. Sixty stored books join the server's
 * own, and the list shows rows of six, at most eight rows per loaded page. The book with the
 * latest time comes first.
 */
package com.calterio.roadbook.tv.activity;

import static com.calterio.roadbook.tv.RoadBookStart.waitFor;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.calterio.roadbook.tv.R;
import com.calterio.roadbook.tv.ServerTestBase;
import com.calterio.roadbook.tv.database.DataBaseManager;
import com.calterio.roadbook.tv.database.RoadBookItemNew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BookListRulesTest extends ServerTestBase {

	@Test
	public void theNewListShowsSixBooksARowAndAtMostEightRowsALoadedPage() throws Exception {
		ArrayList<RoadBookItemNew> stored = new ArrayList<RoadBookItemNew>();
		// Lasttime grows with i, so 攻略59 has the latest time of the stored books, and the last
		// assertion expects it in the first slot.
		for (int i = 0; i < 60; i++) {
			RoadBookItemNew book = new RoadBookItemNew();
			book.setId(1000 + i);
			book.setName("攻略" + i);
			book.setType("1");
			book.setVer("1");
			book.setmIconUrl("");
			book.setZipFile("");
			book.setLasttime(1766000000 + i);
			stored.add(book);
		}
		DataBaseManager.getInstance().insertRoadBookList(stored);
		MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		// Waits until the type-0 database list reaches the total this stub data gives, so the
		// server's books have been stored alongside the sixty.
		waitFor(() -> DataBaseManager.getInstance().getBookListFormDb(0).size() == 92);
		ListView list = main.findViewById(R.id.booklist_view);
		// The footer is left out of the count, so eight rows of six slots hold the first 48 books.
		assertEquals(8, list.getAdapter().getCount() - list.getFooterViewsCount());
		assertEquals("攻略59", ((RoadBookItemNew) list.getAdapter().getView(0, null, list).findViewById(R.id.book1_layout).getTag()).getName());
	}
}
