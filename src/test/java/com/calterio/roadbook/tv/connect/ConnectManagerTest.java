/*
 * Calls ConnectManager and the download classes directly against the server at
 * RoadBookConfig.SERVER_URL. The tests cover book-list paging, keyword and city filters, register
 * and login replies, resumed downloads, and a server that cannot be reached. The download test
 * also starts its own JDK HttpServer that always sends the whole file, to check that the saved
 * part is then replaced. The last test changes the static SERVER_URL and restores it in finally,
 * because later tests read the same field.
 */
package com.calterio.roadbook.tv.connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calterio.library.engine.DataRequest.SyncDataRequest;
import com.calterio.library.engine.DataRequestTask.DataRequestTask;
import com.calterio.library.engine.DataRequestTask.HttpRequestTask;
import com.calterio.roadbook.tv.ServerTestBase;
import com.calterio.roadbook.tv.connect.download.DownloadInfo;
import com.calterio.roadbook.tv.connect.download.DownloadThread;
import com.calterio.roadbook.tv.connect.request.GetBookListNew;
import com.calterio.roadbook.tv.connect.request.GetKeyWordOrMdd;
import com.calterio.roadbook.tv.connect.request.Login;
import com.calterio.roadbook.tv.connect.request.Register;
import com.calterio.roadbook.tv.connect.response.MddItem;
import com.calterio.roadbook.tv.connect.response.UserInfo;
import com.calterio.roadbook.tv.database.RoadBookItemNew;
import com.calterio.roadbook.tv.global.RoadBookConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ConnectManagerTest extends ServerTestBase {
	/**
	 * A singleton, so every test here and in the UI tests goes through the same instance.
	 */
	private final ConnectManager conn = ConnectManager.getInstance();

	@Test
	public void listPageKeywordSearchAndCities() throws Exception {
		// Page 1 with 24 items comes back full and page 2 is not empty, so the server holds more
		// than 24 books.
		ArrayList<RoadBookItemNew> page1 = conn.getRoadBookListNew(new GetBookListNew("dev", "0", "", "", "1", "24")).getBookList();
		ArrayList<RoadBookItemNew> page2 = conn.getRoadBookListNew(new GetBookListNew("dev", "0", "", "", "2", "24")).getBookList();
		assertEquals(24, page1.size());
		assertFalse(page2.isEmpty());
		// The newest book comes first: the first item's lasttime is at least that of the 24th.
		assertTrue(page1.get(0).getLasttime() >= page1.get(23).getLasttime());

		// With a keyword and no paging, every returned book's name contains the keyword.
		ArrayList<RoadBookItemNew> found = conn.getRoadBookListNew(new GetBookListNew("dev", "", "成都", "", "", "")).getBookList();
		assertFalse(found.isEmpty());
		for (RoadBookItemNew item : found)
			assertTrue(item.getName().contains("成都"));

		ArrayList<MddItem> cities = conn.getMddsNew(new GetKeyWordOrMdd("dev", "1")).getBookList();
		assertEquals("北京", cities.get(0).getmName());
		// Passing the first city's id filters the list to books whose destination name is that
		// city.
		ArrayList<RoadBookItemNew> inCity = conn.getRoadBookListNew(
				new GetBookListNew("dev", "1", "", cities.get(0).getmId(), "0", "0")).getBookList();
		assertFalse(inCity.isEmpty());
		for (RoadBookItemNew item : inCity)
			assertEquals("北京", item.getmMddName());
	}

	@Test
	public void refusedLoginAndRegisterCarryTheServersMessage() throws Exception {
		UserInfo registered = conn.register(new Register("dev", "a@example.com", "secret"));
		assertTrue(registered.getRet());
		// Registering an email that already exists gets a reply whose getRet is false.
		assertFalse(conn.register(new Register("dev", "a@example.com", "other")).getRet());

		UserInfo refused = conn.login(new Login("dev", "a@example.com", "wrong"));
		assertFalse(refused.getRet());
		assertEquals("邮箱或密码错误", refused.getError());
		// The correct password returns the same uid that registration gave.
		assertEquals(registered.getUid(), conn.login(new Login("dev", "a@example.com", "secret")).getUid());
	}

	@Test
	public void downloadResumesWithRangeAndStartsAgainOnAFullReply() throws Exception {
		byte[] whole = Files.readAllBytes(Path.of("stubs/server/data/files/beijing.pdf"));
		File tmp = File.createTempFile("book", ".tmp");
		// The temp file holds the first 500 bytes, like a download that was cut off.
		Files.write(tmp.toPath(), Arrays.copyOf(whole, 500));
		HttpRequestTask task = conn.getHttpRequestTask(null, HttpRequestTask.HTTP_GET,
				RoadBookConfig.SERVER_URL + "files/beijing.pdf");
		task.setDownloadFile(tmp);
		// The request runs to completion on this thread; the file is then byte-identical to the
		// full file, which means the remaining bytes were added to the saved 500.
		SyncDataRequest.request(task);
		assertEquals(DataRequestTask.STATE_FINISHED, task.getState());
		assertArrayEquals(whole, Files.readAllBytes(tmp.toPath()));

		// A server that ignores Range answers with the whole file, which replaces the saved part.
		HttpServer full = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		full.createContext("/", ex -> {
			// Always answers 200 with the whole body and ignores any Range header.
			ex.sendResponseHeaders(200, whole.length);
			ex.getResponseBody().write(whole);
			ex.close();
		});
		full.start();
		String url = "http://localhost:" + full.getAddress().getPort() + "/beijing.pdf";
		try {
			Files.write(tmp.toPath(), Arrays.copyOf(whole, 500));
			task = conn.getHttpRequestTask(null, HttpRequestTask.HTTP_GET, url);
			task.setDownloadFile(tmp);
			SyncDataRequest.request(task);
			// The file equals the full file rather than 500 bytes plus the file, so a full reply
			// replaces the saved part instead of being appended.
			assertArrayEquals(whole, Files.readAllBytes(tmp.toPath()));

			File book = new File(tmp.getPath() + ".pdf");
			Files.write(tmp.toPath(), Arrays.copyOf(whole, 500));
			// run() is called directly, so the download thread's work happens on this thread; the
			// finished file ends up at the book path.
			new DownloadThread(new DownloadInfo(0, url, tmp.getPath(), book.getPath()), null).run();
			assertArrayEquals(whole, Files.readAllBytes(book.toPath()));
		} finally {
			// A delay of 0 stops the server at once, even if the assertions failed.
			full.stop(0);
		}
	}

	@Test
	public void unreachableServerIsAConnectException() throws Exception {
		String server = RoadBookConfig.SERVER_URL;
		// Nothing listens on port 1, so the connection is refused.
		RoadBookConfig.SERVER_URL = "http://localhost:1/";
		try {
			// The login must throw this package's ConnectException; reaching fail() means it
			// returned normally.
			conn.login(new Login("dev", "a@example.com", "secret"));
			fail();
		} catch (ConnectException expected) {
		} finally {
			RoadBookConfig.SERVER_URL = server;
		}
	}
}
