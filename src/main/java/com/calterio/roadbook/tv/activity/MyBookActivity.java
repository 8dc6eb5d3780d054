/*
 * Shows the user's saved books in a grid loaded from the database, with a search box that filters
 * the grid by name. Tapping a downloaded book offers open, update or delete, and a long press goes
 * straight to delete confirmation. Progress messages from the shared download controller are
 * routed here from onResume to update visible rows, and finished, failed or cancelled downloads
 * reload the whole list. updateList rebuilds mMybookList and, once a search has been used, re-runs
 * the watcher so the filtered grid stays in step. Opening a book starts the HTML viewer for an
 * unpacked folder or the PDF viewer for a .pdf file.
 */
package com.calterio.roadbook.tv.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calterio.library.engine.DataRequestEngine;
import com.calterio.library.engine.DataRequestTask.HttpRequestTask;
import com.calterio.roadbook.tv.MainApplication;
import com.calterio.roadbook.tv.R;
import com.calterio.roadbook.tv.connect.ConnectManager;
import com.calterio.roadbook.tv.connect.download.BookDownloadController;
import com.calterio.roadbook.tv.connect.download.BookDownloadHandler;
import com.calterio.roadbook.tv.connect.download.DownloadThread;
import com.calterio.roadbook.tv.database.DataBaseManager;
import com.calterio.roadbook.tv.database.RoadBookItemNew;
import com.calterio.roadbook.tv.global.RoadBookConfig;
import com.calterio.roadbook.tv.htmlviewer.HtmlViewerActivity;
import com.calterio.roadbook.tv.ui.BottomTabView;
import com.calterio.roadbook.tv.ui.WebImageCache;
import com.calterio.roadbook.tv.ui.WebImageView;
import com.calterio.utility.FileUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.lanreren.pdfdroid.PdfViewerActivity;

public class MyBookActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, 
		AdapterView.OnItemLongClickListener,
		AdapterView.OnItemSelectedListener
{
	private static final int MSG_GET_BOOK_INFO = 0;
	
	private static final int MSG_DOWNLOAD_PROGRESS = 0;
	private static final int MSG_DOWNLOAD_COMPLETE = 1;
	
	private GridView mListView;
	private SimpleDateFormat mDateFormat;
	private MyBookListAdapter<RoadBookItemNew> mAdapter;
	private ArrayList<RoadBookItemNew> mMybookList;
	
	private LayoutInflater mInflater;
	private View mRoot;
	private PopupWindow mPopup;
	private boolean mIsForeground;
	private RoadBookItemNew mLongClickItem;
	private ConnectManager mConn;
	private DataBaseManager mDbMrg;
	private HashMap<String, DownloadThread> mDownThreadMap;
	
	private String mSearchText;
	private EditText searchEdit;
	private View selectedView;

	private ArrayList<RoadBookItemNew> mSearchList;
	/**
	 * Narrows the grid as the user types. For books "Paris", "Park" and "Rome", typing "P" keeps
	 * Paris and Park and stores them in mSearchList, and typing "a" then searches only those two.
	 * Matching uses String.contains, so it is case-sensitive. The grid gets a fresh adapter
	 * holding a copy of the result, so later changes to mAdapter do not show while a filter is
	 * displayed.
	 */
	private TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Built lazily from the full list; if no list has been loaded yet, updateList fills
			// mMybookList first.
			if (mSearchList == null) {
				if (mMybookList == null) {
					updateList();
				}
				mSearchList = new ArrayList<RoadBookItemNew>(mMybookList);
			}
			
			mSearchText = s.toString();
			
			ArrayList<RoadBookItemNew> tmpList = new ArrayList<RoadBookItemNew>();
			// Filtering runs over the previous result, so each added character narrows the last
			// match set. After a removal (count 0) it runs over all the books.
			for (RoadBookItemNew item : count == 0 ? mMybookList : mSearchList) {
				if (item.getName().contains(mSearchText)) {
					tmpList.add(item);
				}
			}
			
			// An empty search text shows every book rather than the (empty) match list.
			mSearchList = new ArrayList<RoadBookItemNew>(mSearchText.length() > 0 ? tmpList : mMybookList);
			MyBookListAdapter<RoadBookItemNew> adapter = new MyBookListAdapter<RoadBookItemNew>(mSearchList);
			mListView.setAdapter(adapter);
			
			// After no match or a deletion, the base resets to all books so the next keystroke
			// filters from scratch rather than from an empty or stale subset.
			if(tmpList.size() <= 0 || count == 0){
				mSearchList = new ArrayList<RoadBookItemNew>(mMybookList);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	
	private float mImageScale;
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Android requires requestFeature before setContentView, so this must stay ahead of the
		// layout call.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		mConn = ConnectManager.getInstance();
		mDbMrg = DataBaseManager.getInstance();
		mDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		
		
		// Records in the shared static field that the my-book page is current before the bottom
		// tab view is attached.
		BottomTabView.sCurrentPageId = BottomTabView.MY_BOOK_PAGE_ID;
		
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		setContentView(R.layout.mybook_page);
		
		findViewById(R.id.mybook_page).setBackgroundDrawable(MainApplication.getInstance().decodeSampledBitmapFromFile());
		
		((BottomTabView)findViewById(R.id.bottom)).setActivity(this);
		
		mListView = (GridView) findViewById(R.id.mybook_list_view);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mListView.setOnItemSelectedListener(this);

		// Scale factor used only by generateBookThumbnail; with a density of 2.0 it is 0.4.
		mImageScale = RoadBookConfig.DENSITY / 5.0f;
		
		searchEdit = (EditText)findViewById(R.id.mybook_list_search_bar);
		setSearchWidget(searchEdit);
	}

	/**
	 * Only restores text when a search string is already held; the listener is added after
	 * setText, so restoring does not trigger filtering. An empty restored string is reset to null
	 * so updateList will not re-filter.
	 */
	private void setSearchWidget(EditText searchEdit){
		if(mSearchText != null){
			searchEdit.setText(mSearchText);
			searchEdit.requestFocus();
			if(mSearchText.length() <= 0){
				mSearchText = null;
			}
		}
		searchEdit.addTextChangedListener(mTextWatcher);
	}
	
	/**
	 * The list is reloaded on every resume, and the download handler is re-registered so progress
	 * messages reach this activity's rows.
	 */
	public void onResume(){
		super.onResume();
		mIsForeground = true;
		updateList();
		BookDownloadController.getInstance().setDownloadHandler(mBookDownloadHandler);
		MobclickAgent.onResume(this);
	}
	
	public void onPause(){
		mIsForeground = false;
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * The result of getMyBookListFormDb is replaced by an empty list when null, so the adapter and
	 * the filter never see a null list. The adapter is created once and then only given the new
	 * list reference.
	 */
	private void updateList(){
		mMybookList = mDbMrg.getMyBookListFormDb(3);
		if(mMybookList == null){
			mMybookList = new ArrayList<RoadBookItemNew>();
		}
		if (mAdapter == null) {
			mAdapter = new MyBookListAdapter<RoadBookItemNew>(mMybookList);
			mListView.setAdapter(mAdapter);
		} else {
			mAdapter.setList(mMybookList);
			mAdapter.notifyDataSetChanged();
		}
		// Once the filter has been used, the grid shows its own adapter: filter the new list again.
		if (mSearchText != null) {
			mTextWatcher.onTextChanged(mSearchText, 0, mSearchText.length(), 0);
		}
	}
	
	/**
	 * Each message carries an HttpRequestTask whose tag is a BookDownloadPair holding the row view
	 * and the book being downloaded. Terminal results reload the whole list from the database, so
	 * rows pick up the new exist and download state. Any exception, such as a failed cast, is
	 * caught and the message is dropped.
	 */
	private BookDownloadHandler mBookDownloadHandler = new BookDownloadHandler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				HttpRequestTask task = (HttpRequestTask) msg.obj;
				BookDownloadController.BookDownloadPair pair = (BookDownloadController.BookDownloadPair) task.getTag();
				View v = pair.mView;
				RoadBookItemNew item = pair.mItem;
				switch (msg.what) {
				case DataRequestEngine.REQUEST_SUCCESS:
					updateList();
					break;
				case DataRequestEngine.REQUEST_FAILURE:
				case DataRequestEngine.REQUEST_CANCEL:
					updateList();
					break;

				case DataRequestEngine.REQUEST_INPROGRESS: {
					// The grid recycles row views, so progress is drawn only if the view is still
					// shown and still bound to the same book id; otherwise it would paint onto
					// another book's row.
					if (v.isShown() && ((RoadBookItemNew) v.getTag()).getId() == item.getId()) {
						v.findViewById(R.id.book_seal).setVisibility(View.GONE);
						ProgressBar progressBar = ((ProgressBar) v.findViewById(R.id.mybook_down_progress));
						progressBar.setVisibility(View.VISIBLE);
						progressBar.setProgress(task.getProgress());
						String name = String.format("%s", ((RoadBookItemNew) v.getTag()).getName());
						// Size is in bytes and shown in megabytes: 5,242,880 bytes gives "5.00M".
						String size = String.format("%.2fM", item.getSize() / (1024 * 1024f));
						((TextView) v.findViewById(R.id.mybook_name)).setText(name);
						((TextView) v.findViewById(R.id.mybook_size)).setText(size);
						((RoadBookItemNew) v.getTag()).setDownloadProgress(task.getProgress());
						((TextView) v.findViewById(R.id.mybook_download)).setText(task.getProgress() + "%");
						((RoadBookItemNew) v.getTag()).setDownloadProgress(task.getProgress());
					}

				}
					break;
				}
			} catch (Exception e) {
			}
		}
	};
	
	/**
	 * The book comes from the view's tag, set in getView, because the adapter's getItem returns
	 * null. Nothing happens for books that do not exist locally. State 3 asks whether to update;
	 * any other state offers open or delete.
	 */
	@Override
	public void onItemClick(AdapterView<?> listView, final View view,
			int position, long item) {
		final RoadBookItemNew item_data = (RoadBookItemNew) view.getTag();
		if (item_data != null && item_data.exist()) {
			if (item_data.getDownState() == 3) {
				new AlertDialog.Builder(this)
						.setTitle("提示")
						.setMessage("该攻略有最新的内容发布，需要立即更新吗？")
						.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Marking the book as downloading (state 1) and not present,
								// deleting its PDF and reloading makes getView show a progress row
								// and hand it to the download controller again.
								item_data.setDownState(1);
								item_data.setExist("0");
								File pdfFile = new File(RoadBookConfig.BOOK_FILE_PATH+ item_data.getId() + ".pdf");
								if(pdfFile.exists()){
									pdfFile.delete();
								}
								DataBaseManager.getInstance().updateRoadBookItemToDb(item_data, "");
								updateList();
							}
						})
						.setNegativeButton("直接打开", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The shared current document id is set before the viewer starts.
								RoadBookConfig.CURRENT_DOCUMENT_ID = item_data.getId();
								showPdfDocument(item_data);
							}
						})
						.setNeutralButton("删除", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mLongClickItem = item_data;
								if (mLongClickItem != null) {
									confirmDelete();
								}
							}
						})
						.create()
						.show();
			} else {
				new AlertDialog.Builder(this)
					.setTitle("提示")
					.setPositiveButton("打开", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
									RoadBookConfig.CURRENT_DOCUMENT_ID = item_data.getId();
									showPdfDocument(item_data);
							}
						})
					.setNegativeButton("删除", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
									mLongClickItem = item_data;
									if (mLongClickItem != null) {
										confirmDelete();
									}
							}
						}).create().show();
			}
		}
	}

	/**
	 * Returning true consumes the long press, so onItemClick does not also fire for the same
	 * touch.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> listView, 
			View view, int position, long item) {
		mLongClickItem = (RoadBookItemNew) view.getTag();
		if (mLongClickItem != null) {
			confirmDelete();
		}
		return true;
	}
	
	/**
	 * The open button does nothing for books in state 1, which getView treats as still
	 * downloading.
	 */
	private void showPopUpWindow() {
		View v = mInflater.inflate(R.layout.mybook_popup, null);
		mPopup = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopup.showAtLocation(mRoot, Gravity.CENTER, 0, 0);

		v.findViewById(R.id.popup_open).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mPopup.dismiss();
						if(mLongClickItem.getDownState()!=1){
							showPdfDocument(mLongClickItem);
						}
					}
				});

		v.findViewById(R.id.popup_del).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
							mPopup.dismiss();
							confirmDelete();
					}
				});
	}
	
	/**
	 * Reads mLongClickItem, so callers must set it first; the delete on confirm uses whatever
	 * mLongClickItem holds when the button is pressed.
	 */
	private void confirmDelete(){
		new AlertDialog.Builder(this)
				.setTitle(R.string.hint)
				.setMessage(getString(R.string.cofirm_del) + mLongClickItem.getName() + "?")
				.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteFile(mLongClickItem);
					}
				}).setNegativeButton(getString(R.string.cancel), null).create().show();
	}
	
	@Override
	public void onItemSelected(AdapterView<?> listView, 
			View view, int position, long item) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> listView) {
	}

	/**
	 * A showing popup is closed first; otherwise confirming exit finishes this activity and asks
	 * the application to exit.
	 */
	@Override
	public void onBackPressed(){
		if(mPopup != null && mPopup.isShowing()){
			 mPopup.dismiss();
		}else{
			new AlertDialog.Builder(this)
			.setTitle("退出提示")
			.setMessage( "确定退出旅游攻略吗？")
			.setPositiveButton( "退出", 
					new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog,int which){
								MyBookActivity.this.finish();
								MainApplication.getInstance().exit();
							}
						}
					).setNegativeButton("取消", null).create().show();
		}
	}

	/**
	 * Row data lives in each view's tag rather than in getItem or getItemId, which return null and
	 * 0. setList only swaps the reference, so callers must call notifyDataSetChanged afterwards.
	 */
	private class MyBookListAdapter<E extends RoadBookItemNew> extends BaseAdapter{
		private ArrayList<E> mAdapterList;
		private LayoutInflater inflater;
		
		public MyBookListAdapter(ArrayList<E> list){
			mAdapterList = list;
			inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE); 
		}
		
		public void setList(ArrayList<E> list){
			mAdapterList = list;
		}
		
		@Override
		public int getCount() {
			return mAdapterList == null ? 0 : mAdapterList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			RoadBookItemNew item = mAdapterList.get(pos);
			View recommend_item;
			if(convertView ==null){
				recommend_item = inflater.inflate(R.layout.my_book_list_item_view, parent, false); 
			}else{
				recommend_item = convertView;
			}
			// The tag is set on every bind because views are recycled; the click handlers and the
			// progress handler rely on it matching the row.
			recommend_item.setTag(item);
			
			 WebImageView thumnailView = ((WebImageView)recommend_item.findViewById(R.id.mybook_thumbnail));
			 thumnailView.setImageUrl(item);
			
			((TextView)recommend_item.findViewById(R.id.mybook_name)).setText(item.getName());
			// A size of zero leaves the size text unchanged.
			if(item.getSize() > 0){
				((TextView)recommend_item.findViewById(R.id.mybook_size)).setText(String.format("%.2fM", item.getSize() / (1024 * 1024f)));
			}

			// Last update time is stored in seconds and multiplied by 1000 for Date, which expects
			// milliseconds.
			if(item.exist()){
				recommend_item.findViewById(R.id.mybook_down_progress).setVisibility(View.GONE);
				((TextView)recommend_item.findViewById(R.id.mybook_latest_update)).setVisibility(View.VISIBLE);
				((TextView)recommend_item.findViewById(R.id.mybook_latest_update)).setText(mDateFormat.format(new
                        Date(item.getLasttime() * 1000L)) + getString(R.string.update));
				((TextView)recommend_item.findViewById(R.id.mybook_download)).setText(item.getDownlaod() + getString(R.string.download));
				
			}else{
				// Progress comes from the partial .tmp file's length. A 10,000,000-byte book with
				// 2,500,000 bytes downloaded shows 25. A missing file has length 0 and gives 0.
				// When the size is 0 the comparison fails and no division takes place. A file at
				// or above the full size also leaves progress at 0.
				if(item.getDownState() == 1){
					recommend_item.findViewById(R.id.mybook_latest_update).setVisibility(View.GONE);
					recommend_item.findViewById(R.id.mybook_down_progress).setVisibility(View.VISIBLE);
					recommend_item.findViewById(R.id.book_seal).setVisibility(View.GONE);
					int progress = 0;
					
					File f = new File("/sdcard/mfw/roadbook/tmp/" + item.getId() + ".tmp");
					if(f.length() < item.getSize()){
						progress = (int)(f.length() * 100 / item.getSize());
					}
					
					((ProgressBar)recommend_item.findViewById(R.id.mybook_down_progress)).setProgress(progress);
					
					if(BookDownloadController.getInstance().isDownloading(item)){
						((TextView)recommend_item.findViewById(R.id.mybook_download)).setText(progress + "%");
					}else{
						((TextView)recommend_item.findViewById(R.id.mybook_download)).setText("等待下载");
					}
					// Every bind of a downloading row passes the view to the download controller,
					// which ties the download to the row now showing it.
					getBook(recommend_item);

				}else if(item.getDownState() == 3){
					recommend_item.findViewById(R.id.mybook_latest_update).setVisibility(View.GONE);
					recommend_item.findViewById(R.id.mybook_down_progress).setVisibility(View.VISIBLE);
					
					int progress = 0;
					File f = new File("/sdcard/mfw/roadbook/tmp/" + item.getId() + ".tmp");
					if(f.length() < item.getSize()){
						progress = (int)(f.length() * 100 / item.getSize());
					}
					
					((ProgressBar)recommend_item.findViewById(R.id.mybook_down_progress)).setProgress(progress);
					((TextView)recommend_item.findViewById(R.id.mybook_download)).setText(progress + "%");
				}
			}
			return recommend_item;
		}
	}
	
	/**
	 * Decodes the cached cover image, copies it into an RGB_565 bitmap, overlays the update tag
	 * for stored books in state 3, then scales it by mImageScale. A 200x300 cover at scale 0.4
	 * becomes 80x120. Any exception or OutOfMemoryError returns null.
	 */
	private Bitmap generateBookThumbnail(RoadBookItemNew item){
		Bitmap bitmap = null;
		try{
			Bitmap src = BitmapFactory.decodeFile(WebImageCache.getInstance().getFilePath(item.getmIconUrl()));
			Bitmap icon = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.RGB_565);
			
			Canvas canvas = new Canvas(icon);
			canvas.drawBitmap(src, 0, 0, null);
			
			if(item.exist() && item.getDownState() == 3){
				canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tag_update), 0, 0, null);
			}
			bitmap = Bitmap.createScaledBitmap(icon, (int)(src.getWidth() * mImageScale), (int)(src.getHeight() * mImageScale), true);
		}catch(Exception e){			
		}catch(OutOfMemoryError oom){			
		}
		return bitmap;
	}

	private void showPdfDocument(final RoadBookItemNew item){
		int id = item.getId();
		File paFile;
		// A book with a zip file name is looked for as an unpacked folder named by its id;
		// otherwise the id.pdf path is checked, which normally fails the directory test and falls
		// through to the PDF branch.
		if(!TextUtils.isEmpty(item.getZipFile())){
			paFile = new File(RoadBookConfig.BOOK_FILE_PATH, String.valueOf(id));
		}else{
			paFile = new File(RoadBookConfig.BOOK_FILE_PATH, String.valueOf(id) + ".pdf");
		}
		
		if(paFile.exists() && paFile.isDirectory()){
			Intent intent = new Intent();
			intent.setClass(MyBookActivity.this, HtmlViewerActivity.class);
			intent.putExtra("bookName", item.getName());
			intent.putExtra("bookId", item.getId());
			startActivity(intent);
		}else{
			File pdfFile = new File(RoadBookConfig.BOOK_FILE_PATH, String.valueOf(id) + ".pdf");
			if(pdfFile.exists()){
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdfFile));
				intent.setClass(MyBookActivity.this, PdfViewerActivity.class);
				intent.putExtra("bookName", item.getName());
				intent.putExtra("bookId", item.getId());
				startActivity(intent);
			}else{
				// If neither form is found, confirming marks the book for download again (state 1,
				// not present), and cancelling only marks it not present; both persist the change
				// and reload the list.
				new AlertDialog.Builder(this).setTitle(R.string.hint)
						.setMessage(R.string.file_missed)
						.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								item.setDownState(1);
								item.setExist("0");
								mDbMrg.insertRoadBookItemToDb(item);
								updateList();
							}
						})
						.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								item.setExist("0");
								mDbMrg.insertRoadBookItemToDb(item);
								updateList();
							}
						})
						.create().show();
			}
		}
	}

	/**
	 * Toggles one row's download: it cancels a running download, or starts it and hands the view
	 * to the controller, then swaps the button image. The book is read from the view's tag at
	 * click time because the row may have been rebound since construction.
	 */
	private class PauseClickListener implements View.OnClickListener{
		private View mView;
		private RoadBookItemNew mItem;
		private int mType;
		
		public PauseClickListener(View v, int type){
			mView = v;
			mItem = (RoadBookItemNew)v.getTag();
			mType = type;
		}
		
		@Override
		public void onClick(View v) {
			mItem = (RoadBookItemNew) mView.getTag();
			if (mItem != null) {
				boolean isDownloading = BookDownloadController.getInstance().isDownloading(mItem);
				if(isDownloading){
					removeDownloadBook(mView);
					v.setBackgroundResource(R.drawable.down_start);
				}else{
					BookDownloadController.getInstance().startNewDownload(mView);
					getBook(mView);
					v.setBackgroundResource(R.drawable.down_pause);
				}
				
			}
		}
	}
	
	/**
	 * Removes every stored form of the book: the unpacked folder's contents, the .pdf, the .cfg
	 * and the partial .tmp. It then marks it not present and resets its download state to 0 before
	 * saving and reloading. Its only caller passes mLongClickItem, so the controller call below
	 * acts on the same book as item.
	 */
	private void deleteFile(RoadBookItemNew item){
		int id = item.getId();
		File dir = new File( RoadBookConfig.BOOK_FILE_PATH + String.valueOf(id));
		if(dir.exists()&&dir.isDirectory()){
			FileUtils.deleteFileOrFolderContent(dir);
		}
		
		File bookFile = new File(RoadBookConfig.BOOK_FILE_PATH, String.valueOf(id) + ".pdf");
		if(bookFile.exists()){
			bookFile.delete();
		}
		
		// config
		bookFile = new File(RoadBookConfig.BOOK_FILE_PATH, String.valueOf(id) + ".cfg");
		if(bookFile.exists()){
			bookFile.delete();
		}
		
		//tmp target
		bookFile = new File("/sdcard/mfw/roadbook/tmp/", String.valueOf(id) + ".tmp");
		if(bookFile.exists()){
			bookFile.delete();
		}
		
		item.setExist("0");
		
		// A book still downloading is also removed from the download controller before its state
		// is reset.
		if(item.getDownState() == 1){
			BookDownloadController.getInstance().deleteBook(mLongClickItem);
			item.setDownState(0);
		}
		
		item.setDownState(0);
		mDbMrg.updateRoadBookItemToDb(item, "down_state");
		updateList();
	}
		
	private void getBook(View v){
		BookDownloadController.getInstance().getBook(v);
	}
	
	private void removeDownloadBook(View v){
		RoadBookItemNew item = (RoadBookItemNew) v.getTag();
		BookDownloadController.getInstance().cancelBook(item);
	}
	
	/**
	 * The menu key is consumed so no options menu opens; other keys go to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{        
    	if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
    		
    	return super.onKeyDown(keyCode, event);
    }
}
