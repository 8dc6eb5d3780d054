/*
 * Reads and writes roadbook rows as RoadBookItemNew objects through one process-wide instance.
 * Each call creates its own DBAdapter, opens the shared file, works on it and closes it in
 * finally, so no connection outlives a call; the synchronized methods keep calls made through the
 * instance from overlapping. Reads map columns by index and turn errors into empty results. Writes
 * run in one transaction that is committed only when every statement finishes.
 */
package com.calterio.roadbook.tv.database;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DataBaseManager {
	private static DataBaseManager mInstance = null;
	
	private DataBaseManager(){}
	
	/**
	 * Created lazily on the first call and reused afterwards.
	 */
	public static DataBaseManager getInstance() {
		if (mInstance == null) {
			mInstance = new DataBaseManager();
		}
		return mInstance;
	}
	
	public synchronized ArrayList<RoadBookItemNew> getBookListFormDb(int type) {
		String sql;
		// Type 0 lists every row by lasttime, newest first; 3 lists the rows whose exist is '1';
		// any other number is matched against the type column as text, e.g. 2 gives type='2'.
		if (type == 0) { // 全部游记
			sql = "select * from roadbook order by lasttime desc";
		} else if (type == 3) { // 我的游记
			sql = "select * from roadbook where exist='1'";
		} else { // 只看专辑
			sql = "select * from roadbook where type='" + type + "' order by lasttime desc";
		}

		ArrayList<RoadBookItemNew> list = new ArrayList<RoadBookItemNew>();

		DBAdapter dbAdapter = new DBAdapter();
		Cursor cursor = null;
		try {
			// openDb without a Context adds no columns, so this relies on an earlier
			// openDb(Context) having appended downloadTime and zipFile. If the open fails, select
			// returns null and moveToNext throws into the catch, which gives an empty list.
			dbAdapter.openDb();
			cursor = dbAdapter.select(sql);
			while (cursor.moveToNext()) {
				// The indexes follow the CREATE TABLE order 0 to 16, then 17 for downloadTime and
				// 18 for zipFile from the column additions; changing either order shifts every
				// later read.
				RoadBookItemNew item = new RoadBookItemNew();
				// id
				item.setId(cursor.getInt(0));
				// 游记名字
				item.setName(cursor.getString(1));
				// 图片地址
				item.setmIconUrl(cursor.getString(2));
				// 图片数据
				item.setIconData(cursor.getBlob(3));
				// 最新版本
				item.setVer(cursor.getString(4));
				// 游记类型
				item.setType(cursor.getString(5));
				// 是否下载完
				item.setExist(cursor.getString(6));
				// 下载状态
				item.setDownState(cursor.getInt(7));
				// 是否下载过
				item.setDownload(cursor.getInt(8));
				// 创建时间
				item.setCtime(cursor.getInt(9));
				// 更新时间
				item.setLasttime(cursor.getInt(10));
				// 目的地id
				item.setmMddId(cursor.getInt(11));
				// 目的地名称
				item.setmMddName(cursor.getString(12));
				// 上一部目的地id
				item.setmP_MddId(cursor.getInt(13));
				// 上一步目的地名称
				item.setmP_MddName(cursor.getString(14));
				// 解压文件名
				item.setmFile(cursor.getString(15));
				// 大小
				item.setSize(cursor.getInt(16));
				//压缩文件名
				item.setZipFile(cursor.getString(18));
				list.add(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null) {
				cursor.close();
			}
			if(dbAdapter != null){
				dbAdapter.closeDb();
			}
		}
		
		if(list != null) {
			// Collections.sort is stable, so items whose download times tie keep the lasttime
			// order the query returned.
			Collections.sort(list, new SortByDownloadTime());
		}

		return list;
	}
	
	public synchronized ArrayList<RoadBookItemNew> getMyBookListFormDb(int type) {
		// Includes rows marked downloaded and rows whose downstate is 1 or 3; SQL does the
		// ordering, so no sort follows.
		String sql = "select * from roadbook where (exist='1' or downstate=1 or downstate=3) order by downloadTime desc";

		ArrayList<RoadBookItemNew> list = new ArrayList<RoadBookItemNew>();

		DBAdapter dbAdapter = new DBAdapter();
		Cursor cursor = null;
		try {
			dbAdapter.openDb();
			cursor = dbAdapter.select(sql);
			while (cursor.moveToNext()) {
				RoadBookItemNew item = new RoadBookItemNew();
				// id
				item.setId(cursor.getInt(0));
				// 游记名字
				item.setName(cursor.getString(1));
				// 图片地址
				item.setmIconUrl(cursor.getString(2));
				// 图片数据
				item.setIconData(cursor.getBlob(3));
				// 最新版本
				item.setVer(cursor.getString(4));
				// 游记类型
				item.setType(cursor.getString(5));
				// 是否下载完
				item.setExist(cursor.getString(6));
				// 下载状态
				item.setDownState(cursor.getInt(7));
				// 是否下载过
				item.setDownload(cursor.getInt(8));
				// 创建时间
				item.setCtime(cursor.getInt(9));
				// 更新时间
				item.setLasttime(cursor.getInt(10));
				// 目的地id
				item.setmMddId(cursor.getInt(11));
				// 目的地名称
				item.setmMddName(cursor.getString(12));
				// 上一部目的地id
				item.setmP_MddId(cursor.getInt(13));
				// 上一步目的地名称
				item.setmP_MddName(cursor.getString(14));
				// 解压文件名
				item.setmFile(cursor.getString(15));
				// 大小
				item.setSize(cursor.getInt(16));
				// 下载下来的时间
				item.setDownloadTime(cursor.getInt(17));
				//压缩文件名
				item.setZipFile(cursor.getString(18));
				list.add(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null) {
				cursor.close();
			}
			if(dbAdapter != null){
				dbAdapter.closeDb();
			}
		}

		return list;
	}
	
	/**
	 * Orders by download time, larger values first. Equal values compare as 0.
	 */
	private class SortByDownloadTime implements Comparator<RoadBookItemNew> {

		@Override
		public int compare(RoadBookItemNew object1, RoadBookItemNew object2) {
			int time1 = object1.getDownloadTime();
			int time2 = object2.getDownloadTime();
			// Comparing rather than subtracting keeps the result right for any pair of ints; for 5
			// and 9 it returns 1, which places the item with 9 first.
			if (time1 < time2) {
				return 1;
			} else if (time1 > time2) {
				return -1;
			}
			return 0;
		}

	}

	public synchronized RoadBookItemNew getBookFormDb(int id) {
		String sql = "select * from roadbook where id= " + id;

		RoadBookItemNew item = new RoadBookItemNew();

		DBAdapter dbAdapter = new DBAdapter();
		Cursor cursor = null;
		try {
			dbAdapter.openDb();
			cursor = dbAdapter.select(sql);
			// id is the primary key, so at most one row matches and the loop fills the item at
			// most once.
			while (cursor.moveToNext()) {
				// id
				item.setId(cursor.getInt(0));
				// 游记名字
				item.setName(cursor.getString(1));
				// 图片地址
				item.setmIconUrl(cursor.getString(2));
				// 图片数据
				item.setIconData(cursor.getBlob(3));
				// 最新版本
				item.setVer(cursor.getString(4));
				// 游记类型
				item.setType(cursor.getString(5));
				// 是否下载完
				item.setExist(cursor.getString(6));
				// 下载状态
				item.setDownState(cursor.getInt(7));
				// 是否下载过
				item.setDownload(cursor.getInt(8));
				// 创建时间
				item.setCtime(cursor.getInt(9));
				// 更新时间
				item.setLasttime(cursor.getInt(10));
				// 目的地id
				item.setmMddId(cursor.getInt(11));
				// 目的地名称
				item.setmMddName(cursor.getString(12));
				// 上一部目的地id
				item.setmP_MddId(cursor.getInt(13));
				// 上一步目的地名称
				item.setmP_MddName(cursor.getString(14));
				// 解压文件名
				item.setmFile(cursor.getString(15));
				// 大小
				item.setSize(cursor.getInt(16));
				//压缩文件名
				item.setZipFile(cursor.getString(18));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null) {
				cursor.close();
			}
			if(dbAdapter != null){
				dbAdapter.closeDb();
			}
		}

		// When no row matches, id keeps its default of 0 and the result becomes null; a stored row
		// with id 0 is therefore reported as missing too.
		if(item.getId() == 0){
			item = null;
		}
		
		return item;
	}
	
	/*
	 *	插入拉取的tv专辑列表到数据库 
	 */
	public synchronized boolean insertRoadBookList(ArrayList<RoadBookItemNew> list) {

		boolean ret = false;

		DBAdapter dbAdapter = new DBAdapter();
		try {
			dbAdapter.openDb();
			// All rows go into one transaction. endTransaction in finally commits only if
			// setTransationSuccessful was reached, so an exception rolls back every row and the
			// method returns false.
			dbAdapter.beginTransation();
			// An empty list commits nothing and returns true; a null list throws and returns
			// false.
			for (RoadBookItemNew item : list) {
				ContentValues values = new ContentValues();
				values.put(RoadBookItemNew.DB_FIELD_ID, item.getId()); // 专辑id
				values.put(RoadBookItemNew.DB_FIELD_NAME, item.getName()); // 专辑名字
				values.put(RoadBookItemNew.DB_FIELD_ICON, item.getmIconUrl()); // 专辑图片路径
				values.put(RoadBookItemNew.DB_FIELD_ICONDATA, item.getIconData()); // 专辑图片数据
				values.put(RoadBookItemNew.DB_FIELD_VER, item.getVer()); // 专辑版本
				values.put(RoadBookItemNew.DB_FIELD_TYPE,  item.getType()); // 专辑类型
				values.put(RoadBookItemNew.DB_FIELD_DOWNLOAD, item.getDownlaod());
				values.put(RoadBookItemNew.DB_FIELD_CTIME, item.getCtime()); // 专辑创建时间
				values.put(RoadBookItemNew.DB_FIELD_LASTTIME, item.getLasttime());
				values.put(RoadBookItemNew.DB_FIELD_DOWNLOADSTATE, item.getDownState()); // 专辑下载状态
				values.put(RoadBookItemNew.DB_FIELD_P_MDD_NAME, item.getmP_MddName());
				values.put(RoadBookItemNew.DB_FIELD_MDDID, item.getmMddId());
				values.put(RoadBookItemNew.DB_FIELD_MDDNAME, item.getmMddName());
				values.put(RoadBookItemNew.DB_FIELD_P_MDDID, item.getmP_MddId());
				values.put(RoadBookItemNew.DB_FIELD_FILE, item.getmFile());
				values.put(RoadBookItemNew.DB_FIELD_SIZE, item.getSize());
				// These values leave out exist and downloadTime, so the update path keeps both
				// stored values; exist is added as '0' only before an insert.
				values.put("zipFile",item.getZipFile());

				// 1.若存在id号的游记，则更新数据库
				if(dbAdapter.update(RoadBookItemNew.DB_TABLE, RoadBookItemNew.DB_FIELD_ID + "=" + item.getId(), values) <= 0 ) {
					// 2.若不存在id号的游记，则插入数据库
					values.put(RoadBookItemNew.DB_FIELD_EXIST, "0");
					dbAdapter.insert(RoadBookItemNew.DB_TABLE, values);
				}
			}
			dbAdapter.setTransationSuccessful();
		} catch (Exception e) {
			// finally still runs after this return: it ends the transaction without a commit and
			// closes the database.
			return ret;
		} finally {
			if(dbAdapter != null){
				dbAdapter.endTransation();
				dbAdapter.closeDb();
			}
		}

		ret = true;
		return ret;
	}
	
	public synchronized boolean insertRoadBookItemToDb(RoadBookItemNew item) {

		boolean ret = false;

		DBAdapter dbAdapter = new DBAdapter();
		try {
			dbAdapter.openDb();
			dbAdapter.beginTransation();
			
			ContentValues values = new ContentValues();
			values.put(RoadBookItemNew.DB_FIELD_ID, item.getId());
			values.put(RoadBookItemNew.DB_FIELD_NAME, item.getName());
			values.put(RoadBookItemNew.DB_FIELD_ICON, item.getmIconUrl());
			values.put(RoadBookItemNew.DB_FIELD_ICONDATA, item.getIconData());
			values.put(RoadBookItemNew.DB_FIELD_VER, item.getVer());
			values.put(RoadBookItemNew.DB_FIELD_TYPE,  item.getType());
			// exist is written from the item as '1' or '0', unlike the list insert, which writes
			// it only for new rows.
			values.put(RoadBookItemNew.DB_FIELD_EXIST, item.exist() ? "1" : "0");
			values.put(RoadBookItemNew.DB_FIELD_DOWNLOAD, item.getDownlaod());
			values.put(RoadBookItemNew.DB_FIELD_CTIME, item.getCtime());
			values.put(RoadBookItemNew.DB_FIELD_LASTTIME, item.getLasttime());
			values.put(RoadBookItemNew.DB_FIELD_DOWNLOADSTATE, item.getDownState());
			values.put(RoadBookItemNew.DB_FIELD_P_MDD_NAME, item.getmP_MddName());
			values.put(RoadBookItemNew.DB_FIELD_MDDID,  item.getmMddId());
			values.put(RoadBookItemNew.DB_FIELD_MDDNAME,  item.getmMddName());
			values.put(RoadBookItemNew.DB_FIELD_P_MDDID,  item.getmP_MddId());
			values.put(RoadBookItemNew.DB_FIELD_FILE, item.getmFile());
			values.put(RoadBookItemNew.DB_FIELD_SIZE, item.getSize());
			values.put(RoadBookItemNew.DB_FIELD_DOWNLOADTIME, item.getDownloadTime());
			values.put("zipFile",item.getZipFile());

			// 1.若不存在id号的游记，则插入数据库
			boolean inserted = dbAdapter.insert(RoadBookItemNew.DB_TABLE, values);
			// insert returns false when the id already exists, a primary key conflict, and the
			// same values then overwrite that row; an insert that fails for another reason also
			// leads to this update.
			if(!inserted) {
				// 2.若存在id号的游记，则更新数据库
				dbAdapter.update(RoadBookItemNew.DB_TABLE, RoadBookItemNew.DB_FIELD_ID + "=" + item.getId(), values);
			}
			dbAdapter.setTransationSuccessful();
		} catch (Exception e) {
			return ret;
		} finally {
			if(dbAdapter != null){
				dbAdapter.endTransation();
				dbAdapter.closeDb();
			}
		}

		ret = true;
		return ret;
	}
	
	public synchronized boolean updateRoadBookItemToDb(RoadBookItemNew item, String operation) {

		boolean ret = false;
		// The where clause is built from the id, so only that row changes; when no row matches,
		// nothing is updated and the method still returns true.
		String whereClause = RoadBookItemNew.DB_FIELD_ID + "=" + item.getId();

		DBAdapter dbAdapter = new DBAdapter();
		try {
			dbAdapter.openDb();
			dbAdapter.beginTransation();

			ContentValues value = new ContentValues();
			value.put(RoadBookItemNew.DB_FIELD_LASTTIME, item.getLasttime());
			value.put(RoadBookItemNew.DB_FIELD_VER, item.getVer());
			value.put(RoadBookItemNew.DB_FIELD_EXIST, item.exist() ? "1" : "0");
			value.put(RoadBookItemNew.DB_FIELD_DOWNLOAD, item.getDownlaod());
			value.put(RoadBookItemNew.DB_FIELD_SIZE, item.getSize());
			value.put("zipFile",item.getZipFile());

			// 'icon' also writes the icon URL and data, 'ver' also writes the unpacked file name,
			// and any other operation writes only the shared fields; a null operation throws and
			// the method returns false.
			if (operation.equals("icon")) {
				value.put(RoadBookItemNew.DB_FIELD_ICON, item.getmIconUrl());
				value.put(RoadBookItemNew.DB_FIELD_ICONDATA, item.getIconData());
			}

			if (operation.equals("ver")) {
				value.put(RoadBookItemNew.DB_FIELD_FILE, item.getmFile());
			}

			value.put(RoadBookItemNew.DB_FIELD_DOWNLOADSTATE, item.getDownState());
			
			// A download time of 0 or less is left out, so the stored value is kept; for example,
			// a state change with downloadTime 0 does not clear it.
			if (item.getDownloadTime() > 0) {
				value.put(RoadBookItemNew.DB_FIELD_DOWNLOADTIME, item.getDownloadTime());
			}
			
			dbAdapter.update(RoadBookItemNew.DB_TABLE, whereClause, value);
			dbAdapter.setTransationSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			return ret;
		} finally {
			if(dbAdapter != null){
				dbAdapter.endTransation();
			}
			dbAdapter.closeDb();
		}

		ret = true;
		return ret;
	}
}
