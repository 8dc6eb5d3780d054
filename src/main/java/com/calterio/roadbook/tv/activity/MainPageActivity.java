/*
 * Runs the app's home screen: three book columns fed by the server (types 0, 1 and 2) and a theme
 * list (type 5), switched by the page_id extra in onNewIntent. Worker threads call ConnectManager,
 * merge results into the local database through DataBaseManager, and post Messages back to the UI
 * thread on mUpdateListHandler, mHandler or mCityListHandler. Each column keeps its own cached
 * list, page counter, scroll position and city-spinner index in fields, and one shared
 * BookListAdapter swaps between them. The adapter lays out six books per row and, in setBookItem,
 * reconciles each server item with its stored copy and hands downloads to BookDownloadController,
 * whose events come back to mBookDownloadHandler. Tapping a book asks to download it or opens it
 * as HTML or PDF; search text and theme taps open SearchResultActivity.
 */
package com.calterio.roadbook.tv.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.calterio.library.engine.DataRequestEngine;
import com.calterio.library.engine.DataRequestTask.HttpRequestTask;
import com.calterio.roadbook.tv.MainApplication;
import com.calterio.roadbook.tv.R;
import com.calterio.roadbook.tv.connect.ConnectManager;
import com.calterio.roadbook.tv.connect.download.BookDownloadController;
import com.calterio.roadbook.tv.connect.download.BookDownloadHandler;
import com.calterio.roadbook.tv.connect.download.DownloadThread;
import com.calterio.roadbook.tv.connect.request.GetAd;
import com.calterio.roadbook.tv.connect.request.GetBookListNew;
import com.calterio.roadbook.tv.connect.request.GetKeyWordOrMdd;
import com.calterio.roadbook.tv.connect.response.CheckUpdate;
import com.calterio.roadbook.tv.connect.response.MddItem;
import com.calterio.roadbook.tv.connect.response.ResponseAd;
import com.calterio.roadbook.tv.database.DBAdapter;
import com.calterio.roadbook.tv.database.DataBaseManager;
import com.calterio.roadbook.tv.database.RoadBookItemNew;
import com.calterio.roadbook.tv.global.RoadBookConfig;
import com.calterio.roadbook.tv.htmlviewer.HtmlViewerActivity;
import com.calterio.roadbook.tv.push.ResponsePush;
import com.calterio.roadbook.tv.ui.BottomTabView;
import com.calterio.roadbook.tv.ui.RoadBookListView;
import com.calterio.roadbook.tv.ui.WebImageView;
import com.calterio.roadbook.tv.util.helper.NetStatusHelper;
import com.calterio.utility.MfwLog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.lanreren.pdfdroid.PdfViewerActivity;

/**
 * 首页面<br>
 * 包括新攻略、国内、国际攻略列表及主题列表
 */
public class MainPageActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private static final int DEFAULT_BUFFER_SIZE = 1024;
	private static final float TARGET_HEAP_UTILIZATION = 0.75F;

	// dialog标识
	private static final int DIALOG_SEARCHING = 1;
	private static final int DIALOG_DOWNLOAD_BOOK = 2;
	private static final int DIALOG_FILE_MISSED = 3;
	private static final int DIALOG_NONETWORK = 5;
	
	private static final int FROMPAGE_MAIN= 1;
	/**
	 * Matched against the returnType extra in onNewIntent; on a match the book picked earlier is
	 * stored with download state 1.
	 */
	private static final int LOGIN_REG_SUCCESS = 5;

	// message标识
	/** 获取攻略列表数据 */
	private static final int MSG_GET_BOOK_INFO = 0;

	/** 更新成功 */
	private static final int MSG_UPDATE_OK = 1;
	/** 更新失败 */
	private static final int MSG_UPDATE_FAIL = 2;
	/** 开始更新 */
	private static final int MSG_UPDATE_BEGIN = 3;

	/**下载进度更新 */
	private static final int MSG_DOWNLOAD_PROGRESS = 0;
	/** 下载完成 */
	private static final int MSG_DOWNLOAD_COMPLETE = 1;

	/**
	 * The codes from MSG_SEARCHING to MSG_FILE_MISSED are handled only by mHandler, so
	 * MSG_FILE_MISSED can share the value 1 with MSG_UPDATE_OK, which goes to mUpdateListHandler.
	 * A code only has to be distinct within its own handler.
	 */
	private static final int MSG_SEARCHING = 2;
	private static final int MSG_SEARCH_FAILED = 3;
	private static final int MSG_SEARCH_SUCCESS = 4;
	private static final int MSG_REFRESH_THEME = 5;
	private static final int MSG_REFRESH_BOOKLIST = 6;
	private static final int MSG_FILE_MISSED = 1;

	private SimpleDateFormat mDateFormat;

	private DataBaseManager mDataMgr;

	/**
	 * The current column: 0 for NEW_PAGE_ID, 1 for INCHINA_PAGE_ID, 2 for OUTCHINA_PAGE_ID and 5
	 * for THEME_PAGE_ID. Every handler and the adapter read it to choose the cached list, the page
	 * counter and the spinner index.
	 */
	private int mBookType;

	/**
	 * One adapter is shared by the three book columns. A column switch calls setList on it rather
	 * than building a new one, so anything that reads its list must set mBookType first.
	 */
	private BookListAdapter<RoadBookItemNew> bookListAdapter;

	private RoadBookListView mBookListView;

	private File mUnzipedFile;

	/**
	 * Created lazily on MSG_UPDATE_BEGIN and set back to null in hideUpdateListDialog, so the next
	 * city fetch builds a new dialog.
	 */
	private ProgressDialog mUpdateListDialog;

	/**
	 * Preference key in the "roadbookPre" file; initConfig copies its value into
	 * RoadBookConfig.LIST_LAST_TIME, using 0 when the key is absent.
	 */
	public static final String KEY_LAST_TIME = "listLastTime";

	// 分辨率
	private float mImageScale;

	// 网络连接客户端
	private ConnectManager mConn = ConnectManager.getInstance();

	// 按栏目缓存的旅游列表
	private ArrayList<RoadBookItemNew> mBookList;
	/**
	 * Holds the last page fetched by pull-to-refresh. It is only written into the database; the
	 * column list is then read back from the database.
	 */
	private ArrayList<RoadBookItemNew> mAddBookList;
	private ArrayList<RoadBookItemNew> mMybookList;
	/**
	 * Per-column caches. Null means the column has not been loaded yet, and onNewIntent then reads
	 * it from the database instead of restoring the scroll position.
	 */
	private ArrayList<RoadBookItemNew> mInList;
	private ArrayList<RoadBookItemNew> mOutList;
	private ArrayList<RoadBookItemNew> mCityBookList;
	/**
	 * City lists for the spinner. getCityList fetches each one once and keeps it; while a list is
	 * null, setSearchSpinner starts a fetch for it.
	 */
	private ArrayList<MddItem> cityListIn;
	private ArrayList<MddItem> cityListOut;
	

	/**
	 * mSearchTitle is the keyword read on the worker threads of searchBookList and onItemClick and
	 * passed on to SearchResultActivity. It is always set on the UI thread before the thread
	 * starts.
	 */
	private String mSearchText;
	private String mSearchTitle;

	private EditText mSearchET;
	private Button mSearchBT;

	// 选中的旅游,下载过程中会修改其下载状态
	private RoadBookItemNew mSelectedItem;

	// 选中的攻略视图
	private View mSelectedBookView;

	// 当前正在下载的书的数量
	private int mDownBookCount;

	/**
	 * Set only in onCreate and onResume, so a connection that changes while the page stays in
	 * front is not seen until the next resume.
	 */
	private boolean mNetWorkStatus = false;

	// 页面是否处于前台
	private boolean mIsForeground;
	private ViewFlipper mAdFlipper;
	GestureDetector gd;
	private BottomTabView tab;
	private SharedPreferences pre;
	private Spinner searchCitySpinner;
	int page_id;
	private boolean mIsUpdatingCanceled = false;
	private ListView mThemeListView;
	private ArrayList<String> mThemeList;
	/**
	 * Set to true just before the spinner listener is installed. The first selection callback then
	 * only records the index instead of fetching a city list.
	 */
	private boolean skipCitySelection;
	private ArrayList<ResponseAd> adlist;
	/**
	 * DownloadThreads by key; onPause stops each one and empties the map.
	 */
	private HashMap<String, DownloadThread> mDownThreadMap;
	/**
	 * BookClickListener refuses new taps once mDownBookCount reaches this value. onResume and
	 * MSG_REFRESH_BOOKLIST reset the counter to 0.
	 */
	private static final int MAX_DOWN_COUNT = 3;
	private InputMethodManager mInputMgr;
	private static boolean sIsInit = false;
	private LinearLayout searchLayout;
	/**
	 * Index 0 is the "all" entry. A value above 0 means a city filter is active: load-more is
	 * turned off, and the resume and download-failure paths only redraw the list instead of
	 * reloading it from the database.
	 */
	private int mInSpinnerIndex =0;
	private int mOutSpinnerIndex =0;
	/**
	 * First visible row of each column, saved on every click in onClick and restored by
	 * onNewIntent when the user returns to a cached column.
	 */
	private int mInListPosition = 0;
	private int mOutListPosition = 0;
	private int mNewListPosition = 0;
	/**
	 * Reset to 0 on each tab switch. mCityListHandler applies it when a city list arrives late, so
	 * a freshly built spinner shows the "all" entry.
	 */
	private int selectedCity;

	/**
	 * Holds one dot per ad; child i lights up when flipper child i, whose id is also i, is shown.
	 */
	private LinearLayout mAdIndicator;
	
	/**
	 * Number of pages loaded per column. It starts at 1 and grows only when a refresh returns at
	 * least one book. getCount allows page*8 rows.
	 */
	private int mPageNew=1;
	
	private int mPageIn=1;
	
	private int mPageOut=1;
	
	private int mAddLength;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Build.VERSION.SDK is the API level as a string. Below 15 the plain platform theme is
		// used, and it must be set before super.onCreate and setContentView to take effect.
		if (Integer.parseInt(Build.VERSION.SDK) < 15) {
			setTheme(android.R.style.Theme);
		}
		super.onCreate(savedInstanceState);
		// requestFeature has to run before setContentView, or the platform throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// 防止进入休眠状态
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Marks the new-books tab as current before the tab view is wired up below.
		BottomTabView.sCurrentPageId = BottomTabView.NEW_PAGE_ID;
		setContentView(R.layout.main_page);
		findViewById(R.id.main_page).setBackgroundDrawable(MainApplication.getInstance().decodeSampledBitmapFromFile());
		tab = (BottomTabView) findViewById(R.id.bottomview);
		tab.setActivity(this);
		pre = getSharedPreferences("pre_down_state", MODE_PRIVATE);
		gd = new GestureDetector(new MyTouch());

		mDataMgr = DataBaseManager.getInstance();

		// 检查网络
		mNetWorkStatus = NetStatusHelper.checkNetwork(this);

		mBookListView = (RoadBookListView) findViewById(R.id.booklist_view);
		// Pull-to-refresh on this list loads the next page of the current column through
		// BookListFreshListener.
		mBookListView.setonRefreshListener(new BookListFreshListener());
		// Each row holds six book cells with their own click listeners, so items inside a row must
		// be able to take focus.
		mBookListView.setItemsCanFocus(true);
		mDownThreadMap = new HashMap<String, DownloadThread>();
		// 主题所在列表
		mThemeListView = (ListView) findViewById(R.id.theme_list_view);

		mInputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		mSearchET = (EditText) findViewById(R.id.main_search_edit);
		// The Enter key acts as the search button. mSearchBT is assigned a few lines below, which
		// works because key events only arrive after onCreate has returned.
		mSearchET.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean res = false;
				// Only ACTION_DOWN is handled, so one key press starts one search rather than one
				// on down and another on up.
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_ENTER) {
					onClick(mSearchBT);
					res = true;
				}
				return res;
			}
		});

		mSearchBT = (Button) findViewById(R.id.main_search);
		mSearchBT.setOnClickListener(this);

		// initConfig fills the display values before anything is drawn. initView must run before
		// onNewIntent, because the page-4 branch uses bookListAdapter whenever mBookList is
		// non-null. onNewIntent sets the search spinner for the mBookType it chose.
		initConfig();
		initView();
		// Type 0 fetches both the domestic and the international city list in the background.
		getCityList(0);
		if (getIntent() != null) {
			onNewIntent(getIntent());
		}

	}

	@Override
	public void onResume() {
		// The controller is a singleton, so it is re-pointed at this activity's handler each time
		// the page comes to the front.
		BookDownloadController.getInstance().setDownloadHandler(
				mBookDownloadHandler);
		// With a city filter on, the shown list came straight from the server and is never
		// reloaded from the database. Without a filter, the database is read only when no adapter
		// exists yet.
		if(mBookType == 1 && mInSpinnerIndex>0 || mBookType == 2 && mOutSpinnerIndex >0){
			if(bookListAdapter != null){
				bookListAdapter.notifyDataSetChanged();
			}
		}else if(bookListAdapter != null){
			bookListAdapter.notifyDataSetChanged();
		}else{
			updateListView(mBookType);
		}
		mNetWorkStatus = NetStatusHelper.checkNetwork(this);
		mIsForeground = true;
		// Restarts the per-visit download counter that BookClickListener compares against
		// MAX_DOWN_COUNT.
		mDownBookCount = 0;
		super.onResume();
		MobclickAgent.onResume(this);

	}
	@Override
	protected void onPause() {
		// Cleared first so that safeShowDialog drops dialogs that worker results ask for while the
		// page is in the background.
		mIsForeground = false;

		Iterator<Map.Entry<String, DownloadThread>> iter = mDownThreadMap.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, DownloadThread> entry = iter.next();
			entry.getValue().setStop();
		}
		mDownThreadMap.clear();

		super.onPause();
		MobclickAgent.onPause(this);

	}

	@Override
	public void onBackPressed() {
		// Back never leaves the page directly. Confirming finishes the activity and then calls
		// MainApplication's exit.
		new AlertDialog.Builder(this).setTitle("退出提示").setMessage("确定退出旅游攻略吗？")
				.setPositiveButton("退出", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
						MainApplication.getInstance().exit();
					}
				}).setNegativeButton("取消", null).create().show();
	}

	


	/**
	 * onCreate calls this with the launch intent, and the platform calls it for later intents. A
	 * page_id extra switches the column, push_action shows a server notice, and returnType handles
	 * a login result.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent.hasExtra("page_id")) {
			// The default is never used, because hasExtra has just confirmed the key is present.
			page_id = intent.getIntExtra("page_id", BottomTabView.NEW_PAGE_ID);
			switch (page_id) {
			case BottomTabView.NEW_PAGE_ID:
				BottomTabView.sCurrentPageId = BottomTabView.NEW_PAGE_ID;
				tab.setBackground();
				mThemeListView.setVisibility(View.GONE);
				mBookListView.setVisibility(View.VISIBLE);
				mBookType = 0;
				mBookListView.setLoadMoreDisabled(false);
				try {
					if (mBookList == null) {
						updateListView(mBookType);
					} else {
						// bookListAdapter exists here because initView created it before the first
						// call to this method.
						bookListAdapter.setList(mBookList);
						bookListAdapter.notifyDataSetChanged();
						mBookListView.setSelection(mNewListPosition);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case BottomTabView.INCHINA_PAGE_ID:
				BottomTabView.sCurrentPageId = BottomTabView.INCHINA_PAGE_ID;
				tab.setBackground();
				mThemeListView.setVisibility(View.GONE);
				mBookListView.setVisibility(View.VISIBLE);
				mBookType = 1;
				selectedCity = 0;
				// Loading more is only disabled when a specific city (spinner index > 0) is
				// selected for this tab.
				if(mInSpinnerIndex >0){
					mBookListView.setLoadMoreDisabled(true);
				}
				try {
					// A column that has not been loaded yet is read from the database and scrolled
					// to the top.
					if (mInList == null) {
						updateListView(mBookType);
						mBookListView.setSelection(0);
					} else {
						bookListAdapter.setList(mInList);
						bookListAdapter.notifyDataSetChanged();
						mBookListView.setSelection(mInListPosition);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case BottomTabView.OUTCHINA_PAGE_ID:
				BottomTabView.sCurrentPageId = BottomTabView.OUTCHINA_PAGE_ID;
				tab.setBackground();
				mThemeListView.setVisibility(View.GONE);
				mBookListView.setVisibility(View.VISIBLE);
				mBookType = 2;
				selectedCity = 0;
				if(mOutSpinnerIndex >0){
					mBookListView.setLoadMoreDisabled(true);
				}
				try {
					if (mOutList == null) {
						updateListView(mBookType);
						mBookListView.setSelection(0);
					} else {
						bookListAdapter.setList(mOutList);
						bookListAdapter.notifyDataSetChanged();
						mBookListView.setSelection(mOutListPosition);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case BottomTabView.THEME_PAGE_ID:
				BottomTabView.sCurrentPageId = BottomTabView.THEME_PAGE_ID;
				tab.setBackground();
				mThemeListView.setVisibility(View.VISIBLE);
				mBookListView.setVisibility(View.GONE);
				selectedCity = 0;
				mBookType = 5;
				try {
					// With no cached themes, the list is fetched from the server, or offline
					// taken from the built-in ones; MSG_REFRESH_THEME then builds the adapter.
					if (mThemeList != null || !mNetWorkStatus) {
						updateListView(5);
					} else {
						getThemeList();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
		// Runs for every intent, after mBookType is set, so the spinner always matches the current
		// column, even when no page_id extra was sent.
		setSearchSpinner();

		DBAdapter.setDBPath("/sdcard/mfw/roadbook/newdb/", "database");

		if (intent.hasExtra("push_action")) {
			final String pushAction = intent
					.getStringExtra("push_action");
			if(pushAction != null && pushAction.equals("notification"))
			{
			// The notice payload comes in the "data" extra as a serialized ResponsePush.
			final ResponsePush res = (ResponsePush)intent.getSerializableExtra("data");
			if(res.getCommand()!=null){
				// Only the text before the first ':' chooses the branch. A "url" command shows the
				// message and opens the link on confirm; anything else shows the message with a
				// single button.
				String[] notifiytype = res.getCommand().split(":");
				if(notifiytype[0].equals("url")){
					new AlertDialog.Builder(this).setTitle(R.string.hint)
							.setMessage(res.getMsgContent())
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// split("url:")[1] keeps the text after the prefix; for
									// example, a command "url:abc" splits into "" and "abc", and
									// "abc" is parsed as the Uri.
									Uri uri = Uri.parse(res.getCommand().split("url:")[1]);
									Intent i = new Intent(Intent.ACTION_VIEW,uri);
									startActivity(i);		
								}
							})
							.setNegativeButton(R.string.cancel, null).create()
							.show();
				}
				else {
					new AlertDialog.Builder(this).setTitle(R.string.hint)
					.setMessage(res.getMsgContent())
					.setPositiveButton(R.string.confirm, null)
					.create()
					.show();
				}
					
			}
			else {
				new AlertDialog.Builder(this).setTitle(R.string.hint)
				.setMessage(res.getMsgContent())
				.setPositiveButton(R.string.confirm, null)
				.create()
				.show();
			}
			}
			else if(pushAction != null && (pushAction.endsWith("checkupdate"))){
				final CheckUpdate update = (CheckUpdate) intent.getSerializableExtra("data");
				new AlertDialog.Builder(this).setTitle(R.string.version)
				.setMessage(update.getIntro())
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Uri uri = Uri.parse(update.getUrl().toString());
						Intent i = new Intent(Intent.ACTION_VIEW,uri);
						startActivity(i);		
					}
				})
				.setNegativeButton(R.string.cancel, null).create()
				.show();
			}
		}
		else if(intent.hasExtra("returnType")){
			// mSelectedItem must already be set by an earlier book tap for the LOGIN_REG_SUCCESS
			// case to work.
			int type = intent.getIntExtra("returnType", 0);
			switch (type) {
				case LOGIN_REG_SUCCESS:
					mSelectedItem.setDownState(1);
					mDataMgr.insertRoadBookItemToDb(mSelectedItem);
					break;
				default:
					break;
			}
			
		}
	}

	/**
	 * Runs before initView so that RoadBookConfig.DENSITY, RoadBookConfig.WIDTH and mImageScale
	 * are ready before any cover or ad is drawn.
	 */
	private void initConfig() {
		RoadBookConfig.LIST_LAST_TIME = getSharedPreferences("roadbookPre",
				MODE_PRIVATE).getInt(KEY_LAST_TIME, 0);
		mDateFormat = new SimpleDateFormat("yyyy/MM/dd");

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		RoadBookConfig.DENSITY = dm.density;
		RoadBookConfig.WIDTH = dm.widthPixels;
		// Half the density; for example, density 1.5 gives 0.75 and density 2.0 gives 1.0, which
		// leaves bitmaps at their own size.
		mImageScale = RoadBookConfig.DENSITY / 2;
	}

	private void initView() {
		mBookType = 0;
		// The stored list is shown at once, so the page has content offline, before any server
		// reply arrives.
		mBookList = DataBaseManager.getInstance().getBookListFormDb(0);
		bookListAdapter = new BookListAdapter<RoadBookItemNew>(mBookList);
		mBookListView.setAdapter(bookListAdapter);
		new Thread() {
			public void run() {
				try {
					// Runs on a worker thread. The results come back through mUpdateListHandler to
					// the UI thread. It requests each tab's first page, 24 books per page.
					getListFromServer(0, mPageNew, 24, "", "");
					getListFromServer(1, mPageIn, 24, "", "");
					getListFromServer(2, mPageOut, 24, "", "");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Handler codes used: MSG_UPDATE_BEGIN shows the progress dialog (only when filtering by city,
	 * mdd non-empty), MSG_UPDATE_OK delivers the list in obj, MSG_UPDATE_FAIL reports an empty
	 * result or an error. arg1 carries
	 * the type, so the receiver can tell which column the result belongs to.
	 */
	private void getListFromServer(int type, int page, int num, String key, String mdd) {
		Message msg;
		try {
			// Only a city-filtered request shows the progress dialog; plain page loads run
			// silently.
			if (!TextUtils.isEmpty(mdd)) {
				mUpdateListHandler.sendEmptyMessage(MSG_UPDATE_BEGIN);
			}
			ArrayList<RoadBookItemNew> list = mConn.getRoadBookListNew(new GetBookListNew(RoadBookConfig.DEVICE_ID, type + "", key, mdd, page+"", num+"")).getBookList();
			msg = new Message();
			msg.arg1 = type;
			msg.arg2 = page;
			// City results are sent as received. Unfiltered results go through mergeBookList, so
			// the column shows the database's list for that type, with each book's stored state.
			if (list != null && list.size() > 0) {
				if (!TextUtils.isEmpty(mdd)) {
					msg.obj = list;
				}else{
					ArrayList<RoadBookItemNew> showList = mergeBookList(list,type,page);
					msg.obj = showList;
				}
				msg.what = MSG_UPDATE_OK;
			} else {
				msg.what = MSG_UPDATE_FAIL;
			}
			mUpdateListHandler.sendMessage(msg);
		} catch (Exception e) {
			msg = new Message();
			msg.arg1 = type;
			msg.what = MSG_UPDATE_FAIL;
			mUpdateListHandler.sendMessage(msg);
		}
	}

	/**
	 * Returns whatever getBookListFormDb(type) yields after the insert, not just the page that was
	 * fetched.
	 */
	private ArrayList<RoadBookItemNew> mergeBookList(ArrayList<RoadBookItemNew> list, int type, int page) {
		mDataMgr.insertRoadBookList(list);
		return mDataMgr.getBookListFormDb(type);
	}

	/**
	 * The Handler is built while the activity is constructed on the main thread, so handleMessage
	 * runs on the UI thread even though the messages come from workers.
	 */
	private Handler mUpdateListHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ArrayList<RoadBookItemNew> list = null;
			int type = 0,page=0;
			try {
				// The cast is unchecked. For MSG_UPDATE_BEGIN, obj is null and list stays null.
				list = (ArrayList<RoadBookItemNew>) msg.obj;
				type = msg.arg1;
				page=msg.arg2;
			} catch (Exception e) {
			}
			switch (msg.what) {
			case MSG_UPDATE_OK:
				switch (type) {
				case 0:
					// The result is cached for its own column even when the user is on another
					// one; only the current column's adapter is updated below.
					mBookList = list;
					break;
				case 1:
					mInList = list;
					break;
				case 2:
					mOutList = list;
					break;
				default:
					break;
				}
				if (mBookType == type) {
					if (bookListAdapter == null) {
						bookListAdapter = new BookListAdapter<RoadBookItemNew>(list);
						mBookListView.setAdapter(bookListAdapter);
					} else {
						bookListAdapter.setList(list);
						bookListAdapter.notifyDataSetChanged();
					}
				}
				hideUpdateListDialog();
				// Keeps load-more off while a city filter is active, because the next-page refresh
				// always requests unfiltered pages.
				if((mBookType == 1 && mInSpinnerIndex>0) || (mBookType == 2 && mOutSpinnerIndex>0))
				mBookListView.setLoadMoreDisabled(true);
				break;
			case MSG_UPDATE_FAIL:
				hideUpdateListDialog();
				break;
			case MSG_UPDATE_BEGIN:
				if (mUpdateListDialog == null) {
					mUpdateListDialog = new ProgressDialog(MainPageActivity.this);
					mUpdateListDialog.setMessage("正在获取列表");
					mUpdateListDialog.setIndeterminate(true);
				}
				mUpdateListDialog.show();
				break;
			default:
				break;
			}

		};
	};

	private void hideUpdateListDialog() {
		try {
			// Does nothing when no dialog is showing. Any exception from cancel or dismiss is
			// ignored, and the field is cleared only after both succeed.
			if (mUpdateListDialog != null && mUpdateListDialog.isShowing()) {
				mUpdateListDialog.cancel();
				mUpdateListDialog.dismiss();
				mUpdateListDialog = null;
			}
		} catch (Exception e) {

		}
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_SEARCHING: {
			ProgressDialog pDialog = new ProgressDialog(this);
			pDialog.setCancelable(false);
			pDialog.setIndeterminate(true);
			pDialog.setTitle(R.string.hint);
			pDialog.setMessage(getString(R.string.searching));
			dialog = pDialog;
			break;
		}
		case DIALOG_DOWNLOAD_BOOK: {
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			builder2.setTitle(R.string.hint);

			// Confirming marks the book as downloading (state 1) and starts the download for the
			// cell that was tapped.
			builder2.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mSelectedItem.setDownState(1);
					getBook(mSelectedBookView);
				}
			});
			builder2.setNegativeButton(getString(R.string.cancel), null);
			LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			final View textEntryView = factory.inflate(
					R.layout.download_dialog_view, null);
			builder2.setView(textEntryView);
			dialog = builder2.create();
			break;
		}
		case DIALOG_FILE_MISSED: {
			AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
			builder3.setTitle(R.string.hint);
			builder3.setMessage(R.string.file_missed);

			// The missing-file dialog offers the same action: set state 1 and download the book
			// again.
			builder3.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mSelectedItem.setDownState(1);
					getBook(mSelectedBookView);
				}
			});
			builder3.setNegativeButton(getString(R.string.cancel), null);
			dialog = builder3.create();
			break;
		}
		case DIALOG_NONETWORK: {
			AlertDialog.Builder builder5 = new AlertDialog.Builder(this);
			builder5.setTitle(R.string.hint);
			builder5.setMessage(R.string.noNetwork);
			builder5.setNegativeButton(getString(R.string.confirm), null);
			dialog = builder5.create();
			break;

		}
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before every show of a reused dialog, so the download prompt always names the book
		// that was just tapped.
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_DOWNLOAD_BOOK:
			try {
				TextView text = (TextView) ((AlertDialog) dialog)
						.findViewById(R.id.download_dialog_text);
				// Bytes are converted to megabytes with two decimals; for example, 5,242,880 bytes
				// gives "5.00M". A missing view or item is ignored by the catch.
				text.setText(getString(R.string.confirm_down_book)
						+ mSelectedItem.getName()
						+ "("
						+ String.format("%.2fM",
								(float) (mSelectedItem.getSize())
										/ (float) (1024 * 1024)) + ") ?");
			} catch (Exception e) {
			}
			break;

		}
	}

	private void safeShowDialog(int dialogId) {
		// Drops the request when the page is not in front, so results from workers after onPause
		// do not open dialogs.
		if (mIsForeground) {
			showDialog(dialogId);
		}
	}

	private void safeDismissDialog(int id) {
		try {
			// dismissDialog throws if the dialog was never shown, for example when a search fails
			// while the page is in the background; the catch absorbs this. removeDialog makes the
			// next showDialog build a fresh one.
			dismissDialog(id);
			removeDialog(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * setBookItem attaches this to each book cell. A cell is a RelativeLayout whose tag is its
	 * RoadBookItemNew.
	 */
	private class BookClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (v instanceof RelativeLayout) {
				// Only MAX_DOWN_COUNT taps are allowed per visit before the toast appears instead.
				if (mDownBookCount >= MAX_DOWN_COUNT) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.max_down_count),
							2000).show();
				} else {
					mSelectedItem = (RoadBookItemNew) v.getTag();
					mSelectedBookView = v;
					// A book that is not present is offered for download only when the network was
					// up at the last check.
					if (mSelectedItem.exist() == false) {
						if (mNetWorkStatus) {
							getSharedPreferences("app_setting", MODE_PRIVATE).getBoolean("isLogin", false);
							safeShowDialog(DIALOG_DOWNLOAD_BOOK);
							
						} else {
							safeShowDialog(DIALOG_NONETWORK);
						}
					} else {
						// 状态3：有新版本可更新
						if (mSelectedItem.getDownState() == 3) {
							new AlertDialog.Builder(MainPageActivity.this)
									.setTitle("提示")
									.setMessage(
											"该攻略有最新的内容发布，需要立即更新吗？ "
													+ "大小("
													+ String.format(
															"%.2fM",
															(float) (mSelectedItem
																	.getSize())
																	/ (float) (1024 * 1024))
													+ ")")
									.setPositiveButton(
											"立即更新",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// Updating marks the book as downloading and not
													// present, deletes the old PDF and stores the item.
													// The list is then reloaded: setBookItem calls
													// getBook for a stored item that is not present and
													// has state 1, so the redraw starts the download.
													mSelectedItem
															.setDownState(1);
													mSelectedItem
															.setExist("0");
													File pdfFile = new File(
															RoadBookConfig.BOOK_FILE_PATH
																	+ mSelectedItem
																			.getId()
																	+ ".pdf");
													if (pdfFile.exists()) {
														pdfFile.delete();
													}
													DataBaseManager
															.getInstance()
															.updateRoadBookItemToDb(
																	mSelectedItem,
																	"");
													updateListView(mBookType);
												}
											})
									.setNegativeButton(
											"直接打开",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// A non-empty zip file name opens the HTML viewer,
													// otherwise the PDF viewer. The id also goes into
													// the global RoadBookConfig.CURRENT_DOCUMENT_ID.
													RoadBookConfig.CURRENT_DOCUMENT_ID = mSelectedItem
															.getId();
													if (!TextUtils
															.isEmpty(mSelectedItem
																	.getZipFile())) {
														showHtmlDocument(RoadBookConfig.CURRENT_DOCUMENT_ID);
													} else {
														showPdfDocument(RoadBookConfig.CURRENT_DOCUMENT_ID);
													}
												}
											}).create().show();
						} else {
							// 已存在打开文件
							RoadBookConfig.CURRENT_DOCUMENT_ID = mSelectedItem
									.getId();
							if (!TextUtils.isEmpty(mSelectedItem.getZipFile())) {
								showHtmlDocument(RoadBookConfig.CURRENT_DOCUMENT_ID);
							} else {
								showPdfDocument(RoadBookConfig.CURRENT_DOCUMENT_ID);
							}
						}

					}
				}
			}
		}

	}

	@Override
	public void onClick(View v) {
		// Handles both the search button and the ad images, because setAdView makes this activity
		// the listener of each ad view.
		if (v == mSearchBT) {
			if (mNetWorkStatus == false) {
				mInputMgr.hideSoftInputFromWindow(mSearchBT.getWindowToken(), 0);
				mSearchET.setText("");
				showDialog(DIALOG_NONETWORK);
				return;
			}
			mInputMgr.hideSoftInputFromWindow(mSearchBT.getWindowToken(), 0);
			mSearchText = mSearchET.getText().toString();
			// An empty query returns silently, after the keyboard has been hidden.
			if (mSearchText.equals("")) {
				return;
			} else {
				mSearchTitle = mSearchText;
				searchBookList();
			}
		}
		// 点击广告图片
		if (v instanceof ImageView) {
			// An ad view's id is its index in adlist, as assigned in setAdView.
			ResponseAd ad = adlist.get(v.getId());
			if (ad.getIs_outer() == 1) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getmAdUrl()));
				startActivity(i);
			} else {
				Intent i = new Intent(this, AdViewActivity.class);
				i.putExtra("ad_title", ad.getmAdTitle());
				i.putExtra("ad_url", ad.getmAdUrl());
				startActivity(i);
			}
		}
		// Every click that reaches this method, including a search, saves the current column's
		// first visible row for onNewIntent to restore.
		switch (mBookType) {
		case 0:
			mNewListPosition = mBookListView.getFirstVisiblePosition();
			MfwLog.e("dd", "new:" + mNewListPosition);
			break;
		case 1:
			mInListPosition = mBookListView.getFirstVisiblePosition();
			MfwLog.e("dd", "in:" + mInListPosition);
			break;
		case 2:
			mOutListPosition = mBookListView.getFirstVisiblePosition();
			MfwLog.e("dd", "out:" + mOutListPosition);
			break;
		default:
			break;
		}
	}

	private void searchBookList() {
		new Thread() {
			public void run() {
				// The searching dialog is shown through mHandler because this code runs off the UI
				// thread.
				mHandler.sendEmptyMessage(MSG_SEARCHING);

				// This local hides the mBookList field, so a search never changes the new-books
				// cache.
				ArrayList<RoadBookItemNew> mBookList = null;
				try {
					mBookList = mConn.getRoadBookListNew(new GetBookListNew(
							RoadBookConfig.DEVICE_ID, "", mSearchTitle, "", "",
							"")).getBookList();
				} catch (Exception e) {
					mHandler.sendEmptyMessage(MSG_SEARCH_FAILED);
					e.printStackTrace();
					return;
				}

				// A null or empty result counts as a failure, and only a non-empty list opens the
				// results page.
				if (mBookList != null && mBookList.size() > 0) {
					Message msg = new Message();
					msg.what = MSG_SEARCH_SUCCESS;
					msg.obj = mBookList;
					mHandler.sendMessage(msg);
				} else {
					mHandler.sendEmptyMessage(MSG_SEARCH_FAILED);
				}
				super.run();
			}
		}.start();
	}

	private void getThemeList() {
		new Thread() {
			public void run() {
				try {
					// Kind "3" asks for keywords. mThemeList is written on the worker thread, and
					// MSG_REFRESH_THEME then builds the adapter on the UI thread. On failure no
					// message is sent.
					mThemeList = mConn.getKeyWordsListNew(
							new GetKeyWordOrMdd(RoadBookConfig.DEVICE_ID, "3")).getmKeyWordList();
					mHandler.sendEmptyMessage(MSG_REFRESH_THEME);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private void updateListView(int type) {
		if (type == 5) {
			// The built-in themes from resources are used only when offline and nothing is cached
			// yet.
			if(mThemeList == null && !mNetWorkStatus){
				String[] themeTextArray = getResources().getStringArray(R.array.default_theme_item);
				mThemeList = new ArrayList<String>();
				for (int i = 0; i < themeTextArray.length; i++) {
					mThemeList.add(themeTextArray[i]);
				}
			}
			mHandler.sendEmptyMessage(MSG_REFRESH_THEME);
		}else{
			ArrayList<RoadBookItemNew> list = null;
			switch (type) {
				case 0:
					// Each book column is re-read from the database, and the fresh list replaces
					// that column's cache.
					mBookList = mDataMgr.getBookListFormDb(type);
					list = mBookList;
					break;
				case 1:
					mInList = mDataMgr.getBookListFormDb(type);
					list = mInList;
					break;
				case 2:
					mOutList = mDataMgr.getBookListFormDb(type);
					list = mOutList;
					break;
				default:
					break;
			}
			// Switching to an unfiltered column enables loading more again, which a city filter
			// had disabled.
			mBookListView.setLoadMoreDisabled(false);
			if(bookListAdapter == null){
				bookListAdapter = new BookListAdapter<RoadBookItemNew>(list);
				mBookListView.setAdapter(bookListAdapter);
			}else{
				bookListAdapter.setList(list);
				bookListAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * UI-thread side of searching, theme loading and the missing-file prompt.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SEARCHING:
				safeShowDialog(DIALOG_SEARCHING);
				break;
			case MSG_SEARCH_FAILED:
				safeDismissDialog(DIALOG_SEARCHING);
				// 暂时写上找不到相匹配的攻略
				Toast.makeText(MainPageActivity.this, "暂时还没有相匹配的攻略。",
						Toast.LENGTH_LONG).show();
				break;
			// Reloads the cover from the cell's tag, then offers to download the book again.
			case MSG_FILE_MISSED:
				updateItemView(mSelectedBookView);
				safeShowDialog(DIALOG_FILE_MISSED);
				break;
			case MSG_SEARCH_SUCCESS:
				safeDismissDialog(DIALOG_SEARCHING);
				Intent intent = new Intent();
				intent.setClass(MainPageActivity.this, SearchResultActivity.class);
				// The list goes to SearchResultActivity as a Serializable extra, with the keyword
				// for its title.
				intent.putExtra("data",(ArrayList<RoadBookItemNew>)msg.obj);
				intent.putExtra("mSearchTitle", mSearchTitle);
				startActivity(intent);
				break;
			case MSG_REFRESH_THEME:
				ThemeListAdapter adapter = new ThemeListAdapter(mThemeList);
				mThemeListView.setAdapter(adapter);
				mThemeListView.setOnItemClickListener(MainPageActivity.this);
				break;
			case MSG_REFRESH_BOOKLIST:
				mBookListView.setVisibility(View.VISIBLE);
				mThemeListView.setVisibility(View.GONE);
				// Resets the download counter and re-attaches the shared adapter, which redraws
				// every row.
				mDownBookCount = 0;
				if(mNetWorkStatus)
				mBookListView.setLoadMoreDisabled(false);
				try {
					mBookListView.setAdapter(bookListAdapter);
				} catch (Exception e) {
				}
				break;
			}

		}
	};

	/**
	 * Composes a cover: the cover scaled by mImageScale is drawn on book_bg at an offset of
	 * 12*scale (9 px at scale 0.75), with the new tag for type 0 and a half-transparent black
	 * layer when the file is not present. The result is rotated 10 degrees about the bottom-left
	 * corner, and any exception returns null.
	 */
	private Bitmap generateBookImage(Bitmap original, int type, boolean exist) {
		Bitmap bitmap = null;
		try {
			Bitmap scaled = Bitmap.createScaledBitmap(original,
					(int) ((float) original.getWidth() * mImageScale),
					(int) ((float) original.getHeight() * mImageScale), true);
			Bitmap bg = BitmapFactory.decodeResource(getResources(), R.drawable.book_bg);
			Bitmap canvasBitmap = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(canvasBitmap);
			canvas.drawBitmap(bg, 0, 0, null);
			int offset = (int) (mImageScale * 12);
			canvas.drawBitmap(scaled, offset, offset, null);
			// 新攻略加角标
			if (type == 0) {
				canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tag_new), 0, 0, null);
			}
			// 文件不存在时蒙上半透明黑色
			if (!exist) {
				canvas.drawColor(0x80000000);
			}
			Matrix matrix = new Matrix();
			matrix.setRotate(10, 0, canvasBitmap.getHeight());
			bitmap = Bitmap.createBitmap(canvasBitmap, 0, 0, canvasBitmap.getWidth(),
					canvasBitmap.getHeight(), matrix, true);
		} catch (Exception e) {
		}
		return bitmap;
	}

	/**
	 * Lays the list out six books per row. Rows are composed by hand in getView, so getItem is not
	 * used for clicks.
	 */
	private class BookListAdapter<E extends RoadBookItemNew> extends BaseAdapter {
		private LayoutInflater inflater;

		private ArrayList<RoadBookItemNew> mAdapterList;

		private BookClickListener mBookClickListener;

		public BookListAdapter(ArrayList<RoadBookItemNew> list) {
			mAdapterList = list;
			// A null or empty list falls back to the stored type-0 list. setList has no such
			// fallback.
			if (mAdapterList == null || mAdapterList.isEmpty()) {
				mAdapterList = mDataMgr.getBookListFormDb(0);
			}
			inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			mBookClickListener = new BookClickListener();
		}

		public void setList(ArrayList<RoadBookItemNew> list) {
			mAdapterList = list;
		}

		/**
		 * The count is in rows of six books, capped at 8 rows per loaded page. For example, 50
		 * books on page 1 give ceil(50 / 6) = 9 rows, cut to the cap of 8. A last, partial row
		 * shows with its empty slots bound to null, and an empty list still gives 1 row.
		 */
		@Override
		public int getCount() {
			int page = 1;
			switch (mBookType) {
			case 0:
				page = mPageNew;
				break;
			case 1:
				page = mPageIn;
				break;
			case 2:
				page=mPageOut;
				break;

			default:
				break;
			}
			// For example, a column at page 3 allows 24 rows, that is, up to 144 books.
			int maxCount = page*8;
			
			// 每行显示6本
			int count = (int) Math.ceil(mAdapterList.size() / 6d);
			if(count > maxCount){
				count = maxCount;
			}
			
			if (count == 0) {
				count = 1;
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Binds one cell. The stored copy of the book wins over the server item, after any newer
		 * icon, version and time from the server have been written into it.
		 */
		private void setBookItem(View iv,RoadBookItemNew item) {
			if (item != null) {
				iv.setOnClickListener(mBookClickListener);
				WebImageView view = (WebImageView) iv.findViewById(R.id.booklist_book);
				RoadBookItemNew tmp = mDataMgr.getBookFormDb(item.getId());
				if (tmp != null) {
					if(!item.getmIconUrl().equals(tmp.getmIconUrl())){
						tmp.setmIconUrl(item.getmIconUrl());
						mDataMgr.updateRoadBookItemToDb(tmp, "icon");
					}
					// Versions are compared as integers. && binds tighter than ||, so the update
					// applies when the stored book is present, or when its state is neither 3 nor
					// 1. For example, stored ver "2" and server ver "3" on a present book set
					// state 3 (update available), while a book mid-download in state 1 is left
					// alone.
					if (Integer.valueOf(item.getVer()) > Integer.valueOf(tmp.getVer())
					&& ((tmp.exist() || tmp.getDownState() != 3 
						&& tmp.getDownState() != 1))) {
						tmp.setVer(item.getVer());
						tmp.setLasttime(item.getLasttime());
						tmp.setmFile(item.getmFile());
						if (tmp.exist()) {
							tmp.setDownState(3);
						}
						mDataMgr.updateRoadBookItemToDb(tmp, "ver");
					}
					if(item.getLasttime() != tmp.getLasttime()){
						tmp.setLasttime(item.getLasttime());
						mDataMgr.updateRoadBookItemToDb(tmp,"");
					}
				} else {
					// A book that is not in the database is shown as the server sent it.
					tmp = item;
				}
				view.setImageUrl(tmp);
				// The tag is how BookClickListener and mBookDownloadHandler find the book behind a
				// cell.
				iv.setTag(tmp);
				if (tmp.exist()) {
					iv.findViewById(R.id.book_seal).setVisibility(View.GONE);
					iv.findViewById(R.id.book_progress).setVisibility(View.GONE);
					iv.findViewById(R.id.book_progress_text).setVisibility(
							View.GONE);
				} else {
					iv.findViewById(R.id.book_seal).setVisibility(View.VISIBLE);
					if (tmp.getDownState() == 1) {
						iv.findViewById(R.id.book_progress_text).setVisibility(View.VISIBLE);
						iv.findViewById(R.id.book_seal).setVisibility(View.GONE);
						// Progress comes from the temp file's length; for example, 2,500,000 of
						// 10,000,000 bytes gives 25%. A file that does not exist has length 0 and
						// shows 0%, and a file at or past the full size also stays at 0.
						if(BookDownloadController.getInstance().isDownloading(tmp)){
							ProgressBar bar = (ProgressBar) iv.findViewById(R.id.book_progress);
							int progress = 0;
							File f = new File("/sdcard/mfw/roadbook/tmp/" + tmp.getId() + ".tmp");
							if(f.length() < tmp.getSize()){
								progress = (int) (f.length() * 100 / tmp.getSize());
							}
							((TextView) iv.findViewById(R.id.book_progress_text)).setText(String.valueOf(progress)
									+ "%");
							bar.setProgress(progress);
							bar.setVisibility(View.VISIBLE);
						}else{
							iv.findViewById(R.id.book_progress).setVisibility(View.GONE);
							((TextView) iv.findViewById(R.id.book_progress_text)).setText("等待中");
						}
						// Every bind of a cell in state 1 passes it to the controller again, which
						// lets a download continue after its row was scrolled away or the page was
						// recreated.
						getBook(iv);
					}
				}
			} else {
				// Blanks a recycled cell in a partial last row and removes its tag and listener,
				// so a tap on an empty slot does nothing.
				iv.setTag(null);
				iv.setOnClickListener(null);
				((ImageView) iv.findViewById(R.id.booklist_book))
						.setImageBitmap(null);
				iv.findViewById(R.id.book_progress).setVisibility(View.GONE);
				iv.findViewById(R.id.book_progress_text)
						.setVisibility(View.GONE);
				iv.findViewById(R.id.book_seal).setVisibility(View.GONE);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int p = position;
			RoadBookItemNew item1 = null;
			RoadBookItemNew item2 = null;
			RoadBookItemNew item3 = null;
			RoadBookItemNew item4 = null;
			RoadBookItemNew item5 = null;
			RoadBookItemNew item6 = null;
			// Cell k of row p shows book p*6+k; for example, row 2 holds books 12 to 17. Indices
			// past the end stay null and are shown blank.
			if (p * 6 < mAdapterList.size()) {
				item1 = mAdapterList.get(p * 6);
			}
			if (p * 6 + 1 < mAdapterList.size()) {
				item2 = mAdapterList.get(p * 6 + 1);
			}
			if (p * 6 + 2 < mAdapterList.size()) {
				item3 = mAdapterList.get(p * 6 + 2);
			}

			if (p * 6 + 3 < mAdapterList.size()) {
				item4 = mAdapterList.get(p * 6 + 3);
			}

			if (p * 6 + 4 < mAdapterList.size()) {
				item5 = mAdapterList.get(p * 6 + 4);
			}

			if (p * 6 + 5 < mAdapterList.size()) {
				item6 = mAdapterList.get(p * 6 + 5);
			}

			// A recycled row is reused only if it has the six-cell layout; otherwise a new row is
			// inflated.
			if (convertView == null || convertView.findViewById(R.id.book1_layout) == null) {
				convertView = inflater.inflate(R.layout.book_list_item_view,parent, false);
			}
			View v = convertView.findViewById(R.id.book1_layout);
			if(v != null){
				setBookItem(v,item1);
			}else{
				convertView = inflater.inflate(R.layout.book_list_item_view,parent, false);
				v = convertView.findViewById(R.id.book1_layout);
				if(v != null){
					setBookItem(v,item1);
				}
			}
			v = convertView.findViewById(R.id.book2_layout);
			if(v != null){
				setBookItem(v,item2);
			}else{
				convertView = inflater.inflate(R.layout.book_list_item_view,parent, false);
				v = convertView.findViewById(R.id.book2_layout);
				if(v != null){
					setBookItem(v,item2);
				}
			}
			v = convertView.findViewById(R.id.book3_layout);
			if(v != null){
				setBookItem(v,item3);
			}else{
				convertView = inflater.inflate(R.layout.book_list_item_view,parent, false);
				v = convertView.findViewById(R.id.book3_layout);
				if(v != null){
					setBookItem(v,item3);
				}
			}
			v = convertView.findViewById(R.id.book4_layout);
			if(v != null){
				setBookItem(v,item4);
			}else{
				convertView = inflater.inflate(R.layout.book_list_item_view,parent, false);
				v = convertView.findViewById(R.id.book4_layout);
				if(v != null){
					setBookItem(v,item4);
				}
			}
			v = convertView.findViewById(R.id.book5_layout);
			if(v != null){
				setBookItem(v,item5);
			}else{
				convertView = inflater.inflate(R.layout.book_list_item_view,parent, false);
				v = convertView.findViewById(R.id.book5_layout);
				if(v != null){
					setBookItem(v,item5);
				}
			}
			v = convertView.findViewById(R.id.book6_layout);
			if(v != null){
				setBookItem(v,item6);
			}else{
				convertView = inflater.inflate(R.layout.book_list_item_view,parent, false);
				v = convertView.findViewById(R.id.book6_layout);
				if(v != null){
					setBookItem(v,item6);
				}
			}

			return convertView;
		}

	}

	private void showHtmlDocument(int id) {
		// The book counts as HTML only if a directory named by its id exists under BOOK_FILE_PATH;
		// otherwise the PDF path is tried.
		File zippedFile = new File(RoadBookConfig.BOOK_FILE_PATH, String.valueOf(id));
		if (zippedFile.exists() && zippedFile.isDirectory()) {
			Intent intent = new Intent();
			intent.setClass(MainPageActivity.this, HtmlViewerActivity.class);
			intent.putExtra("bookName", mSelectedItem.getName());
			intent.putExtra("bookId", id);
			startActivity(intent);
		} else {
			showPdfDocument(id);
		}
	}

	private void showPdfDocument(int id) {
		File pdfFile = new File(RoadBookConfig.BOOK_FILE_PATH, String.valueOf(id) + ".pdf");
		// When the PDF is missing, the book is marked not present in memory and MSG_FILE_MISSED
		// redraws it and offers a new download.
		if (pdfFile.exists()) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdfFile));
			intent.setClass(MainPageActivity.this, PdfViewerActivity.class);
			intent.putExtra("bookName", mSelectedItem.getName());
			intent.putExtra("bookId", id);
			startActivity(intent);
		} else {
			mSelectedItem.setExist("0");
			mHandler.sendEmptyMessage(MSG_FILE_MISSED);
		}
	}

	/**
	 * Receives the controller's events for the cell passed to getBook. The task's tag pairs that
	 * cell with its book, and any exception, such as a cell with no tag, is ignored.
	 */
	private BookDownloadHandler mBookDownloadHandler = new BookDownloadHandler() {
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			try {
				HttpRequestTask task = (HttpRequestTask) msg.obj;
				BookDownloadController.BookDownloadPair pair = (BookDownloadController.BookDownloadPair) task.getTag();
				View v = pair.mView;
				RoadBookItemNew item = pair.mItem;
				// Rows are recycled, so added and progress events only touch the view if it is still
				// shown and still tagged with the same book id.
				switch (msg.what) {
				case DataRequestEngine.REQUEST_ADDED:
					// 进入等待
					if (v.isShown()
							&& ((RoadBookItemNew) v.getTag()).getId() == item.getId()) {
						v.findViewById(R.id.book_progress).setVisibility(
								View.GONE);
						v.findViewById(R.id.book_seal)
								.setVisibility(View.GONE);
						v.findViewById(R.id.book_progress_text).setVisibility(
								View.VISIBLE);
						((TextView) v.findViewById(R.id.book_progress_text)).setText("等待中");
					}
					break;
				case DataRequestEngine.REQUEST_SUCCESS:
					// On success the overlays are hidden without the tag check the other events
					// use.
					v.findViewById(R.id.book_seal).setVisibility(
							View.GONE);
					v.findViewById(R.id.book_progress).setVisibility(
							View.GONE);
					v.findViewById(R.id.book_progress_text).setVisibility(
							View.GONE);
					break;
				case DataRequestEngine.REQUEST_FAILURE:
				case DataRequestEngine.REQUEST_CANCEL:
					// With a city filter on, the list is only redrawn; otherwise it is reloaded
					// from the database, so a failed or cancelled book shows its stored state
					// again.
					if (mBookType == 1 && mInSpinnerIndex >0 ||
					mBookType == 2 && mOutSpinnerIndex >0) {
						bookListAdapter.notifyDataSetChanged();
					}else {
						updateListView(mBookType);
					}
					break;
				case DataRequestEngine.REQUEST_INPROGRESS:
					// 更新进度
					if (v.isShown()
							&& ((RoadBookItemNew) v.getTag()).getId() == item.getId()) {
						ProgressBar bar = ((ProgressBar) v.findViewById(R.id.book_progress));
						bar.setVisibility(View.VISIBLE);
						v.findViewById(R.id.book_seal)
								.setVisibility(View.GONE);
						v.findViewById(R.id.book_progress_text).setVisibility(
								View.VISIBLE);
						((RoadBookItemNew) v.getTag()).setDownloadProgress(task
								.getProgress());
						((TextView) v.findViewById(R.id.book_progress_text))
								.setText(String.valueOf(task.getProgress())
										+ "%");
						bar.setProgress(task.getProgress());
					}
					break;
				}
			} catch (Exception e) {

			}
		}
	};

	private void getBook(final View v) {
		// Passes the cell itself; it comes back to mBookDownloadHandler in a BookDownloadPair
		// together with its book.
		BookDownloadController.getInstance().getBook(v);
	}

	/**
	 * Gestures on the ad flipper. The current child's id is its index in adlist and in
	 * mAdIndicator.
	 */
	private class MyTouch extends GestureDetector.SimpleOnGestureListener {
		int i;
		ResponseAd mAd;
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			i = mAdFlipper.getCurrentView().getId();
			mAd = adlist.get(i);
			// An outer ad opens through ACTION_VIEW; any other ad opens in AdViewActivity with its
			// title and url.
			if(mAd.getIs_outer()==1){
				Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(mAd.getmAdUrl()));
				startActivity(i);
			}
			else{
				Intent i = new Intent(MainPageActivity.this, AdViewActivity.class);
				i.putExtra("ad_title", mAd.getmAdTitle());
				i.putExtra("ad_url", mAd.getmAdUrl());
					startActivity(i);
			}
			return super.onSingleTapUp(e);
		}
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			float start = e1.getX(), end = e2.getX();
			i = mAdFlipper.getCurrentView().getId();
			MfwLog.e("Main", "--down---" + start + "=====up=====" + end
					+ "----id------" + i + "-----count-----"
					+ mAdFlipper.getChildCount());
			// A horizontal move of more than 20 px flips the ad and moves the lit dot, wrapping at
			// both ends. For example, with 4 ads a left fling on ad 3 lights dot 0, and a right
			// fling on ad 0 lights dot 3.
			if (start - end > 20) {
				mAdFlipper.showNext();
				mAdIndicator.getChildAt(i).setBackgroundResource(R.drawable.indicator_off);
				if(i == mAdFlipper.getChildCount() - 1){
					mAdIndicator.getChildAt(0).setBackgroundResource(R.drawable.indicator_on);
				}else{
					mAdIndicator.getChildAt(i+1).setBackgroundResource(R.drawable.indicator_on);
				}
			} else if (end - start > 20) {
				mAdFlipper.showPrevious();
				mAdIndicator.getChildAt(i).setBackgroundResource(R.drawable.indicator_off);
				if(i== 0){
					mAdIndicator.getChildAt(mAdFlipper.getChildCount() - 1).setBackgroundResource(R.drawable.indicator_on);
				}else{
					mAdIndicator.getChildAt(i-1).setBackgroundResource(R.drawable.indicator_on);
				}
			}
			return false;
		}
	}

	private void updateItemView(View v) {
		// Reloads the cover from the cell's tag, which may have changed state, as in the
		// missing-file case.
		RoadBookItemNew item = (RoadBookItemNew) v.getTag();
		WebImageView view = (WebImageView) v.findViewById(R.id.booklist_book);
		view.setImageUrl(item);
	}

	private Handler mAdHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Message 0, sent by getAd from its worker, rebuilds the ad views on the UI thread.
			switch (msg.what) {
			case 0:
				setAdView();
			default:
				break;
			}
		};
	};
	
	private void setAdView() {
		if (adlist == null && mAdFlipper != null) {
			mAdFlipper.setVisibility(View.GONE);
		} else {
			mAdFlipper.removeAllViews();
			mAdIndicator.removeAllViews();
			// With a single ad the dots are hidden, since there is nothing to page through.
			if (adlist.size() == 1) {
				mAdIndicator.setVisibility(View.GONE);
			} 
			for(int i=0;i<adlist.size();i++) {
				ResponseAd ad = adlist.get(i);
				ImageView iv = new ImageView(this);
				iv.setFocusable(true);
				iv.setOnClickListener(this);
				// The id doubles as the index into adlist, read by onClick and MyTouch.
				iv.setId(i);
				Bitmap scaled = null;
				try {
					Bitmap bitmap = ((BitmapDrawable) ad.getmAdIcon())
							.getBitmap();
					// Each ad is stretched to the screen width, with its height scaled by
					// mImageScale. If this fails, the view is left without an image.
					scaled = Bitmap.createScaledBitmap(bitmap,
							RoadBookConfig.WIDTH,
							(int) ((float) bitmap.getHeight() * mImageScale),
							true);
				} catch (Exception e) {
				}

				iv.setImageBitmap(scaled);
				mAdFlipper.addView(iv, i);
				ImageView indicator = new ImageView(this);
				// Dot 0 starts lit, matching the flipper's first child.
				indicator.setBackgroundResource(i==0?R.drawable.indicator_on:R.drawable.indicator_off);
				mAdIndicator.addView(indicator, i);
			}
		}
	}

	private void getAd() {
		new Thread() {

			@Override
			public void run() {
				try {
					// The ad list is fetched once; later calls rebuild the views from the cached
					// list.
					if (adlist != null) {
						mAdHandler.sendEmptyMessage(0);
					} else {
						adlist = mConn
								.getAd(new GetAd(RoadBookConfig.DEVICE_ID))
								.getList();
						mAdHandler.sendEmptyMessage(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}.start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// ThemeListAdapter sets each row's tag to its theme text, which becomes the search keyword
		// here.
		mSearchTitle = (String) view.getTag();
		if (mNetWorkStatus == false) {
			showDialog(DIALOG_NONETWORK);
		} else {
			mHandler.sendEmptyMessage(MSG_SEARCHING);

			new Thread() {
				public void run() {
					ArrayList<RoadBookItemNew> mBookList = null;
					try {
						mBookList = mConn.getRoadBookListNew(
								new GetBookListNew(RoadBookConfig.DEVICE_ID,
										"", mSearchTitle, "", "", "")).getBookList();
					} catch (Exception e) {
						mHandler.sendEmptyMessage(MSG_SEARCH_FAILED);
						e.printStackTrace();
					}
					// Unlike searchBookList, an empty but non-null result still opens the results
					// page.
					if (mBookList != null) {
						Message msg = new Message();
						msg.what = MSG_SEARCH_SUCCESS;
						msg.obj = mBookList;
						mHandler.sendMessage(msg);
					} else {
						mHandler.sendEmptyMessage(MSG_SEARCH_FAILED);
					}
					super.run();
				}
			}.start();
		}
	}

	/**
	 * Pull-to-refresh always fetches the next unfiltered page, 24 books, of the current column;
	 * for example, at page 1 it requests page "2". Type 5 fetches nothing.
	 */
	private class BookListFreshListener implements RoadBookListView.OnRefreshListener {

		@Override
		public void onRefresh() {
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					try {
						switch (mBookType) {
						case 0:
							mAddBookList = mConn
									.getRoadBookListNew(
											new GetBookListNew(
													RoadBookConfig.DEVICE_ID,
													mBookType
															+ "",
													"",
													"",
													String.valueOf(mPageNew+1),
													"24")).getBookList();
							// A third of the page size; for example, 24 books give 8.
							mAddLength = mAddBookList.size() / 3;
							// The page counter grows only when the page was not empty, so an empty
							// reply is retried as the same page next time. An exception, such as a
							// null list, also leaves the counter unchanged.
							if(mAddBookList.size()>0) {
								mDataMgr.insertRoadBookList(mAddBookList);
								mPageNew++;
							}
							break;
						case 1:
							mAddBookList = mConn
									.getRoadBookListNew(
											new GetBookListNew(
													RoadBookConfig.DEVICE_ID,
													mBookType
															+ "",
													"",
													"",
													String.valueOf(mPageIn+1),
													"24")).getBookList();
							mAddLength = mAddBookList.size() / 3;
							if(mAddBookList.size()>0) {
								mDataMgr.insertRoadBookList(mAddBookList);
								mPageIn++;
							}
							break;
						case 2:
							mAddBookList = mConn
									.getRoadBookListNew(
											new GetBookListNew(
													RoadBookConfig.DEVICE_ID,
													mBookType
															+ "",
													"",
													"",
													String.valueOf(mPageOut+1),
													"24")).getBookList();
							mAddLength = mAddBookList.size() / 3;
							if(mAddBookList.size()>0) {
								mDataMgr.insertRoadBookList(mAddBookList);
								mPageOut++;
							}
							break;
						default:
							break;
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					// Runs on the UI thread. It ends the refresh animation and reloads the column
					// from the database, where the new page was inserted.
					mBookListView.onRefreshComplete();
					updateListView(mBookType);
				}
			}.execute();
		}
		
	}

	private class ThemeListAdapter extends BaseAdapter {

		private ArrayList<String> listItems;
		private LayoutInflater inflater;

		public ThemeListAdapter(ArrayList<String> listItems) {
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
			String theme = listItems.get(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.more_list_item, parent,
						false);
			}
			// The tag carries the theme text that onItemClick reads back as the keyword.
			convertView.setTag(theme);
			TextView textView = (TextView) convertView
					.findViewById(R.id.more_list_item_text);
			textView.setText(theme);
			return convertView;
		}

	}
	/**
	 * Type 0 fetches both lists, 1 only the domestic one (kind "1") and 2 only the international
	 * one (kind "2"). Lists already cached are not fetched again. Codes 0 and 2 mean success and
	 * 1, 3 and 4 failure; mCityListHandler acts only on 0 and 2.
	 */
	private void getCityList(final int type){
		new Thread() {
			public void run() {
				try {
				Message msg = new Message();
				msg.arg1 = type;
					if (type == 0 || type == 1) {
						if (cityListIn == null) {
							cityListIn = mConn.getMddsNew(
									new GetKeyWordOrMdd(RoadBookConfig.DEVICE_ID, "1"))
									.getBookList();
						}
						if (cityListIn != null) {
							msg.what = 0;
							mCityListHandler.sendMessage(msg);
						}else {
							msg.what = 1;
						
							mCityListHandler.sendMessage(msg);
						}
					}
					Message msg1 = new Message();
					msg1.arg1 = type;
					if(type == 0 || type == 2){
						if (cityListOut == null) {
							cityListOut = mConn.getMddsNew(
									new GetKeyWordOrMdd(RoadBookConfig.DEVICE_ID, "2"))
									.getBookList();
						}
						if (cityListOut != null) {
							msg1.what = 2;
							mCityListHandler.sendMessage(msg1);
						}else {
							msg1.what = 3;
							mCityListHandler.sendMessage(msg1);
						}
					}
					
				} catch (Exception e) {
					Message msg = new Message();
					msg.arg1 =type;
					if(type == 1)
						msg.what = 1;
					else if(type == 2)
						msg.what = 3;
					else
						msg.what = 4;
					mCityListHandler.sendMessage(msg);
				}
			}
		}.start();
	}
	
	private void setSearchSpinner() {
		searchCitySpinner = (Spinner) findViewById(R.id.book_list_search_spinner);
		// Columns 0 and 5 have no city filter, so the spinner is hidden.
		if(mBookType == 0 || mBookType == 5){
			searchCitySpinner.setVisibility(View.GONE);
			return;
		}
		searchCitySpinner.setVisibility(View.VISIBLE);
		ArrayList<MddItem> cityList = new ArrayList<MddItem>();
		// The first entry, with id "0", is the "all" choice, so a city at position n in the
		// fetched list sits at position n+1 here.
		MddItem m = new MddItem();
		m.setmId("0");
		if (mBookType == 1) {
			m.setmName("全部国内攻略");
		}else {
			m.setmName("全部国际攻略");
		}
		
		cityList.add(m);
		try {
			if (mBookType == 1) {
				if (cityListIn != null) {
					cityList.addAll(cityListIn);
				} else {
					// Until the list arrives, the spinner holds only the "all" entry;
					// mCityListHandler rebuilds it later.
					getCityList(1);
				}
			} else if (mBookType == 2) {
				if (cityListOut != null) {
					cityList.addAll(cityListOut);
				} else {
					getCityList(2);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		searchCitySpinner.setAdapter(new cityAdapter(cityList));
		searchCitySpinner.setPromptId(R.string.searchCity);
		if(mBookType == 1){
			searchCitySpinner.setSelection(mInSpinnerIndex);
		}else if(mBookType == 2){
			searchCitySpinner.setSelection(mOutSpinnerIndex);
		}
		skipCitySelection = true;
		searchCitySpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// The index is stored before the skip check, so the restored selection is
						// kept for the column even on the skipped first callback.
						if(mBookType == 2){
							mOutSpinnerIndex = position;
						}else if(mBookType == 1){
							mInSpinnerIndex = position;
						}
						// 首次设置选中项时不触发刷新
						if (!skipCitySelection) {
							final MddItem city = (MddItem) searchCitySpinner
									.getSelectedItem();
							if (city.getmId() == "0") {
								updateListView(mBookType);
							} else {
								// 获取某城市列表
								try {
									new Thread() {
										public void run() {
											// Page 0 and count 0 with the city id as mdd.
											// getListFromServer then shows the progress dialog,
											// and the result is shown as received, without going
											// through the database.
											getListFromServer(mBookType, 0, 0, "", city.getmId());
										};
									}.start();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}

						skipCitySelection = false;
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
	}

	/**
	 * Spinner adapter that shows each MddItem by its name.
	 */
	private class cityAdapter extends BaseAdapter {
		private ArrayList<MddItem> listItems;
		private LayoutInflater inflater;

		public cityAdapter(ArrayList<MddItem> cityList) {
			listItems = cityList;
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
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.city_spinner_item,
						parent, false);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.city_item);
			tv.setText(listItems.get(position).getmName());
			return convertView;
		}

	}
	
	/**
	 * Rebuilds the spinner only if the user is still on the column whose list arrived, using
	 * selectedCity, which each tab switch resets to 0.
	 */
	private Handler mCityListHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			int type = msg.arg1;
			switch (msg.what) {
			case 0:
				if (mBookType == 1 && cityListIn != null
						&& searchCitySpinner != null) {
					ArrayList<MddItem> cityList = new ArrayList<MddItem>();
					MddItem m = new MddItem();
					m.setmId("0");
					m.setmName("全部国内攻略");
					cityList.add(m);
					cityList.addAll(cityListIn);
					searchCitySpinner.setAdapter(new cityAdapter(cityList));
					searchCitySpinner.setPromptId(R.string.searchCity);
					searchCitySpinner.setSelection(selectedCity);
				}
				break;
			case 2:
	
				if (mBookType == 2 && cityListOut != null && searchCitySpinner != null) {
					ArrayList<MddItem> cityList = new ArrayList<MddItem>();
					MddItem m1 = new MddItem();
					m1.setmId("0");
					m1.setmName("全部国际攻略");
					cityList.add(m1);
					cityList.addAll(cityListOut);
					searchCitySpinner.setAdapter(new cityAdapter(cityList));
					searchCitySpinner.setPromptId(R.string.searchCity);
					searchCitySpinner.setSelection(selectedCity);
				}
				break;

			default:
				break;
			}
		}
		
	};

}
