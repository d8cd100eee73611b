/*
 * Creates the SQLite schema for the app's database through SQLiteOpenHelper. onCreate builds five
 * tables: local books, local bookmarks, downloaded courses, course bookmarks, and a scratch table
 * that DBManager.sortCourse uses.
 */
package com.ixberix.ebook.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixberix.ebook.constant.DBConstant;

/**
 * 打开ebook.db数据库
 *
 */
public class DBHelper extends SQLiteOpenHelper{
	
	/**
	 * book_time is INTEGER and holds epoch seconds written by DBManager. The bookmark time columns
	 * below are TEXT and store whatever string the caller passes.
	 */
	private String CREATE_TABLE_BOOK = "CREATE TABLE tbl_book " +
			"(book_id INTEGER PRIMARY KEY AUTOINCREMENT, book_name TEXT, book_path TEXT, book_type TEXT, book_size TEXT, book_time INTEGER );";
	
	private String CREATE_TABLE_LOCAL_BOOKMARK = "CREATE TABLE tbl_local_bookmark " +
			"(local_bookmark_id INTEGER PRIMARY KEY AUTOINCREMENT, local_bookmark_book_id TEXT, local_bookmark_book_name TEXT, local_bookmark_summary TEXT, local_bookmark_page TEXT, local_bookmark_type TEXT, local_bookmark_time TEXT );";
	
	/**
	 * download_open_time is 0 until the course is first opened, and DBManager treats 0 as "never
	 * opened".
	 */
	private String CREATE_TABLE_DOWNLOAD = "CREATE TABLE tbl_download " +
			"(download_id INTEGER PRIMARY KEY AUTOINCREMENT, download_course_id TEXT, download_course_category TEXT, download_course_type TEXT, download_course_identity TEXT, download_course_version TEXT, download_course_name TEXT, download_course_series_list TEXT, download_member_id TEXT, download_open_time INTEGER );";
	
	private String CREATE_TABLE_COURSE_BOOKMARK = "CREATE TABLE tbl_course_bookmark " +
			"(course_bookmark_id INTEGER PRIMARY KEY AUTOINCREMENT, course_path TEXT, course_bookmark_book_name TEXT, course_bookmark_summary TEXT, course_bookmark_page TEXT, course_bookmark_type TEXT, course_bookmark_time TEXT, course_bookmark_member_id TEXT );";
	
	/**
	 * The columns copy tbl_download, plus temp_status. Rows here live only for one sortCourse
	 * call.
	 */
	private String CREATE_TABLE_TEMP_SORT = "CREATE TABLE tbl_temp_sort " +
			"(temp_id INTEGER PRIMARY KEY AUTOINCREMENT, temp_course_id TEXT, temp_course_category TEXT, temp_course_type TEXT, temp_course_identity TEXT, temp_course_version TEXT, temp_course_name TEXT, temp_open_time INTEGER, temp_status TEXT );";

	public DBHelper(Context context) {
		// Raising the version calls onUpgrade, which does nothing, so new columns or tables
		// would never reach existing installs.
		super(context, DBConstant.DATABASE_NAME, null, DBConstant.DATABASE_VERSION);
	}
	
	/**
	 * SQLiteOpenHelper runs this only when the database file does not exist yet. A failure in any
	 * statement leaves onCreate incomplete, because the five creates are separate calls.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		//建表
		db.execSQL(CREATE_TABLE_BOOK);
		db.execSQL(CREATE_TABLE_LOCAL_BOOKMARK);
		db.execSQL(CREATE_TABLE_DOWNLOAD);
		db.execSQL(CREATE_TABLE_COURSE_BOOKMARK);
		db.execSQL(CREATE_TABLE_TEMP_SORT);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
}
