/*
 * Offers the app's reads and writes on books, downloaded courses and both bookmark kinds, all
 * through one writable connection opened in the constructor. Reads turn each row into a HashMap of
 * short keys to String values, with a few non-String extras noted below. The maps from getCourse
 * are the input that sortCourse expects. sortCourse fills tbl_temp_sort, reads it back in two
 * ordered passes, then empties it. Every method uses the shared db field, so closeDB must come
 * last.
 */
package com.ixberix.ebook.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

public class DBManager {

	private DBHelper helper;
	private SQLiteDatabase db;
	
	public DBManager(Context context)
	{
		helper = new DBHelper(context);
		// The first getWritableDatabase call creates the file and runs DBHelper.onCreate, so the
		// constructor does disk I/O.
		db = helper.getWritableDatabase();
	}
	
	public void closeDB()
	{
		// The guard makes a repeated closeDB do nothing instead of closing twice.
		if(db != null && db.isOpen())
		{
			db.close();
		}
	}
	
	public ArrayList<HashMap<String,Object>> getLocalBook()
	{
		ArrayList<HashMap<String,Object>> books = new ArrayList<HashMap<String,Object>>();
		
		// Both addLocalBook and updateBookTime stamp book_time, so the most recently added or
		// reopened book comes first.
		Cursor cursor = db.rawQuery("select * from tbl_book order by book_time desc", null);
		
		while(cursor.moveToNext())
		{
			HashMap<String,Object> map = new HashMap<String,Object>();
			
			// SQLite returns INTEGER columns as text through getString, so id 7 becomes "7".
			String id = cursor.getString(cursor.getColumnIndex("book_id"));
			String name = cursor.getString(cursor.getColumnIndex("book_name"));
			String type = cursor.getString(cursor.getColumnIndex("book_type"));
			String size = cursor.getString(cursor.getColumnIndex("book_size"));
			String path = cursor.getString(cursor.getColumnIndex("book_path"));
			String time = cursor.getString(cursor.getColumnIndex("book_time"));
			
			map.put("id", id);
			map.put("name", name);
			map.put("type", type);
			map.put("size", size);
			map.put("path", path);
			map.put("time", time);
			// "select" is a Boolean false, the only non-String value in these maps.
			map.put("select", false);
			
			books.add(map);
		}
		
		cursor.close();
		return books;
	}
	
	/**
	 * Returns the id of the first row whose path matches, or "0" when the path is not stored.
	 * AUTOINCREMENT ids start at 1, so "0" never equals a real id.
	 */
	public String getLocalBookId(String path)
	{
		ArrayList<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();
		
		Cursor cursor = db.rawQuery("select * from tbl_book where book_path = ?", new String[]{path});
		
		while(cursor.moveToNext())
		{
			HashMap<String,Object> map = new HashMap<String,Object>();
			
			String id = cursor.getString(cursor.getColumnIndex("book_id"));

			map.put("id", id);
			
			list.add(map);
		}
		
		cursor.close();
		return list.size() > 0 ? list.get(0).get("id").toString() : "0";
	}
	
	public long addLocalBook(String name, String type, String size, String path)
	{
		// Milliseconds become whole seconds, for example 12345678 ms becomes 12345.
		long curTime = System.currentTimeMillis()/1000;
		
		ContentValues cv = new ContentValues();
		cv.put("book_name", name);
		cv.put("book_type", type);
		cv.put("book_size", size);
		cv.put("book_path", path);
		cv.put("book_time", curTime);
		
		// SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
		long rowId = db.insert("tbl_book", null, cv);
		return rowId;
	}
	
	// ids is a parenthesized id list, e.g. "(1,2,3)"
	public void deleteLocalBook(String ids)
	{
		// The book rows and every local bookmark whose book id is in the same list are both
		// removed.
		db.execSQL("delete from tbl_book where book_id in " + ids);
		db.execSQL("delete from tbl_local_bookmark where local_bookmark_book_id in " + ids);
	}
	
	public void updateBookTime(String id)
	{
		long curTime = System.currentTimeMillis()/1000;
		ContentValues cv = new ContentValues();
		cv.put("book_time", curTime);
		// Refreshing book_time moves the book to the top of getLocalBook.
		db.update("tbl_book", cv, "book_id = ?", new String[]{id});
	}
	
	public ArrayList<HashMap<String,Object>> getCourse(String memberId)
	{
		ArrayList<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();
		
		Cursor cursor = db.rawQuery("select * from tbl_download where download_member_id = ?", new String[]{memberId});
		
		while(cursor.moveToNext())
		{
			HashMap<String,Object> map = new HashMap<String,Object>();
			
			String courseId = cursor.getString(cursor.getColumnIndex("download_course_id"));
			String courseCategory = cursor.getString(cursor.getColumnIndex("download_course_category"));
			String courseName = cursor.getString(cursor.getColumnIndex("download_course_name"));
			String courseType = cursor.getString(cursor.getColumnIndex("download_course_type"));
			String courseVersion = cursor.getString(cursor.getColumnIndex("download_course_version"));
			String courseIdentity = cursor.getString(cursor.getColumnIndex("download_course_identity"));
			String openTime = cursor.getString(cursor.getColumnIndex("download_open_time"));
			
			map.put("courseId", courseId);
			map.put("courseCategory", courseCategory);
			map.put("courseName", courseName);
			map.put("courseType", courseType);
			map.put("courseVersion", courseVersion);
			map.put("courseIdentity", courseIdentity);
			
			// A row from addDownloadCourse holds 0, so its status is 0. After openDownloadCourse
			// stores seconds, such as 12345, the status becomes 1. Status is stored as an Integer.
			if(openTime.equals("0"))
			{
				map.put("status", 0);
			}
			else
			{
				map.put("status", 1);
			}
			
			map.put("openTime", openTime);
			
			list.add(map);
		}
		
		cursor.close();
		return list;
	}
	
	// "3": not downloaded, "2": other version downloaded, "0": never opened, otherwise the last open time
	public String getCourseStatus(String courseId, String courseType, String courseIdentity, String memberId, String newCourseVersion)
	{
		ArrayList<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();
		
		String selectSql = "select * from tbl_download where download_course_id = ? and download_course_type = ? and download_course_identity = ? and download_member_id = ?";
		Cursor cursor = db.rawQuery(selectSql, new String[]{courseId, courseType, courseIdentity, memberId});
		
		while(cursor.moveToNext())
		{
			HashMap<String,Object> map = new HashMap<String,Object>();
			
			String version = cursor.getString(cursor.getColumnIndex("download_course_version"));
			String openTime = cursor.getString(cursor.getColumnIndex("download_open_time"));
			
			map.put("version", version);
			map.put("openTime", openTime);
			list.add(map);
		}
		
		cursor.close();
		
		// Only the first matching row counts, and versions compare as exact strings. With no row
		// the result is "3". A stored "3" against a new "4" gives "2". A matching version returns
		// the stored open time, which is "0" if the course was never opened.
		return list.size() > 0 ? (list.get(0).get("version").toString().equals(newCourseVersion) ? (list.get(0).get("openTime").toString().equals("0") ? "0" : list.get(0).get("openTime").toString()) : "2") : "3";
	}
	
	public void openDownloadCourse(String courseId, String courseType, String courseIdentity, String memberId)
	{
		long curTime = System.currentTimeMillis()/1000;
		ContentValues cv = new ContentValues();
		cv.put("download_open_time", curTime);
		// All four keys must match, but the version does not. Afterwards getCourse reports status
		// 1 and getCourseStatus returns this time.
		db.update("tbl_download", cv, "download_course_id = ? and download_course_type = ? and download_course_identity = ? and download_member_id = ? ", new String[]{courseId, courseType, courseIdentity, memberId});
	}
	
	public void deleteDownloadCourse(String courseId, String courseType, String courseIdentity, String memberId)
	{
		db.execSQL("delete from tbl_download where download_course_id = ? and download_course_type = ? and download_course_identity = ? and download_member_id = ?", new Object[]{courseId, courseType, courseIdentity, memberId});
		
		// Course bookmarks are found by the path id_type_identity. For example, "12", "pdf" and
		// "a" give "12_pdf_a". Only bookmarks saved with a path in this same form are deleted.
		String coursePath = courseId+"_"+courseType+"_"+courseIdentity;
		db.execSQL("delete from tbl_course_bookmark where course_path = ? and course_bookmark_member_id = ?", new Object[]{coursePath, memberId});
	}
	
	public long addDownloadCourse(String courseId, String courseType, String courseIdentity, String courseVersion, String courseCategory, String courseName, String courseSeriesList, String memberId)
	{
		ContentValues cv = new ContentValues();
		cv.put("download_course_id", courseId);
		cv.put("download_course_type", courseType);
		cv.put("download_course_identity", courseIdentity);
		cv.put("download_course_version", courseVersion);
		cv.put("download_course_category", courseCategory);
		cv.put("download_course_name", courseName);
		cv.put("download_course_series_list", courseSeriesList);
		cv.put("download_member_id", memberId);
		// An open time of 0 means "never opened" to getCourse, getCourseStatus and sortCourse.
		// Nothing checks for an existing row, so adding the same course twice stores two rows.
		cv.put("download_open_time", 0);
		
		long rowId = db.insert("tbl_download", null, cv);
		return rowId;
	}
	
	public HashMap<String, Object> getCourseCatagory(String courseId, String courseType, String courseIdentity, String memberId)
	{
		ArrayList<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();
		
		Cursor cursor = db.rawQuery("select * from tbl_download where download_course_id = ? and download_course_type = ? and download_course_identity = ? and download_member_id = ?", new String[]{courseId, courseType, courseIdentity, memberId});
		
		while(cursor.moveToNext())
		{
			HashMap<String,Object> map = new HashMap<String,Object>();
			
			String courseName = cursor.getString(cursor.getColumnIndex("download_course_name"));
			String seriesList = cursor.getString(cursor.getColumnIndex("download_course_series_list"));
			
			map.put("courseName", courseName);
			map.put("seriesList", seriesList);
			
			list.add(map);
		}
		
		cursor.close();
		// With no matching row the list is empty and get(0) throws IndexOutOfBoundsException. Call
		// this only for a course that is stored, meaning getCourseStatus did not return "3".
		return list.get(0);
	}
	
	public ArrayList<HashMap<String, Object>> getLocalBookmark(boolean isKeynote, String bookId)
	{
		// Keynote bookmarks are stored with type "1" and plain ones with "0". The add, list and
		// delete methods all use this same mapping.
		String type = isKeynote ? "1" : "0";
		
		ArrayList<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();
		
		// Ordering by id descending lists the newest bookmark first.
		Cursor cursor = db.rawQuery("select * from tbl_local_bookmark where local_bookmark_book_id = ? and local_bookmark_type = ? order by local_bookmark_id desc", new String[]{bookId, type});
		
		while(cursor.moveToNext())
		{
			HashMap<String,Object> map = new HashMap<String,Object>();
			
			String id = cursor.getString(cursor.getColumnIndex("local_bookmark_id"));
			String name = cursor.getString(cursor.getColumnIndex("local_bookmark_book_name"));
			String summary = cursor.getString(cursor.getColumnIndex("local_bookmark_summary"));
			String page = cursor.getString(cursor.getColumnIndex("local_bookmark_page"));
			String time = cursor.getString(cursor.getColumnIndex("local_bookmark_time"));
			
			map.put("id", id);
			map.put("name", name);
			map.put("summary", summary);
			map.put("page", page);
			map.put("time", time);
			
			list.add(map);
		}
		
		cursor.close();
		return list;
	}
	
	public ArrayList<HashMap<String, Object>> getCourseBookmark(boolean isKeynote, String coursePath, String memberId)
	{
		String type = isKeynote ? "1" : "0";
		ArrayList<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();
		
		// Rows must match the path, the member and the type, so one member never sees another's
		// bookmarks.
		Cursor cursor = db.rawQuery("select * from tbl_course_bookmark where course_path = ? and course_bookmark_member_id = ? and course_bookmark_type = ? order by course_bookmark_id desc", new String[]{coursePath, memberId, type});
		
		while(cursor.moveToNext())
		{
			HashMap<String,Object> map = new HashMap<String,Object>();
			
			String id = cursor.getString(cursor.getColumnIndex("course_bookmark_id"));
			String name = cursor.getString(cursor.getColumnIndex("course_bookmark_book_name"));
			String summary = cursor.getString(cursor.getColumnIndex("course_bookmark_summary"));
			String page = cursor.getString(cursor.getColumnIndex("course_bookmark_page"));
			String time = cursor.getString(cursor.getColumnIndex("course_bookmark_time"));
			
			map.put("id", id);
			map.put("name", name);
			map.put("summary", summary);
			map.put("page", page);
			map.put("time", time);
			
			list.add(map);
		}
		
		cursor.close();
		return list;
	}
	
	public void deleteLocalBookmark(boolean isKeynote, String id)
	{
		String type = isKeynote ? "1" : "0";
		
		// The type is part of the match, so passing the wrong isKeynote deletes nothing.
		db.execSQL("delete from tbl_local_bookmark where local_bookmark_id = ? and local_bookmark_type = ?", new Object[]{id, type});
	}
	
	public void deleteCoureBookmark(boolean isKeynote, String id, String memberId)
	{
		String type = isKeynote ? "1" : "0";
		
		// The member id is also matched, so a bookmark id owned by another member is left alone.
		db.execSQL("delete from tbl_course_bookmark where course_bookmark_id = ? and course_bookmark_type = ? and course_bookmark_member_id = ?", new Object[]{id, type, memberId});
	}
	
	public long addLocalBookmark(boolean isKeynote, String bookId, String bookName, String bookSummary, String page, String time)
	{
		String type = isKeynote ? "1" : "0";
		
		ContentValues cv = new ContentValues();
		
		cv.put("local_bookmark_book_id", bookId);
		cv.put("local_bookmark_book_name", bookName);
		cv.put("local_bookmark_summary", bookSummary);
		cv.put("local_bookmark_page", page);
		// The time is stored as the caller's string. Unlike book times, it is not stamped here.
		cv.put("local_bookmark_time", time);
		cv.put("local_bookmark_type", type);

		long id = db.insert("tbl_local_bookmark", null, cv);
		return id;
	}
	
	public long addCourseBookmark(boolean isKeynote, String coursePath, String courseName, String courseSummary, String page, String memberId, String time)
	{
		String type = isKeynote ? "1" : "0";
		
		ContentValues cv = new ContentValues();
		
		cv.put("course_path", coursePath);
		cv.put("course_bookmark_book_name", courseName);
		cv.put("course_bookmark_summary", courseSummary);
		cv.put("course_bookmark_page", page);
		cv.put("course_bookmark_time", time);
		cv.put("course_bookmark_type", type);
		cv.put("course_bookmark_member_id", memberId);

		long id = db.insert("tbl_course_bookmark", null, cv);
		return id;
	}
	
	// Opened courses first (latest first), then unopened ones; "login" entries are dropped
	public ArrayList<HashMap<String, Object>> sortCourse(ArrayList<HashMap<String,Object>> courseList)
	{
		// Each input map needs every key that getCourse produces. A missing key makes toString
		// throw a NullPointerException.
		int courseListSize = courseList.size();
		
		for(int i=0; i<courseListSize; i++)
		{
			HashMap<String, Object> infoMap = courseList.get(i);
			
			// Entries of type "login" are never inserted, so they are absent from the result.
			if(!infoMap.get("courseType").toString().equals("login"))
			{
				String courseId = infoMap.get("courseId").toString();
				String courseCategory = infoMap.get("courseCategory").toString();
				String courseType = infoMap.get("courseType").toString();
				String courseIdentity = infoMap.get("courseIdentity").toString();
				String courseVersion = infoMap.get("courseVersion").toString();
				String courseName = infoMap.get("courseName").toString();
				String openTime = infoMap.get("openTime").toString();
				String status = infoMap.get("status").toString();
				
				// openTime must be an integer string, or parseInt throws. Storing a number makes
				// the order compare numbers: 150 sorts before 90, whereas as text "90" would sort
				// before "150" in descending order.
				int openTimeInt = Integer.parseInt(openTime);
				
				ContentValues cv = new ContentValues();
				
				cv.put("temp_course_id", courseId);
				cv.put("temp_course_category", courseCategory);
				cv.put("temp_course_type", courseType);
				cv.put("temp_course_identity", courseIdentity);
				cv.put("temp_course_version", courseVersion);
				cv.put("temp_course_name", courseName);
				cv.put("temp_open_time", openTimeInt);
				cv.put("temp_status", status);

				db.insert("tbl_temp_sort", null, cv);
			}
		}
		
		ArrayList<HashMap<String, Object>> sortList = new ArrayList<HashMap<String, Object>>();
		
		// First pass: opened courses, newest open time first.
		Cursor cursor = db.rawQuery("select * from tbl_temp_sort where temp_open_time <> 0 order by temp_open_time desc", null);
		
		while(cursor.moveToNext())
		{
			HashMap<String,Object> map = new HashMap<String,Object>();
			
			String courseId = cursor.getString(cursor.getColumnIndex("temp_course_id"));
			String courseCategory = cursor.getString(cursor.getColumnIndex("temp_course_category"));
			String courseType = cursor.getString(cursor.getColumnIndex("temp_course_type"));
			String courseIdentity = cursor.getString(cursor.getColumnIndex("temp_course_identity"));
			String courseVersion = cursor.getString(cursor.getColumnIndex("temp_course_version"));
			String courseName = cursor.getString(cursor.getColumnIndex("temp_course_name"));
			String openTime = cursor.getString(cursor.getColumnIndex("temp_open_time"));
			// Values read back are strings, so "status" comes out as "0" or "1" rather than the
			// Integer that getCourse stored.
			String status = cursor.getString(cursor.getColumnIndex("temp_status"));
			
			map.put("courseId", courseId);
			map.put("courseCategory", courseCategory);
			map.put("courseType", courseType);
			map.put("courseIdentity", courseIdentity);
			map.put("courseVersion", courseVersion);
			map.put("courseName", courseName);
			map.put("openTime", openTime);
			map.put("status", status);
			// Every result map gains "progress" as Double 0.0, which getCourse does not provide.
			map.put("progress", 0.0);
			
			sortList.add(map);
		}
		
		cursor.close();
		
		// Second pass: never-opened courses, ordered by type text in descending order. For
		// example, "video" comes before "pdf".
		cursor = db.rawQuery("select * from tbl_temp_sort where temp_open_time = 0 order by temp_course_type desc", null);
		
		while(cursor.moveToNext())
		{
			HashMap<String,Object> map = new HashMap<String,Object>();
			
			String courseId = cursor.getString(cursor.getColumnIndex("temp_course_id"));
			String courseCategory = cursor.getString(cursor.getColumnIndex("temp_course_category"));
			String courseType = cursor.getString(cursor.getColumnIndex("temp_course_type"));
			String courseIdentity = cursor.getString(cursor.getColumnIndex("temp_course_identity"));
			String courseVersion = cursor.getString(cursor.getColumnIndex("temp_course_version"));
			String courseName = cursor.getString(cursor.getColumnIndex("temp_course_name"));
			String openTime = cursor.getString(cursor.getColumnIndex("temp_open_time"));
			String status = cursor.getString(cursor.getColumnIndex("temp_status"));
			
			map.put("courseId", courseId);
			map.put("courseCategory", courseCategory);
			map.put("courseType", courseType);
			map.put("courseIdentity", courseIdentity);
			map.put("courseVersion", courseVersion);
			map.put("courseName", courseName);
			map.put("openTime", openTime);
			map.put("status", status);
			map.put("progress", 0.0);
			
			sortList.add(map);
		}
		
		cursor.close();
		// Emptying the scratch table lets the next call start fresh. If an exception stops the
		// method earlier, its rows stay and show up in the next call's result.
		db.execSQL("delete from tbl_temp_sort where 1=1");
		return sortList;
	}
}
