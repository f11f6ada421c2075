/*
 * Persists downloads, bookmarks and history in one SQLite database and loads them back into
 * memory. The constructor opens the database for writing and fills the App singleton's bookmark
 * and history lists straight away. Download rows are read only when a caller passes a list to
 * initDownloads. Rows move in and out either as DownloadItem objects or as HashMaps keyed name,
 * href, type, pages or date. Updates and deletes find rows by their link, not by _id, and statuses
 * are stored as small integers through the two makeStatus overloads.
 */
package com.renravel.ex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renravel.ex.DownloadItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class DownloadListSaver {

	private static final String BOOKMARKS_TABLE = "bookmarks";
	private static final String HISTORY_TABLE = "history";
	public static final String KEY_BKM_NAME = "name";
	public static final String KEY_BKM_HREF = "href";
	public static final String KEY_BKM_TYPE = "type";
	public static final String KEY_BKM_PAGES = "vh";
	public static final String KEY_HSTR_NAME = "name";
	public static final String KEY_HSTR_HREF = "href";
	public static final String KEY_HSTR_DATE = "date";


	
	/**
	 * Column order in each create statement matters because the loaders read cursors by position;
	 * for example, downloads index 5 is stat and index 6 is type.
	 */
	private static class DBHelper extends SQLiteOpenHelper {

		private static final String DOWNLOADS_TABLE_CREATE = "create table downloads (_id integer primary key autoincrement, artist TEXT, duration TEXT,url TEXT, length INTEGER,stat INTEGER,type TEXT)";
		private static final String BOOKMARKS_TABLE_CREATE = "create table bookmarks (_id integer primary key autoincrement, name TEXT, href TEXT, type TEXT, vh INTEGER)";
		private static final String HISTORY_TABLE_CREATE = "create table history (_id integer primary key autoincrement, name TEXT, href TEXT, date TEXT)";

		public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
				int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DOWNLOADS_TABLE_CREATE);
			db.execSQL(BOOKMARKS_TABLE_CREATE);
			db.execSQL(HISTORY_TABLE_CREATE);

		}

		/**
		 * Any version change drops all three tables, rows included, and rebuilds them empty, so
		 * raising DATABASE_VERSION discards every saved download, bookmark and history entry.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS downloads");
			db.execSQL("DROP TABLE IF EXISTS bookmarks");
			db.execSQL("DROP TABLE IF EXISTS history");
			onCreate(db);
		}
	}

	private static final String DATABASE_NAME = "loaderdb.db";
	private static final int DATABASE_VERSION = 1;
	private static final String DOWNLOADS_TABLE = "downloads";

	
	public static final String KEY_ID = "_id";

	public static final String KEY_TITLE = "artist";

	public static final String KEY_HREF = "url";

	public static final String KEY_FILENAME = "duration";
	public static final String KEY_TYPE = "type";

	public static final String KEY_LENGTH = "length";
	public static final String KEY_STATUS = "stat";



	private DBHelper dbHelper;
	private SQLiteDatabase db;
	/**
	 * Shared by the loaders; each one closes it before returning, so no cursor stays open between
	 * calls.
	 */
	private Cursor cursor;

	
	/**
	 * Removes every history row with this href, so duplicate entries for one link go together; an
	 * unknown href deletes nothing.
	 */
	public void deleteHistory(String href)
	{
		db.delete(HISTORY_TABLE, "href=?", new String[] { String.valueOf(href) });	
	
	}
	public void addHistory(HashMap<String,String> hm)
	{
		ContentValues cv = new ContentValues();
		cv.put(KEY_HSTR_NAME, hm.get("name"));
		cv.put(KEY_HSTR_HREF, hm.get("href"));
		cv.put(KEY_HSTR_DATE, hm.get("date"));
		db.insert(HISTORY_TABLE, null, cv);	
		
	}
	public void deleteBookmark(String  href)
	{
		db.delete(BOOKMARKS_TABLE, "href=?", new String[] { String.valueOf(href) });
	}
	public void addBookmark(HashMap<String,String> hm)
	{
		ContentValues cv = new ContentValues();
		cv.put(KEY_BKM_NAME, hm.get("name"));
		cv.put(KEY_BKM_HREF, hm.get("href"));
		cv.put(KEY_BKM_TYPE, hm.get("type"));
		// Throws NumberFormatException if the pages entry is missing or not a whole number, and
		// then nothing is inserted.
		cv.put(KEY_BKM_PAGES, Long.parseLong(hm.get("pages")));
		db.insert(BOOKMARKS_TABLE, null, cv);	
	}
	/**
	 * Replaces App's list rather than appending to it, and fills it oldest first (_id ascending);
	 * column 4 is turned back into the string form that addBookmark parsed.
	 */
	public void initBookMarks()
	{
		App.getInstance().bookmarks = new ArrayList<HashMap<String,String>>();
		cursor = db.query(BOOKMARKS_TABLE, null, null, null, null, null , "_id ASC");
		if(cursor.moveToFirst())
		{
			do{
				HashMap<String,String> hm = new HashMap<String, String>();
				hm.put("name", cursor.getString(1));
				hm.put("href", cursor.getString(2));
				hm.put("type", cursor.getString(3));
				
				hm.put("pages", String.valueOf(cursor.getLong(4)));
				
				App.getInstance().bookmarks.add(hm);
			}while(cursor.moveToNext());
		}
		cursor.close();
	}
	
	

	public void initHistory()
	{
		// Same pattern as initBookMarks: the old list is discarded, then rows arrive in insertion
		// order.
		App.getInstance().history = new ArrayList<HashMap<String,String>>();
		cursor = db.query(HISTORY_TABLE, null, null, null, null, null , "_id ASC");
		if(cursor.moveToFirst())
		{
			do{
				HashMap<String,String> hm = new HashMap<String, String>();
				hm.put("name", cursor.getString(1));
				hm.put("href", cursor.getString(2));
				hm.put("date", cursor.getString(3));
				
				
				
				App.getInstance().history.add(hm);
			}while(cursor.moveToNext());
		}
		cursor.close();
	}
	
	
	/**
	 * Decodes the stat column: 0 is READY, 1 is ERROR, 2 is DONE, and any other number falls back
	 * to READY.
	 */
	public Status makeStatus(int i)
	{
		if(i==0)
		return Status.READY;
		else
		if(i==1)
			return Status.ERROR;
		else
			if(i==2)
				return Status.DONE;
			else
				return Status.READY;
	}
	
	/**
	 * Any status other than READY, ERROR or DONE is written as 0, so an item saved while CURRENT
	 * or PAUSED reads back as READY; for example, updateStatus(href, PAUSED) stores 0.
	 */
	public int makeStatus(Status s)
	{
		if(s==Status.READY)
		return 0;
		else
		if(s==Status.ERROR)
			return 1;
		else
		if(s==Status.DONE)
			return 2;
		else
			return 0;
	}
	
	/**
	 * Appends saved downloads to the caller's list. A row whose file is gone is deleted and
	 * skipped only when it was DONE. An unfinished row with no file keeps zero bytes downloaded,
	 * and an existing file's size becomes its progress; a 3145728-byte partial file sets
	 * bytedownloaded to 3145728.
	 */
	public void initDownloads(ArrayList<DownloadItem> dw)
	{
	
		
		cursor = getAll();
		if(cursor.moveToFirst())
		{
			do{
				Status st = makeStatus(cursor.getInt(5));
				String filename = cursor.getString(2);
				String href = cursor.getString(3);
				long bytedownloaded = 0;
				File f = new File(filename);
				if(!f.exists())
				{
					if(st==Status.DONE)
					{
						delete(href);
						// In a do-while, continue jumps to the moveToNext condition, so the loop
						// still advances past the removed row.
						continue;
					}
				}else
				{
					bytedownloaded = f.length();
				}
				
				DownloadItem di = new DownloadItem();
				
				di.setTitle(cursor.getString(1));
				di.setFilename(filename);
				di.setHref(href);
				di.setLength(cursor.getLong(4));
				di.setStatus(st);
				di.setType(cursor.getString(6));
				di.setBytedownloaded(bytedownloaded);
				String tst = "";
				// Only DONE gets the finished label; every other status, ERROR included, shows the
				// waiting label with the size from makeMB.
				if(st==Status.DONE)
				{
					tst = "Завершено " + DownloadThread.makeMB(di.getLength());
					
				}
				else
				{
					tst = "В ожидании " + DownloadThread.makeMB(di.getLength());
					
				}
				
				
				di.setTextstatus(tst);
				
				dw.add(di);
			}while(cursor.moveToNext());
		}
		cursor.close();

	}

	public DownloadListSaver() {
		dbHelper = new DBHelper(App.getInstance(), DATABASE_NAME, null,
				DATABASE_VERSION);
		db = dbHelper.getWritableDatabase();
		initBookMarks(); 
		initHistory();
	}
	
	
	public void close() {
		db.close();
	}
	
	
	
	/**
	 * Like the other update methods, this changes every row with this url; an unknown href changes
	 * nothing and raises no error.
	 */
	public void updateLength(String href, long len)
	{
		ContentValues cv = new ContentValues();
		cv.put(KEY_LENGTH, len);
		db.update(DOWNLOADS_TABLE, cv, "url=?", new String[] { String.valueOf(href) });
		
	}
	public void updateType(String href, String type)
	{
		ContentValues cv = new ContentValues();
		cv.put(KEY_TYPE, type);
		db.update(DOWNLOADS_TABLE, cv, "url=?", new String[] { String.valueOf(href) });
		
	}
	public void updateStatus(String href, Status s)
	{
		int st = makeStatus(s);
		ContentValues cv = new ContentValues();
		cv.put(KEY_STATUS, st);
		db.update(DOWNLOADS_TABLE, cv, "url=?", new String[] { String.valueOf(href) });
		
	}
	
	public void add(DownloadItem item)
	{
		
		ContentValues cv = new ContentValues();
		cv.put(KEY_TITLE, item.getTitle());
		cv.put(KEY_HREF, item.getHref());
		cv.put(KEY_LENGTH, item.getLength());
		// The file path goes in the column named by KEY_FILENAME, which is the position
		// initDownloads reads as the filename.
		cv.put(KEY_FILENAME, item.getFilename());
		cv.put(KEY_TYPE, item.getType());
		cv.put(KEY_STATUS, makeStatus(item.getStatus()));

		db.insert(DOWNLOADS_TABLE, null, cv);
	}

	/**
	 * Returns true when at least one row with this url was removed.
	 */
	public boolean delete(String href) {
		
		
		return db.delete(DOWNLOADS_TABLE, "url=?", new String[] { String.valueOf(href) }) > 0;
		
	}
	

	public Cursor getAll() {
		return db.query(DOWNLOADS_TABLE, null, null, null, null, null, null);
	}
	
	public void clearDownloads()
	{
		db.delete(DOWNLOADS_TABLE, null, null);
	}
	
	/**
	 * Like the other clear methods, this empties only the table; App's in-memory list keeps its
	 * entries until the matching init method runs again.
	 */
	public void clearHistory()
	{
		db.delete(HISTORY_TABLE, null, null);
	}
	
	public void clearBookmark()
	{
		db.delete(BOOKMARKS_TABLE, null, null);
	}

}
