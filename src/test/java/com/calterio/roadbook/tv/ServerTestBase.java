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

/**
 * Clears the device's roadbook folder, then starts the replacement server on a free loopback port
 * and points the app's server setting at it.
 */
public abstract class ServerTestBase {
	protected static RoadBookServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		FileUtils.deleteFileOrFolderContent(new File("/sdcard/mfw/roadbook"));
		server = new RoadBookServer(0, Path.of("stubs/server/data").toAbsolutePath());
		RoadBookConfig.SERVER_URL = "http://localhost:" + server.start() + "/";
	}

	/** Opens the app's database as its start does, so it has every column before a test uses it. */
	@Before
	public void openDatabase() {
		DBAdapter db = new DBAdapter();
		db.openDb(RuntimeEnvironment.getApplication());
		db.closeDb();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}
}
