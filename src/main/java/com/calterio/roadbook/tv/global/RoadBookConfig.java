/*
 * Process-wide settings: fixed server, signing and storage constants, plus mutable statics for
 * device, version, screen and logged-in user that other code fills in at run time.
 */
package com.calterio.roadbook.tv.global;

public class RoadBookConfig {

	/** Base address of the server; each call goes to this address plus its category. */
	public static String SERVER_URL = "http://localhost:8765/";
	/** The key each request's sign is computed with; the server holds the same one. */
	public static String SIGN_KEY = "roadbook-tv";

	public static final String PRODCUT_NAME = "roadbook_tv";
	/**
	 * HtmlViewerActivity finds a book's files in a subfolder of this path named by the book's id.
	 */
	public static final String BOOK_FILE_PATH = "/sdcard/mfw/roadbook/book/";

	public static String DEVICE_ID;
	public static String VERSION;
	public static String CHANNEL = "";
	public static float DENSITY;
	public static int WIDTH;
	public static int LIST_LAST_TIME;
	public static int CURRENT_DOCUMENT_ID;
	public static String uid;
	public static String uname;
}
