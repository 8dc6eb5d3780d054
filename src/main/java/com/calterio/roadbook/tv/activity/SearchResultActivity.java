/*
 * Shows a list of search-result books passed in by Intent, six books per list row, and lets the
 * user download, update or open each one. onCreate stores the passed list in the database, and
 * onResume binds it to BookListAdapter, whose setBookItem merges each book with its stored copy
 * and hands queued books to BookDownloadController. Taps go through BookClickListener, which
 * records the chosen book and slot view in mSelectedItem and mSelectedBookView; the dialogs and
 * the viewer launchers then read those two fields. Download events come back either through
 * mBookDownloadHandler from the controller or through BookDownloadListener and BookDownHandler
 * from a DownloadThread, and both redraw the slot only while it still holds the same book.
 */
package com.calterio.roadbook.tv.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calterio.library.engine.DataRequestEngine;
import com.calterio.library.engine.DataRequestTask.HttpRequestTask;
import com.calterio.roadbook.tv.MainApplication;
import com.calterio.roadbook.tv.R;
import com.calterio.roadbook.tv.connect.ConnectException;
import com.calterio.roadbook.tv.connect.ConnectManager;
import com.calterio.roadbook.tv.connect.download.BookDownloadController;
import com.calterio.roadbook.tv.connect.download.BookDownloadHandler;
import com.calterio.roadbook.tv.connect.download.DownloadInfo;
import com.calterio.roadbook.tv.connect.download.DownloadListener;
import com.calterio.roadbook.tv.connect.download.DownloadThread;
import com.calterio.roadbook.tv.connect.request.GetBook;
import com.calterio.roadbook.tv.connect.response.BookListFile;
import com.calterio.roadbook.tv.connect.response.ResponseDataException;
import com.calterio.roadbook.tv.database.DataBaseManager;
import com.calterio.roadbook.tv.database.RoadBookItemNew;
import com.calterio.roadbook.tv.global.RoadBookConfig;
import com.calterio.roadbook.tv.htmlviewer.HtmlViewerActivity;
import com.calterio.roadbook.tv.ui.BottomTabView;
import com.calterio.roadbook.tv.ui.WebImageView;
import com.calterio.roadbook.tv.util.helper.NetStatusHelper;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

import org.lanreren.pdfdroid.PdfViewerActivity;

public class SearchResultActivity extends BaseActivity implements
		OnClickListener, OnItemClickListener {

	/**
	 * The what codes for BookDownHandler and the activity's mHandler; each handler switches only
	 * on its own codes.
	 */
	private static final int MSG_DOWNLOAD_PROGRESS = 0x0;
	private static final int MSG_DOWNLOAD_COMPLETE = 0x01;
	private static final int MSG_FILE_MISSED = 0x02;
	private static final int MSG_GET_BOOK_INFO = 0x0;

	/**
	 * Ids passed to showDialog and onCreateDialog, except LOGIN_REG_SUCCESS, which is a returnType
	 * value checked in onNewIntent.
	 */
	private static final int DIALOG_DOWNLOAD_BOOK = 2;
	private static final int DIALOG_FILE_MISSED = 3;
	private static final int FROMPAGE_SEARCH = 4;
	private static final int DIALOG_NONETWORK = 5;
	private static final int LOGIN_REG_SUCCESS = 5;

	private ConnectManager mConn = ConnectManager.getInstance();
	private DataBaseManager mDataMgr = DataBaseManager.getInstance();

	private SharedPreferences pre;
	private boolean mNetWorkStatus = false;
	private SimpleDateFormat mDateFormat;

	private RoadBookItemNew mSelectedItem;
	private BookListFile mListFile;
	private ListView mBookListView;
	/**
	 * The result list read from the launching Intent; every BookListAdapter built here reads it,
	 * and it is reread on each resume and after each DownloadThread completion.
	 */
	public static ArrayList<RoadBookItemNew> mBookList;
	private ArrayList<RoadBookItemNew> mMybookList;
	/**
	 * Scale for the cover icon size and its drawing offset in generateBookImage, taken as half of
	 * RoadBookConfig.DENSITY.
	 */
	private float mImageScale;

	private BookListAdapter<RoadBookItemNew> bookListAdapter;
	/**
	 * Running DownloadThreads keyed by book id as a string: downBook adds them, completion removes
	 * them, and onPause stops and clears all of them.
	 */
	private HashMap<String, DownloadThread> mDownThreadMap;
	/**
	 * True between onResume and onPause; dialogs and download UI messages are sent only while it
	 * is set.
	 */
	private boolean mIsForeground;
	private View mSelectedBookView;
	/**
	 * Reset to zero on each resume, lowered when a DownloadThread completes, and compared with
	 * MAX_DOWN_COUNT before a tap is handled.
	 */
	private int mDownBookCount;

	/**
	 * Search title from the "mSearchTitle" extra, kept in a static field.
	 */
	public static String mTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		BottomTabView.sCurrentPageId = BottomTabView.HOME_PAGE_ID;
		setContentView(R.layout.search_result_page);
		// The page background comes from a bitmap decoded by the application object.
		findViewById(R.id.search_result_page).setBackgroundDrawable(
				MainApplication.getInstance().decodeSampledBitmapFromFile());

		((BottomTabView) findViewById(R.id.bottom)).setActivity(this);
		pre = getSharedPreferences("pre_down_state", MODE_PRIVATE);
		mDateFormat = new SimpleDateFormat("yyyy/MM/dd");
		// Network state is sampled once here; later taps use this stored value to choose between
		// the download and no-network dialogs.
		mNetWorkStatus = NetStatusHelper.checkNetwork(this);

		mImageScale = RoadBookConfig.DENSITY / 2;
		mBookListView = (ListView) findViewById(R.id.search_booklist_view);
		mBookListView.setItemsCanFocus(true);
		mDownThreadMap = new HashMap<String, DownloadThread>();

		Intent intent = getIntent();
		mTitle = intent.getStringExtra("mSearchTitle");
		// When the "data" extra is absent, mBookList stays null and the database insert below is
		// skipped.
		mBookList = (ArrayList<RoadBookItemNew>) intent
				.getSerializableExtra("data");
		if (mBookList != null) {
			DataBaseManager.getInstance().insertRoadBookList(mBookList);
		}
		
	}

	@Override
	public void onResume() {
		// Registered on every resume so controller download events reach this activity's handler.
		BookDownloadController.getInstance().setDownloadHandler(
				mBookDownloadHandler);
		mIsForeground = true;
		mDownBookCount = 0;
		Intent intent = getIntent();
		
		// The first resume creates and attaches the adapter; later resumes point the same adapter
		// at the current list and redraw it.
		if (bookListAdapter == null) {

			bookListAdapter = new BookListAdapter<RoadBookItemNew>(mBookList);
			mBookListView.setAdapter(bookListAdapter);

		} else {
			bookListAdapter.setList(mBookList);
			bookListAdapter.notifyDataSetChanged();
		}

		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		mIsForeground = false;
		// Stops every DownloadThread started by downBook and forgets them, so those threads do not
		// keep posting after the activity leaves the foreground.
		for (Iterator<Entry<String, DownloadThread>> iter = mDownThreadMap
				.entrySet().iterator(); iter.hasNext();) {
			Entry<String, DownloadThread> entry = iter.next();
			entry.getValue().setStop();
		}
		mDownThreadMap.clear();
		super.onPause();

		MobclickAgent.onPause(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A returnType of LOGIN_REG_SUCCESS marks the last tapped book as queued (state 1) and
		// saves it. super.onNewIntent is reached only when the extra is present.
		if (intent.hasExtra("returnType")) {
			int type = intent.getIntExtra("returnType", 0);
			switch (type) {
			case LOGIN_REG_SUCCESS:
				mSelectedItem.setDownState(1);
				mDataMgr.insertRoadBookItemToDb(mSelectedItem);
				break;
			}
			super.onNewIntent(intent);
		}

	}

	/**
	 * Applies DownloadThread messages to one slot view. The slot's tag is compared with the book
	 * id in the message because list rows are reused and the slot may now show another book.
	 */
	private class BookDownHandler extends Handler {
		private View mListItemView;

		public void setView(View v) {
			mListItemView = v;
		}

		/**
		 * MSG_DOWNLOAD_PROGRESS carries the percent in arg1 and the book id in arg2;
		 * MSG_DOWNLOAD_COMPLETE carries the book id in arg1.
		 */
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DOWNLOAD_PROGRESS:
				if (mListItemView.getTag() != null
						&& ((RoadBookItemNew) mListItemView.getTag()).getId() == msg.arg2) {
					if (mListItemView != null) {
						mListItemView.findViewById(R.id.book_progress)
								.setVisibility(View.VISIBLE);
						mListItemView.findViewById(R.id.book_progress_text)
								.setVisibility(View.VISIBLE);
						((RoadBookItemNew) mListItemView.getTag())
								.setDownloadProgress(msg.arg1);
						((TextView) mListItemView
								.findViewById(R.id.book_progress_text))
								.setText(String.valueOf(msg.arg1)
										+ "%");
					}
				}
				break;
			case MSG_DOWNLOAD_COMPLETE:
				if (mListItemView.getTag() != null
						&& ((RoadBookItemNew) mListItemView.getTag()).getId() == msg.arg1) {
					if (mListItemView != null) {
						mListItemView.findViewById(R.id.book_progress)
								.setVisibility(View.GONE);
						mListItemView.findViewById(R.id.book_progress_text)
								.setVisibility(View.GONE);
						// The row position is read before the adapter is replaced, so the list can
						// scroll back to it after the rebuild. It stays 0 if the lookup throws.
						int position = 0;
						try {
							position = mBookListView
									.getPositionForView(mListItemView);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// A fresh adapter makes every row bind again through setBookItem, which
						// rereads the stored state saved by onComplete.
						bookListAdapter = new BookListAdapter<RoadBookItemNew>(
								mBookList);
						mBookListView.setAdapter(bookListAdapter);
						mBookListView.setSelection(position);
						mDownThreadMap.remove(String
								.valueOf(((RoadBookItemNew) mListItemView
										.getTag()).getId()));
						mDownBookCount--;
						final RoadBookItemNew item = (RoadBookItemNew) mListItemView
								.getTag();
						// Fetches the finished book's info on a worker thread; request and
						// response errors are only printed.
						Thread t = new Thread() {
							public void run() {
								try {

									GetBook getBookRequest = new GetBook(
											RoadBookConfig.DEVICE_ID,
											item.getId(), "1", "0");
									mConn.getRoadBookInfo(getBookRequest);
								} catch (ConnectException e) {
									e.printStackTrace();
								} catch (ResponseDataException e) {
									e.printStackTrace();
								}
							};
						};
						t.start();
					}
				}
				break;
			}
		}
	}

	/**
	 * Managed dialogs are built once per id. The download and file-missed confirmations both mark
	 * mSelectedItem as queued and pass mSelectedBookView to the controller.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_DOWNLOAD_BOOK:
			AlertDialog.Builder builder_down = new AlertDialog.Builder(this);
			builder_down.setTitle(R.string.hint);
			builder_down.setPositiveButton(getString(R.string.confirm),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							mSelectedItem
									.setDownState(1);
							getBook(mSelectedBookView);
						}
					});
			builder_down.setNegativeButton(getString(R.string.cancel), null);

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.download_dialog_view, null);
			builder_down.setView(layout);
			dialog = builder_down.create();

			break;
		case DIALOG_FILE_MISSED:
			AlertDialog.Builder diallog_fille_missed = new AlertDialog.Builder(
					this);
			diallog_fille_missed.setTitle(R.string.hint);
			diallog_fille_missed.setMessage(R.string.file_missed);
			diallog_fille_missed.setPositiveButton(
					getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mSelectedItem
									.setDownState(1);
							getBook(mSelectedBookView);
						}
					});
			diallog_fille_missed.setNegativeButton(getString(R.string.cancel),
					null);
			dialog = diallog_fille_missed.create();

			break;
		case DIALOG_NONETWORK:
			AlertDialog.Builder builder_net = new AlertDialog.Builder(this);
			builder_net.setTitle(R.string.hint);
			builder_net.setMessage(R.string.noNetwork);
			builder_net.setNegativeButton(getString(R.string.confirm), null);
			dialog = builder_net.create();
		}

		return dialog;
	}

	/**
	 * Prepare a custom Dialog
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		// Called on every show, so the text always names the current mSelectedItem. For example, a
		// size of 5242880 bytes prints as "5.00M". Any exception, such as a missing text view, is
		// swallowed.
		case DIALOG_DOWNLOAD_BOOK:
			try {
				TextView text = (TextView) ((AlertDialog) dialog)
						.findViewById(R.id.download_dialog_text);

				text.setText(getString(R.string.confirm_down_book)
						+ mSelectedItem.getName()
						+ "("
						+ String.format("%.2fM",
								mSelectedItem.getSize() / 1048576f) + ") ?");
			} catch (Exception e) {
			}

			break;
		}
	}

	/**
	 * Skips the request while the activity is not in the foreground.
	 */
	private void safeShowDialog(int id) {
		if (mIsForeground) {
			showDialog(id);
		}
	}

	/**
	 * Removing the dialog after dismissing it makes the next show rebuild it through
	 * onCreateDialog. The exception thrown when the dialog was never shown is printed and ignored.
	 */
	private void safeDismissDialog(int id) {
		try {
			dismissDialog(id);
			removeDialog(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View arg0) {

	}

	/**
	 * Draws the scaled icon onto the book background, inset by 12 × scale on both axes. It adds
	 * the new tag when isNew is 0 and a half-transparent black wash (alpha 0x80) when the book is
	 * not downloaded. The result is then rotated 10 degrees about its bottom-left corner, which
	 * gives a larger bounding bitmap.
	 */
	private Bitmap generateBookImage(Bitmap bitmap, int isNew, boolean isDown) {
		Bitmap iconSmall = Bitmap.createScaledBitmap(bitmap,
				(int) (bitmap.getWidth() * mImageScale),
				(int) (bitmap.getHeight() * mImageScale), true);
		Bitmap bg = BitmapFactory.decodeResource(getResources(),
				R.drawable.book_bg);

		Bitmap resultBitmap = Bitmap.createBitmap(bg.getWidth(),
				bg.getHeight(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(resultBitmap);
		canvas.drawBitmap(bg, 0, 0, null);
		canvas.drawBitmap(iconSmall,
				(int) (12 * mImageScale), (int) (12 * mImageScale), null);

		if (isNew == 0) {
			Bitmap bgNewTag = BitmapFactory.decodeResource(getResources(),
					R.drawable.tag_new);

			canvas.drawBitmap(
					bgNewTag,
					0, 0, null);
		}
		if (!isDown) {
			canvas.drawColor(0x80000000);
		}
		Matrix m = new Matrix();
		m.setRotate(10, 0, resultBitmap.getHeight());
		Bitmap rotatedBitmap = Bitmap.createBitmap(resultBitmap, 0, 0,
				resultBitmap.getWidth(), resultBitmap.getHeight(), m, true);
		return rotatedBitmap;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	private byte[] getIconData(String mIconUrl) throws Exception {
		return null;
	}

	/**
	 * Receives DownloadThread callbacks and forwards them as messages to its BookDownHandler.
	 * mBookItemId is fixed at construction, so later callbacks can tell whether the view still
	 * shows the book being downloaded.
	 */
	private class BookDownloadListener implements DownloadListener {

		private BookDownHandler mHandler;
		private View mView;
		private int mBookItemId;

		public BookDownloadListener(View view) {
			this.mView = view;
			mHandler = new BookDownHandler();
			mBookItemId = ((RoadBookItemNew) mView.getTag()).getId();
		}

		public void setView(View view) {
			this.mView = view;
		}

		@Override
		public void onComplete(DownloadInfo info) {
			// Download state is saved only when the view still holds this book: the file is marked
			// present, the state is set to 2, and the size is set to the downloaded total.
			RoadBookItemNew item = ((RoadBookItemNew) mView.getTag());
			if (item.getId() == mBookItemId) {
				item.setExist("1");
				item.setDownState(2);
				item.setSize((int) info.getTotalSize());
				mDataMgr.insertRoadBookItemToDb(item);
			}

			// The UI message is sent only while the activity is in the foreground; the database
			// update above happens either way.
			if (mIsForeground) {
				mHandler.setView(mView);
				Message msg = new Message();
				msg.what = MSG_DOWNLOAD_COMPLETE;
				msg.arg1 = mBookItemId;
				mHandler.sendMessage(msg);
			}
		}

		@Override
		public void onException(DownloadInfo info, String msg) {

		}

		@Override
		public void onProgressUpdate(long currentLength, long totalLength) {

			if (mIsForeground) {
				// Integer percent, for example 2,500,000 of 10,000,000 bytes gives 25.
				int progress = (int) (100 * currentLength / totalLength);
				mHandler.setView(mView);
				Message msg = new Message();
				msg.what = MSG_DOWNLOAD_PROGRESS;
				msg.arg1 = progress;
				msg.arg2 = mBookItemId;
				mHandler.sendMessage(msg);
			}
		}

		@Override
		public void onStarted(DownloadInfo info) {
			// If the view still shows this book, the icon data is filled in and the item is saved
			// on a separate thread, so the callback is not blocked by storage work.
			final RoadBookItemNew item = ((RoadBookItemNew) mView.getTag());
			if (item.getId() == mBookItemId) {

				Thread tmpThread = new Thread() {
					public void run() {
						try {
							item.setIconData(getIconData(item.getmIconUrl()));
						} catch (Exception e) {
							e.printStackTrace();
						}
						mDataMgr.insertRoadBookItemToDb(item);
					};
				};
				tmpThread.start();
			}
		}

	}

	/**
	 * Passes the slot view to the controller singleton, which gets the book from its tag.
	 */
	private void getBook(View view) {
		BookDownloadController c = BookDownloadController.getInstance();
		c.getBook(view);
	}

	/**
	 * The thread is put in mDownThreadMap before it starts, so onPause can always find and stop
	 * it.
	 */
	private void downBook(View view, DownloadInfo info) {
		RoadBookItemNew item = (RoadBookItemNew) view.getTag();
		DownloadThread thread = new DownloadThread(info,
				new BookDownloadListener(view));
		mDownThreadMap.put(String.valueOf(item.getId()), thread);
		thread.start();
	}

	/**
	 * Starts a DownloadThread for its view when MSG_GET_BOOK_INFO arrives. setDownloadInfo must be
	 * called before that message is sent, or downBook receives a null info.
	 */
	private class BookInfoHandler extends Handler {

		private DownloadInfo mInfo;
		private View mView;

		public BookInfoHandler(View view) {
			mView = view;
		}

		public void setDownloadInfo(DownloadInfo info) {
			mInfo = info;
		}

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GET_BOOK_INFO:
				downBook(mView, mInfo);
				break;

			}
		}
	}

	/**
	 * Reloads the slot's cover from its tagged book, for example after the file was found missing.
	 */
	private void updateItemView(View view) {
		RoadBookItemNew item = (RoadBookItemNew) view.getTag();
		WebImageView bmImage = (WebImageView) view
				.findViewById(R.id.booklist_book);
		bmImage.setImageUrl(item);
	}

	/**
	 * A directory named by the book id under BOOK_FILE_PATH opens in the HTML viewer; otherwise
	 * the book is looked up as a PDF. mSelectedItem supplies the name shown by either viewer.
	 */
	private void showHtmlDocument(int id) {
		File file = new File(RoadBookConfig.BOOK_FILE_PATH, String.valueOf(id));
		if (file.exists() && file.isDirectory()) {
			Intent intent = new Intent();
			intent.setClass(SearchResultActivity.this, HtmlViewerActivity.class);
			intent.putExtra("bookName", mSelectedItem.getName());
			intent.putExtra("bookId", id);
			startActivity(intent);
		} else {
			showPdfDocument(id);
		}
	}

	private void showPdfDocument(int id) {
		File file = new File(RoadBookConfig.BOOK_FILE_PATH,
				String.valueOf(id) + ".pdf");
		// A missing PDF marks the book as not present and goes through mHandler, which refreshes
		// the slot and offers to download the book again.
		if (file.exists()) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
			intent.setClass(SearchResultActivity.this, PdfViewerActivity.class);
			intent.putExtra("bookName", mSelectedItem.getName());
			intent.putExtra("bookId", id);
			startActivity(intent);
		} else {
			mSelectedItem.setExist("0");
			mHandler.sendEmptyMessage(MSG_FILE_MISSED);
		}
	}

	/**
	 * Created with the activity, so it runs file-missed handling on the main thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_FILE_MISSED:
				updateItemView(mSelectedBookView);
				safeShowDialog(DIALOG_FILE_MISSED);
				break;
			}
		}
	};

	/**
	 * Handles taps on book slots. Only RelativeLayout slots carry a book tag; other views are
	 * ignored.
	 */
	private class BookClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			if (!(v instanceof RelativeLayout)) {
				return;
			}
			// Refused while mDownBookCount is at least MAX_DOWN_COUNT (3).
			if (mDownBookCount >= MAX_DOWN_COUNT) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.max_down_count), 2000).show();
				return;
			}
			mSelectedItem = (RoadBookItemNew) v.getTag();
			mSelectedBookView = v;
			if (mSelectedItem.getDownState() == 1) {
				// already queued or downloading
				return;
			} else if (!mSelectedItem.exist()) {
				if (mNetWorkStatus) {
					safeShowDialog(DIALOG_DOWNLOAD_BOOK);
				} else {
					safeShowDialog(DIALOG_NONETWORK);
				}
			} else {
				// State 3 means a newer version was found for a book already on disk; the user can
				// update it or open the current copy.
				if (mSelectedItem.getDownState() == 3) {
					new AlertDialog.Builder(SearchResultActivity.this)
							.setTitle("提示")
							.setMessage(
									"该攻略有最新的内容发布，需要立即更新吗？ 大小("
											+ String.format(
													"%.2fM",
													mSelectedItem.getSize() / 1048576f)
											+ ")")
							.setPositiveButton(
									"立即更新",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// The update marks the book queued and absent, deletes
											// the old PDF, saves the change and redraws. The
											// redraw then relies on setBookItem reading state 1
											// back from storage and calling getBook for the slot.
											mSelectedItem
													.setDownState(1);
											mSelectedItem.setExist("0");
											File oldFile = new File(
													RoadBookConfig.BOOK_FILE_PATH
															+ mSelectedItem
																	.getId()
															+ ".pdf");
											if (oldFile.exists()) {
												oldFile.delete();
											}
											mDataMgr.updateRoadBookItemToDb(mSelectedItem,
													"");
											updateListView();
										}
									})
							.setNegativeButton("直接打开",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// The current document id is set before opening. A
											// non-empty zip file name means the book is opened as
											// HTML.
											RoadBookConfig.CURRENT_DOCUMENT_ID = mSelectedItem
													.getId();
											if (!TextUtils
													.isEmpty(mSelectedItem.getZipFile())) {
												showHtmlDocument(RoadBookConfig.CURRENT_DOCUMENT_ID);
											} else {
												showPdfDocument(RoadBookConfig.CURRENT_DOCUMENT_ID);
											}

										}
									}).create().show();
				} else {
					// A downloaded book with no pending update opens directly, chosen the same way
					// as above.
					RoadBookConfig.CURRENT_DOCUMENT_ID = mSelectedItem.getId();
					if (!TextUtils.isEmpty(mSelectedItem.getZipFile())) {
						showHtmlDocument(RoadBookConfig.CURRENT_DOCUMENT_ID);
					} else {
						showPdfDocument(RoadBookConfig.CURRENT_DOCUMENT_ID);
					}
				}
			}
		}
	}

	private static final int MAX_DOWN_COUNT = 3;

	/**
	 * Shows each string in a more_list_item row, with the row position as the view tag.
	 */
	private class ThemeListAdapter extends BaseAdapter {

		private ArrayList<String> listItems;
		private LayoutInflater inflater;

		public ThemeListAdapter() {
			this.listItems = listItems;

			inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return listItems.size();
		}

		@Override
		public Object getItem(int position) {
			return listItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String item = listItems.get(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.more_list_item, parent,
						false);
			}
			convertView.setTag(position);
			TextView textView = (TextView) convertView
					.findViewById(R.id.more_list_item_text);
			textView.setText(item);

			return convertView;
		}
	}

	/**
	 * Visible rows bind again through setBookItem, which picks up changed download states.
	 */
	private void updateListView() {
		bookListAdapter.notifyDataSetChanged();
	}

	/**
	 * Receives controller events. msg.obj is an HttpRequestTask whose tag holds the slot view and
	 * the book it was started for.
	 */
	private BookDownloadHandler mBookDownloadHandler = new BookDownloadHandler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			try {
				HttpRequestTask task = (HttpRequestTask) msg.obj;
				BookDownloadController.BookDownloadPair pair = (BookDownloadController.BookDownloadPair) task.getTag();
				View v = pair.mView;
				RoadBookItemNew item = pair.mItem;
				// Progress and added events touch the view only while it is shown and still holds
				// the same book, since slot views are reused.
				switch (msg.what) {
				// While downloading, the seal is hidden and the progress bar and percent text show
				// the task's progress.
				case DataRequestEngine.REQUEST_INPROGRESS:
					if (v.isShown()) {
						if (((RoadBookItemNew) v.getTag()).getId() != item
								.getId()) {
							return;
						}
						v.findViewById(R.id.book_seal).setVisibility(View.GONE);
						ProgressBar bookProgress = (ProgressBar) v
								.findViewById(R.id.book_progress);
						bookProgress.setVisibility(View.VISIBLE);
						v.findViewById(R.id.book_progress_text).setVisibility(
								View.VISIBLE);
						((RoadBookItemNew) v.getTag()).setDownloadProgress(task
								.getProgress());
						((TextView) v.findViewById(R.id.book_progress_text))
								.setText(String.valueOf(task
												.getProgress())
										+ "%");
						bookProgress.setProgress(task.getProgress());
					}
					break;
				// A newly queued task hides the bar and shows a fixed status text in place of the
				// percent.
				case DataRequestEngine.REQUEST_ADDED:
					if (v.isShown()) {
						if (((RoadBookItemNew) v.getTag()).getId() != item
								.getId()) {
							return;
						}
						v.findViewById(R.id.book_seal).setVisibility(View.GONE);
						v.findViewById(R.id.book_progress).setVisibility(
								View.GONE);
						v.findViewById(R.id.book_progress_text).setVisibility(
								View.VISIBLE);
						((TextView) v.findViewById(R.id.book_progress_text))
								.setText("等待中");
					}
					break;
				// On success all overlays are hidden, whether or not the slot is shown and
				// whatever book it holds.
				case DataRequestEngine.REQUEST_SUCCESS:
					v.findViewById(R.id.book_seal).setVisibility(View.GONE);
					v.findViewById(R.id.book_progress).setVisibility(View.GONE);
					v.findViewById(R.id.book_progress_text).setVisibility(
							View.GONE);
					break;
				// Failure or cancel redraws the whole list so slots return to their stored state.
				case DataRequestEngine.REQUEST_FAILURE:
				case DataRequestEngine.REQUEST_CANCEL:
					updateListView();
					break;
				}
			} catch (Exception e) {

			}

		};
	};

	/**
	 * Puts six books in each list row. Row r covers list indexes 6r to 6r+5.
	 */
	private class BookListAdapter<E extends RoadBookItemNew> extends BaseAdapter {

		private ArrayList<E> mAdapterList;
		private LayoutInflater inflater;
		private BookClickListener mBookClickListener;

		public BookListAdapter(ArrayList<E> list) {
			this.mAdapterList = list;

			inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			mBookClickListener = new BookClickListener();
		}

		public void setList(ArrayList<E> list) {
			mAdapterList = list;
		}

		/**
		 * For example, 13 books give ceil(13 / 6) = 3 rows. An empty list still gives one row,
		 * whose slots are all cleared.
		 */
		@Override
		public int getCount() {
			int ret = (int) Math.ceil(mAdapterList.size() / 6d);
			if (ret == 0) {
				ret++;
			}
			return ret;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private void setBookItem(View item, RoadBookItemNew book) {
			// A null book clears the reused slot's tag, click handler, image and progress, so it
			// shows nothing from its earlier book.
			if (book == null) {
				
				item.setTag(null);
				item.setOnClickListener(null);
				((ImageView) item.findViewById(R.id.booklist_book))
						.setImageBitmap(null);
				item.findViewById(R.id.book_progress).setVisibility(View.GONE);
				item.findViewById(R.id.book_progress_text).setVisibility(
						View.GONE);
				return;
			}
			
			item.setOnClickListener(mBookClickListener);
			
			if ((System.currentTimeMillis() / 1000 - book.getLasttime()) < 30 * 24 * 60 * 60) {
			}
			// The stored copy, when one exists, is updated from the search result and then shown
			// in place of it.
			RoadBookItemNew tmpBook = mDataMgr.getBookFormDb(book.getId());
			WebImageView bmImage = (WebImageView) item
					.findViewById(R.id.booklist_book);
			if (tmpBook != null) {
				if (!book.getmIconUrl().equals(tmpBook.getmIconUrl())) {
					tmpBook.setmIconUrl(book.getmIconUrl());
					mDataMgr.updateRoadBookItemToDb(tmpBook,
							"icon");
				}
				
				// Versions are compared as integers. For example, result ver "5" against stored
				// ver "4" with the file present takes the new ver, time and file and sets state 3,
				// so the next tap offers the update. A book that is absent and in state 1 or 3 is
				// left unchanged.
				if (Integer.valueOf(book.getVer()) > Integer.valueOf(tmpBook
						.getVer())
						&& (tmpBook.exist() || (tmpBook.getDownState() != 3 && tmpBook
								.getDownState() != 1))) {
					tmpBook.setVer(book.getVer());
					tmpBook.setLasttime(book.getLasttime());
					tmpBook.setmFile(book.getmFile());
					if (tmpBook.exist()) {
						tmpBook.setDownState(3);
					}
					mDataMgr.updateRoadBookItemToDb(tmpBook,
							"ver");
				}
				// The last time alone is also kept in sync with the search result.
				if (book.getLasttime() != tmpBook.getLasttime()) {
					tmpBook.setLasttime(book.getLasttime());
					mDataMgr.updateRoadBookItemToDb(tmpBook, "");
				}
				book = tmpBook;
			}
			
			bmImage.setImageUrl(book);
			item.setTag(book);
			// A book that is not on disk shows its seal unless it is queued (state 1). A queued
			// book shows either live progress or the fixed status text.
			if (!book.exist()) {
				item.findViewById(R.id.book_seal).setVisibility(View.VISIBLE);

				if (book.getDownState() == 1) {
					item.findViewById(R.id.book_progress_text).setVisibility(
							View.VISIBLE);
					item.findViewById(R.id.book_seal).setVisibility(View.GONE);
					if (BookDownloadController.getInstance().isDownloading(book)) {
						ProgressBar bookProgress = (ProgressBar) item
								.findViewById(R.id.book_progress);
						int progress = 0;

						// Progress is taken from the partial file's length against the book size.
						// For example, 3,000,000 of 12,000,000 bytes gives 25%, and a partial file
						// at or above the size leaves it at 0.
						File tmpFile = new File("/sdcard/mfw/roadbook/tmp/"
								+ book.getId() + ".tmp");

						if (tmpFile.length() < book.getSize()) {
							progress = (int) (100 * tmpFile.length() / book
									.getSize());
						}
						((TextView) item.findViewById(R.id.book_progress_text))
								.setText(String.valueOf(progress) + "%");
						bookProgress.setProgress(progress);
						bookProgress.setVisibility(View.VISIBLE);
					} else {
						item.findViewById(R.id.book_progress).setVisibility(
								View.GONE);
						((TextView) item.findViewById(R.id.book_progress_text))
								.setText("等待中");
					}

					// Every bind of a queued book passes this slot to the controller again.
					getBook(item);
				}
			} else {
				// A downloaded book shows no seal or progress.
				item.findViewById(R.id.book_seal).setVisibility(View.GONE);
				item.findViewById(R.id.book_progress).setVisibility(View.GONE);
				item.findViewById(R.id.book_progress_text).setVisibility(
						View.GONE);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A negative position returns the recycled view unchanged.
			if (position < 0) {
				return convertView;
			}
			
			
			RoadBookItemNew book6 = null;
			RoadBookItemNew book5 = null;
			RoadBookItemNew book4 = null;
			RoadBookItemNew book3 = null;
			RoadBookItemNew book2 = null;
			RoadBookItemNew book1 = null;
			// Indexes past the end leave their book null. For example, 8 books on row 1 fill only
			// books 1 and 2, from indexes 6 and 7.
			if ((position * 6) < mAdapterList.size()) {
				book1 = (RoadBookItemNew) mAdapterList.get(position * 6);
			}
			if (((position * 6) + 1) < mAdapterList.size()) {
				book2 = (RoadBookItemNew) mAdapterList.get(position * 6 + 1);
			}
			if (((position * 6) + 2) < mAdapterList.size()) {
				book3 = (RoadBookItemNew) mAdapterList.get(position * 6 + 2);
			}
			if (((position * 6) + 3) < mAdapterList.size()) {
				book4 = (RoadBookItemNew) mAdapterList.get(position * 6 + 3);
			}
			if (((position * 6) + 4) < mAdapterList.size()) {
				book5 = (RoadBookItemNew) mAdapterList.get(position * 6 + 4);
			}
			if (((position * 6) + 5) < mAdapterList.size()) {
				book6 = (RoadBookItemNew) mAdapterList.get(position * 6 + 5);
			}

			// Recycled rows are reused; a view without the expected slot ids is replaced by a
			// freshly inflated row.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.book_list_item_view,
						parent, false);
			}
			View item1 = convertView.findViewById(R.id.book1_layout);
			if (item1 != null) {
				setBookItem(item1, book1);
			} else {
				convertView = inflater.inflate(R.layout.book_list_item_view,
						parent, false);
				View item = convertView.findViewById(R.id.book1_layout);
				if (item != null) {
					setBookItem(item, book1);
				}
			}

			// Slots two to six are hidden when they have no book, and shown again when a reused
			// row receives one.
			View item2 = convertView.findViewById(R.id.book2_layout);
			if (book2 == null) {
				item2.setVisibility(View.GONE);
			} else if (item2 != null) {
				item2.setVisibility(View.VISIBLE);
			}
			if (item2 != null) {
				setBookItem(item2, book2);
			} else {
				convertView = inflater.inflate(R.layout.book_list_item_view,
						parent, false);
				View item = convertView.findViewById(R.id.book2_layout);
				if (item != null) {
					setBookItem(item, book2);
				}
			}

			View item3 = convertView.findViewById(R.id.book3_layout);
			if (book3 == null) {
				item3.setVisibility(View.GONE);
			} else if (item3 != null) {
				item3.setVisibility(View.VISIBLE);
			}
			if (item3 != null) {
				setBookItem(item3, book3);
			} else {
				convertView = inflater.inflate(R.layout.book_list_item_view,
						parent, false);
				View item = convertView.findViewById(R.id.book3_layout);
				if (item != null) {
					setBookItem(item, book3);
				}
			}

			View item4 = convertView.findViewById(R.id.book4_layout);
			if (book4 == null) {
				item4.setVisibility(View.GONE);
			} else if (item4 != null) {
				item4.setVisibility(View.VISIBLE);
			}
			if (item4 != null) {
				setBookItem(item4, book4);
			} else {
				convertView = inflater.inflate(R.layout.book_list_item_view,
						parent, false);
				convertView.findViewById(R.id.book4_layout);
				if (item4 != null) {
					setBookItem(item4, book4);
				}
			}

			View item5 = convertView.findViewById(R.id.book5_layout);
			if (book5 == null) {
				item5.setVisibility(View.GONE);
			} else if (item5 != null) {
				item5.setVisibility(View.VISIBLE);
			}
			if (item5 != null) {
				setBookItem(item5, book5);
			} else {
				convertView = inflater.inflate(R.layout.book_list_item_view,
						parent, false);
				item5 = convertView.findViewById(R.id.book5_layout);
				if (item5 != null) {
					setBookItem(item5, book5);
				}
			}

			View item6 = convertView.findViewById(R.id.book6_layout);
			if (book6 == null) {
				item6.setVisibility(View.GONE);
			} else if (item6 != null) {
				item6.setVisibility(View.VISIBLE);
			}
			if (item6 != null) {
				setBookItem(item6, book6);
			} else {
				convertView = inflater.inflate(R.layout.book_list_item_view,
						parent, false);
				item6 = convertView.findViewById(R.id.book6_layout);
				if (item6 != null) {
					setBookItem(item6, book6);
				}
			}

			return convertView;
		}
	}

}
