/*
 * Fixed names for the app's local database file, its schema version, and the tables and columns of
 * its download, temporary sort, local book, local bookmark and course bookmark tables. Code that
 * builds or queries these tables uses these strings, so every SQL statement names the same table
 * and column.
 */
package com.ixberix.ebook.constant;

/**
 * @Description: 数据库相关常量.
 * @FileName: DBConstant.java
 */
public class DBConstant {

	// 数据库及版本
	public static final String DATABASE_NAME = "ebook.db"; // 数据库
	public static final int DATABASE_VERSION = 1; // 数据库版本

	// 公共字段
	public static final String FIELD_DOWNLOAD_MEMBER_ID = "download_member_id"; // 会员号

	// 下载表
	public static final String TABLE_DOWNLOAD = "tbl_download"; // 表名称
	/**
	 * Every download column shares the download_ prefix, which keeps each column name distinct
	 * from the other tables' columns.
	 */
	public static final String FIELD_DOWNLOAD_ID = "download_id"; // id
	public static final String FIELD_DOWNLOAD_COURSE_ID = "download_course_id"; // 课程id
	public static final String FIELD_DOWNLOAD_COURSE_TYPE = "download_course_type"; // 课程分类id
	public static final String FIELD_DOWNLOAD_COURSE_CATEGORY = "download_course_category"; // 课程分类
	public static final String FIELD_DOWNLOAD_COURSE_VERSION = "download_course_version"; // 课程版本
	public static final String FIELD_DOWNLOAD_COURSE_IDENTITY = "download_course_identity"; // 课程身份
	public static final String FIELD_DOWNLOAD_COURSE_NAME = "download_course_name"; // 课程名称
	/**
	 * Only the download table has a series-list column; the temporary table otherwise repeats the
	 * download columns.
	 */
	public static final String FIELD_DOWNLOAD_COURSE_SERIES_LIST = "download_course_series_list"; // 课程系列列表
	public static final String FIELD_DOWNLOAD_OPEN_TIME = "download_open_time"; // 打开时间
	
	// 临时表(下载)
	public static final String TABLE_TEMP_SORT = "tbl_temp_sort"; // 表名称
	/**
	 * Temporary table columns repeat the download table's id, course and open-time columns under a
	 * temp_ prefix, leave out the series list and add a status column.
	 */
	public static final String FIELD_TEMP_ID = "temp_id"; // id
	public static final String FIELD_TEMP_COURSE_ID = "temp_course_id"; // 课程id
	public static final String FIELD_TEMP_COURSE_TYPE = "temp_course_type"; // 课程分类id
	public static final String FIELD_TEMP_COURSE_CATEGORY = "temp_course_category"; // 课程分类
	public static final String FIELD_TEMP_COURSE_VERSION = "temp_course_version"; // 课程版本
	public static final String FIELD_TEMP_COURSE_IDENTITY = "temp_course_identity"; // 课程身份
	public static final String FIELD_TEMP_COURSE_NAME = "temp_course_name"; // 课程名称
	public static final String FIELD_TEMP_OPEN_TIME = "temp_open_time"; // 打开时间
	public static final String FIELD_TEMP_STATUS = "temp_status"; // 课程余额
	
	// 本地电子书表
	public static final String TABLE_BOOK = "tbl_book"; // 表名称
	/**
	 * The local book table keeps one row per book file: its name, size, type, file path and
	 * last-open time.
	 */
	public static final String FIELD_BOOK_ID = "book_id"; // id
	public static final String FIELD_BOOK_NAME = "book_name"; // 电子书名称
	public static final String FIELD_BOOK_SIZE = "book_size"; // 电子书大小
	public static final String FIELD_BOOK_TYPE = "book_type"; // 电子书类型
	public static final String FIELD_BOOK_PATH = "book_path"; // 电子书路径
	public static final String FIELD_BOOK_TIME = "book_time"; // 最后打开时间
	
	// 本地书签表
	public static final String TABLE_LOCAL_BOOKMARK = "tbl_local_bookmark"; // 表名称
	public static final String FIELD_LOCAL_BOOKMARK_ID = "local_bookmark_id"; // id
	/**
	 * A local bookmark points to its book by id and also stores the book's name.
	 */
	public static final String FIELD_LOCAL_BOOKMARK_BOOK_ID = "local_bookmark_book_id"; // 电子书id
	public static final String FIELD_LOCAL_BOOKMARK_BOOK_NAME = "local_bookmark_book_name"; // 电子书名称
	public static final String FIELD_LOCAL_BOOKMARK_PAGE = "local_bookmark_page"; // 页码
	public static final String FIELD_LOCAL_BOOKMARK_TIME = "local_bookmark_time"; // 创建日期
	public static final String FIELD_LOCAL_BOOKMARK_SUMMARY = "local_bookmark_summary"; // 摘要
	public static final String FIELD_LOCAL_BOOKMARK_TYPE = "local_bookmark_type"; // 书签类型
	
	// 课程书签表  book & note & chat
	public static final String TABLE_COURSE_BOOKMARK = "tbl_course_bookmark"; // 表名称
	public static final String FIELD_COURSE_BOOKMARK_ID = "course_bookmark_id"; // id
	/**
	 * Unlike the other columns of this table, this name has no course_bookmark_ prefix.
	 */
	public static final String FIELD_COURSE_PATH = "course_path"; // 课程路径
	public static final String FIELD_COURSE_BOOKMARK_BOOK_NAME = "course_bookmark_book_name"; // 电子书名称
	public static final String FIELD_COURSE_BOOKMARK_PAGE = "course_bookmark_page"; // 页码
	public static final String FIELD_COURSE_BOOKMARK_TIME = "course_bookmark_time"; // 创建日期
	public static final String FIELD_COURSE_BOOKMARK_SUMMARY = "course_bookmark_summary"; // 摘要
	public static final String FIELD_COURSE_BOOKMARK_TYPE = "course_bookmark_type"; // 书签类型
	/**
	 * Course bookmarks carry a member number; local bookmarks have no such column.
	 */
	public static final String FIELD_COURSE_BOOKMARK_MEMBER_ID = "course_bookmark_member_id"; // 会员号
}
