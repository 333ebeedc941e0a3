/*
 * Holds the table names and the SQL create and drop statements for six tables: server info, a
 * total item list, books, book items, item downloads and a top list. Each table name is spliced
 * into both of its statements. Every create statement uses IF NOT EXISTS, so running it again
 * leaves an existing table, and its old columns, as they are. A column change here therefore does
 * not reach existing databases until the drop statement has run first.
 */
package com.briderix.tingshubao.utils;

public interface SQLConst {
    public static final String TABLE_SERVER_INFO = "SERVER_INFO_T";
    public static final String TABLE_TOTAL_ITEM = "TOTAL_ITEM_T";
    public static final String TABLE_BOOK_LIST = "BOOK_LIST_T";
    public static final String TABLE_BOOK_ITEM = "BOOK_ITEM_T";
    public static final String TABLE_BOOK_ITEM_DOWNLOAD = "BOOK_ITEM_DOWNLOAD_T";
    public static final String TABLE_TOP = "TOP_T";
    
    /**主键
     * ID
     */
    public static final String SQL_CREATE_SERVER_INFO_TAB = 
        "CREATE TABLE IF NOT EXISTS " + TABLE_SERVER_INFO + " (" +
        "ID TEXT, " +
        "SERVER_HOST TEXT, " +
        "ERROR_COUNT INTEGER, " +
        "CONSTRAINT pk_server_info PRIMARY KEY(ID)" +
        ");";
    /**
     * No IF EXISTS here, so running a drop statement for a table that does not exist fails. The
     * same holds for every drop constant below.
     */
    public static final String SQL_DROP_SERVER_INFO_TAB = "DROP TABLE " + TABLE_SERVER_INFO + ";";

    /**主键
     * NAME
     */
    public static final String SQL_CREATE_TOTAL_ITEM_TAB = 
        "CREATE TABLE IF NOT EXISTS " + TABLE_TOTAL_ITEM + " (" +
        "NAME TEXT, " +
        "UPDATE_TIME TEXT, " +
        "PATH TEXT, " +
        "REMARKS TEXT, " +
        "CONSTRAINT pk_total_item PRIMARY KEY(NAME)" +
        ");";
    public static final String SQL_DROP_TOTAL_ITEM_TAB = "DROP TABLE " + TABLE_TOTAL_ITEM + ";";
    
    /**主键
     * BOOK_ID
     */
    public static final String SQL_CREATE_BOOK_LIST_TAB = 
        "CREATE TABLE IF NOT EXISTS " + TABLE_BOOK_LIST + " (" +
        "BOOK_ID INTEGER, " +
        "BOOK_NAME TEXT, " +
        "AUTHOR TEXT, " +
        "TYPE TEXT, " +
        "YEAR TEXT, " +
        "SPEAKER TEXT, " +
        "UPDATE_TIME TEXT, " +
        "BOOK_STATUS TEXT, " +
        "INVALID TEXT, " +
        "EXPLANT TEXT, " +
        "IMG_URL TEXT, " +
        "IMG BLOB, " +
        "IMG_CACHED TEXT, " +
        "CONSTRAINT pk_book_list PRIMARY KEY(BOOK_ID)" +
        ");";
    public static final String SQL_DROP_BOOK_LIST_TAB = "DROP TABLE " + TABLE_BOOK_LIST + ";";
    
    /**主键
     *  BOOK_ID, ITEM_ID
     */
    public static final String SQL_CREATE_BOOK_ITEM_TAB = 
        "CREATE TABLE IF NOT EXISTS " + TABLE_BOOK_ITEM + " (" +
        "BOOK_ID INTEGER, " +
        "ITEM_ID INTEGER, " +
        "DISPLAY_NAME TEXT, " +
        "URL TEXT, " +
        "CONSTRAINT pk_book_item PRIMARY KEY(BOOK_ID, ITEM_ID)" +
        ");";
    public static final String SQL_DROP_BOOK_ITEM_TAB = "DROP TABLE " + TABLE_BOOK_ITEM + ";";
    
    /**主键
     *  BOOK_ID, ITEM_ID
     */
    public static final String SQL_CREATE_BOOK_ITEM_DOWNLOAD_TAB = 
        "CREATE TABLE IF NOT EXISTS " + TABLE_BOOK_ITEM_DOWNLOAD + " (" +
        "BOOK_ID INTEGER, " +
        "ITEM_ID INTEGER, " +
        "ITEM_NAME TEXT, " +
        "FILE_PATH TEXT, " +
        "FILE_URL TEXT, " +
        "STATUS INTEGER, " +
        "CONSTRAINT pk_book_item_download PRIMARY KEY(BOOK_ID, ITEM_ID)" +
        ");";
    public static final String SQL_DROP_BOOK_ITEM_DOWNLOAD_TAB = "DROP TABLE " + TABLE_BOOK_ITEM_DOWNLOAD + ";";
    
    /**表无主键, 每个item一条信息.
     */
    public static final String SQL_CREATE_TOP_TAB = 
        "CREATE TABLE IF NOT EXISTS " + TABLE_TOP + " (" +
        "BOOK_ID INTEGER" +
        ");";
    public static final String SQL_DROP_TOP_TAB = "DROP TABLE " + TABLE_TOP + ";";
}
