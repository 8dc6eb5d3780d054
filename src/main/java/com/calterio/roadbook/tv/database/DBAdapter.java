/*
 * Wraps the SQLiteDatabase inherited from DBHandler with calls that do nothing and return false, 0
 * or null when no database is open, so a failed open shows up to callers only as an empty result.
 * DataBaseManager creates one per operation, brackets its writes with the begin, successful and
 * end transaction calls, and closes it afterwards.
 */
package com.calterio.roadbook.tv.database;

import android.content.ContentValues;
import android.database.Cursor;

public final class DBAdapter extends DBHandler {
	public DBAdapter() {
	}

	public void beginTransation() {
		if (database != null) {
			database.beginTransaction();
		}
	}
	
	/**
	 * Returns false both when SQLite reports -1, for example for a row whose id already exists,
	 * and when insert throws; DataBaseManager relies on that false to fall back to an update.
	 */
	public boolean insert(String table, ContentValues values) {
		boolean result = false;
		if (database != null) {
			long ret = -1;
			try {
				ret = database.insert(table, null, values);
			} catch (Exception e) {
			}

			if (ret != -1) {
				result = true;
			}
		}

		return result;
	}

	public int update(String table, String whereClause, ContentValues values) {
		if (database == null) {
			return 0;
		}
		return database.update(table, values, whereClause, null);
	}
	
	public int delete(String table, String whereClause) {
		if (database == null) {
			return 0;
		}
		return database.delete(table, whereClause, null);
	}
	
	public Cursor checkSql(String sql) {
		Cursor cursor = null;
		if (database != null) {
			cursor = database.rawQuery(sql, null);
		}
		return cursor;
	} 
	public void addColumn(String sql) {
		if (database != null) {
			database.execSQL(sql);
		}
	} 
	/**
	 * The caller owns the returned cursor and must close it; it is null when no database is open.
	 */
	public Cursor select(String sql) {
		Cursor cursor = null;
		if (database != null) {
			cursor = database.rawQuery(sql, null);
		}
		return cursor;
	}

	public String selectString(String table, String fields, String selection) {
		if (database == null) {
			return null;
		}
		Cursor cursor = null;
		try {
			cursor = database.query(table, new String[] { fields }, selection,
					null, null, null, null);

			if (!cursor.moveToFirst()) {
				return null;
			}
			return cursor.getString(0);
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
	public void setTransationSuccessful() {
		if (database != null) {
			database.setTransactionSuccessful();
		}
	}
	public void endTransation() {
		if (database != null) {
			database.endTransaction();
		}
	}
}
