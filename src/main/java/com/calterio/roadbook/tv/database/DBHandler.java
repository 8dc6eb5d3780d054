/*
 * Opens one SQLite file whose directory and name are set statically for every instance, and makes
 * sure the roadbook table exists in it. openDb either creates the file with the table and its id
 * and exist indexes, or reopens an existing file; the Context variant then adds the downloadTime
 * and zipFile columns when they are missing. Subclasses work on the protected database field,
 * which is null whenever no connection is held, and closeDb releases it. The copy helpers stream
 * files bundled as app assets onto storage, 1024 bytes at a time.
 */
package com.calterio.roadbook.tv.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calterio.roadbook.tv.global.RoadBookConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class DBHandler {

	private final static String CREATE_TABLE = 
	"CREATE TABLE roadbook"+
		"(id integer primary key, name text, icon text, icondata blob, ver text, type text," +
		" exist text, downstate integer, download integer, ctime integer," +
		" lasttime integer, mddid integer, mddname text, p_mddid integer, p_mddname text, file text, size long" +
		");";
	private final static String CREATE_ID_INDEX="CREATE INDEX id_index ON roadbook (id);";
	private final static String CREATE_EXIST_INDEX="CREATE INDEX exist_index ON roadbook (exist);";
	 
	private final static int MAX_DB_FILE_NUM = 1;
	
	 /**
	  * 	assets中数据库名称
     * */
	private static final String ASSET_NAME= "database";
    
	/**
	 * Shared by all instances; setDBPath must run before any openDb, or openDb throws
	 * IllegalArgumentException.
	 */
	protected static String dbPath;
	
	protected static String dbFileName;
	
	private Context  mConext ;
	
	/**
	 * Set only after copyDataBase has streamed the whole asset.
	 */
	public boolean mIsRestored = false;
	/**
	 * SQLiteDatabase instance
	 * */
	protected SQLiteDatabase database;
	
	/**
	 * Set database path
	 * */
	public static void setDBPath(String path, String fileName) { 
		dbPath = path;
		dbFileName = fileName;
	}
	
	public void openDb( Context context) {
		// The file is shared by every instance, so creating and upgrading it holds the class lock:
		// a second opener waits until the table and its columns are there.
		synchronized (DBHandler.class) {
		mConext = context;
		openDb();
		// The column probes run after the open so the table already exists; downloadTime is added
		// before zipFile, which puts them at positions 17 and 18, the indexes DataBaseManager
		// reads.
		addDownloadTimeField();
		addZipFileField();
		}
	}
	
	private void addDownloadTimeField() {
		if (database != null) {
			// Selecting the column throws when it is missing, and only then is it added, so
			// repeated opens leave an upgraded table unchanged.
			try { 
				database.rawQuery("select downloadTime from roadbook limit 1", null).close(); 
			}catch (Exception e) {
				try {
					database.execSQL("alter table roadbook add downloadTime integer");
				} catch (Exception e2) { 
				}
			}        
        }
	}

	private void addZipFileField() {
		if (database != null) {
			try { 
				database.rawQuery("select zipFile from roadbook limit 1", null).close(); 
			}catch (Exception e) {
				try {
					database.execSQL("alter table roadbook add zipFile text");
				} catch (Exception e2) { 
				}
			}        
        }
	}
	
	public void openDb() {
		synchronized (DBHandler.class) {
		// throw exception if path doesn't exists
		if (dbPath == null || dbFileName == null) {
			throw new IllegalArgumentException("Database path is empty, please specify it");
		}

		File directory = new File(dbPath);
		if(!directory.exists()){
			directory.mkdirs();
		}
		File path = new File(dbPath, dbFileName);
		if (!path.exists()) {
			// Open database
			database = SQLiteDatabase.openDatabase (path.getPath(),
					null,
					SQLiteDatabase.OPEN_READWRITE   |
					SQLiteDatabase.CREATE_IF_NECESSARY  |
					SQLiteDatabase.NO_LOCALIZED_COLLATORS  );
			// Without a Context, or when the asset copy fails, the table and both indexes are
			// created in the new file; after a successful copy the CREATE statements are skipped.
			if(mConext == null || !copyDataBase()){
				database.execSQL(CREATE_TABLE);
				database.execSQL(CREATE_ID_INDEX);
				database.execSQL(CREATE_EXIST_INDEX);
			}
		} else {
			// Releases any connection this instance already holds before reopening. The flags omit
			// OPEN_READONLY, so the file opens read-write; if the open throws, database stays null
			// and the DBAdapter calls return their empty results.
			this.closeDb();
			try {
				database = SQLiteDatabase.openDatabase (path.getPath(),
						null,
						SQLiteDatabase.NO_LOCALIZED_COLLATORS    );
			} catch (Exception e) {
			}
		}
		}
	}
	
	public boolean isRestored(){		
		return mIsRestored;
	}
	
	
	private boolean copyDataBase(){
		boolean result = true;
		OutputStream mFileOut = null;
		InputStream mFileIn = null;
		try
		{
			// Copies the asset named by ASSET_NAME into a fixed file on external storage, not into
			// the file at dbPath.
			mFileOut = new FileOutputStream(new File("/sdcard/mfw/roadbook/newdb/",ASSET_NAME));			
			mFileIn = mConext.getAssets().open(ASSET_NAME);
			byte[] buffer = new byte[1024];
            int length = 0;
            while (true)
                  {
                  length = mFileIn.read(buffer);
                  // read returns -1 at end of stream, and that is the only way to return true; any
                  // IOException falls through to false.
                  if (length <= 0)
                     {
                     mFileOut.flush();
                     mFileIn.close();
                     mFileOut.close();
                     mIsRestored = true;
                     return result;
                     }
                  mFileOut.write(buffer, 0, length);
                  }
            }
            catch (FileNotFoundException e)
            {
            	e.printStackTrace();
            }
            catch (IOException e)
            {
            	e.printStackTrace();
            }       
            finally
            {
            	try {
            		if (mFileIn != null) mFileIn.close();
            		if (mFileOut != null) mFileOut.close();
            	} catch (IOException e) {
            	}
            }
      return false;
	}
	
	private boolean copyBookCfg(){
		boolean result = false;
		try
		{
			// Copies the config asset only when the target file is missing; a file that already
			// exists also counts as success.
			File file = new File(RoadBookConfig.BOOK_FILE_PATH,"12.cfg");
			if(!file.exists()){
				if(!file.getParentFile().exists()){
					file.getParentFile().mkdirs();
				}
				file.createNewFile();
				OutputStream mFileOut = new FileOutputStream(file);			
				InputStream mFileIn = mConext.getAssets().open("12.cfg");
				byte[] buffer = new byte[1024];
	            int length = 0;
	            while (true)
	                  {
	                  length = mFileIn.read(buffer);
	                  if (length <= 0)
	                     {
	                     mFileOut.flush();
	                     mFileIn.close();
	                     mFileOut.close();
	                     break;
	                     }
	                  mFileOut.write(buffer, 0, length);
	                  }
			}
            result = true;
        }
        catch (FileNotFoundException e)
        {
        	e.printStackTrace();
        }
        catch (IOException e)
        {
        	e.printStackTrace();
        }
      return result;
	}
	
		
	private boolean copyBigBook(){
		boolean result = false;
		try
		{
			File file = new File(RoadBookConfig.BOOK_FILE_PATH,"12.pdf");
			if(!file.exists()){
				if(!file.getParentFile().exists()){
					file.getParentFile().mkdirs();
				}
				file.createNewFile();
				OutputStream mFileOut = new FileOutputStream(file);			
				// The three asset parts are appended in the order 1, 2, 3 into one output file, so
				// that order defines the file's bytes; a missing part makes the method return
				// false after the earlier parts have been written.
				for (int part = 1; part <= 3;part++) {
					InputStream mFileIn = mConext.getAssets().open("12.pdf."+part);
					byte[] buffer = new byte[1024];
		            int length = 0;
		            while (true)
		                  {
		                  length = mFileIn.read(buffer);
		                  if (length <= 0)
		                     {
		                     mFileOut.flush();
		                     mFileIn.close();
		                     break;
		                     }
		                  mFileOut.write(buffer, 0, length);
		                  }
		        }
				mFileOut.close();

			}
            result = true;
        }
        catch (FileNotFoundException e)
        {
        	e.printStackTrace();
        }
        catch (IOException e)
        {
        	e.printStackTrace();
        }
		return result;
	}
	
	/**
	 * Returns the first column of the first matching row, or null when no row matches; database is
	 * used directly, so openDb must have succeeded first.
	 */
	protected synchronized byte[] getBlobData(String table, String fields, String selection) {
		Cursor cursor = null;
		try {
			cursor = database.query(table, new String[] { fields }, selection, null, null, null, null);
			if (!cursor.moveToFirst()) {
				return null;
			} 
			return cursor.getBlob(0);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Close database
	 * */
	public synchronized void closeDb() {
		// Nulling the field makes the null checks in DBAdapter treat this instance as closed, and
		// lets openDb open it again.
		if (database != null) {
			database.close();
			database = null;
		}
	}

	/**
	 * @brief Throws if there is no database instance
	 */
	protected synchronized void verifyDb() {
		if (database == null) {
			throw new IllegalArgumentException("Database instance cannot be found");
		}
	}
}
