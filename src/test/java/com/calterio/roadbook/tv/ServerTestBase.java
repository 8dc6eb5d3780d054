/*
 * Subclasses get the folder wipe and the server once per class, and the database open and
 * start-thread wait before each test. The static server is shared by all tests of the class and
 * stopped after the last one.
 */
package com.calterio.roadbook.tv;

import com.calterio.roadbook.server.RoadBookServer;
import com.calterio.roadbook.tv.database.DBAdapter;
import com.calterio.roadbook.tv.global.RoadBookConfig;
import com.calterio.utility.FileUtils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Clears the device's roadbook folder, then starts the replacement server on a free loopback port
 * and points the app's server setting at it.
 */
public abstract class ServerTestBase {
	protected static RoadBookServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Only the folder's contents are deleted, so books downloaded by an earlier test class do
		// not show as already on the device.
		FileUtils.deleteFileOrFolderContent(new File("/sdcard/mfw/roadbook"));
		server = new RoadBookServer(0, Path.of("stubs/server/data").toAbsolutePath());
		RoadBookConfig.SERVER_URL = "http://localhost:" + server.start() + "/";
	}

	/**
	 * Opens the app's database as its start does, so it has every column before a test uses it,
	 * then waits, as the splash screen does, until the app's start thread has read the settings and
	 * sleeps: with the manifest's target SDK each read may reload the settings from a file not yet
	 * written, and a write made while that reload runs is lost.
	 */
	@Before
	public void openDatabase() throws InterruptedException {
		DBAdapter db = new DBAdapter();
		db.openDb(RuntimeEnvironment.getApplication());
		db.closeDb();
		// There is no time limit: each start thread must end or reach a timed sleep before the
		// test goes on.
		for (Thread thread : threadsOf(MainApplication.class))
			while (thread.isAlive() && thread.getState() != Thread.State.TIMED_WAITING)
				Thread.sleep(10);
	}

	/** The live threads that a class of the app runs as a Thread subclass of its own. */
	protected static List<Thread> threadsOf(Class<?> owner) {
		// Nested and anonymous classes are named with the owner's name plus "$", so
		// MainApplication$1 matches, while a class whose name merely starts the same way does not.
		return Thread.getAllStackTraces().keySet().stream()
				.filter(thread -> thread.getClass().getName().startsWith(owner.getName() + "$"))
				.collect(Collectors.toList());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}
}
