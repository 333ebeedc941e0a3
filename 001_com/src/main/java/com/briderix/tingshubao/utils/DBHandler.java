/*
 * Keeps the app's local SQLite store of total config entries, the book list, the top list,
 * per-book item lists, the download queue and the server list, and converts rows to and from bean
 * objects. One shared helper and one database handle live in static fields: getInstance opens the
 * database, which makes the platform call onCreate or onUpgrade, and those build or rebuild tables
 * by comparing the first six decimal digits of the stored and new version numbers. The book-list,
 * top-list and item-list writes delete the old rows and reinsert inside one transaction, and the
 * book-list and top-list writes also stamp the matching total entry's update time in that same
 * transaction. Descriptions, image and audio URLs and server hosts go through CommonUtil.encrypt
 * on the way in and CommonUtil.decrypt on the way out. Config methods wrap failures in
 * DBAccessException, while the download, server and item methods log failures and return null,
 * zero or nothing.
 */
package com.briderix.tingshubao.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.briderix.tingshubao.beans.CfgBookBean;
import com.briderix.tingshubao.beans.CfgBookItemBean;
import com.briderix.tingshubao.beans.CfgTopBean;
import com.briderix.tingshubao.beans.CfgTotalItemBean;
import com.briderix.tingshubao.beans.DownloadItemBean;
import com.briderix.tingshubao.beans.ServerInfoBean;
import com.briderix.tingshubao.exception.DBAccessException;

import java.util.ArrayList;
import java.util.Date;

/**
 * Database handler for all sqlite access.
 *
 */
public class DBHandler extends SQLiteOpenHelper {
    private static final String TAG = "DBHandler";
    private static final String DB_NAME = "quavatix_db";
    /**
     * Single shared helper created by getInstance and cleared by closeDB; the next getInstance
     * after closeDB builds a fresh one.
     */
    private static DBHandler me = null;
    /**
     * Shared open database read by every data method. getInstance sets it after
     * getWritableDatabase returns, and onCreate and onUpgrade also set it, because they run inside
     * that call while this field is still unset or stale.
     */
    private static SQLiteDatabase db = null;

    // Create total item table.
    private static final String SQL_CREATE_TOTAL_ITEM_TAB = "CREATE TABLE IF NOT EXISTS TOTAL_ITEM_T" +
            " (NAME TEXT, UPDATE_TIME TEXT, PATH TEXT, REMARKS TEXT, CONSTRAINT pk_total_item PRIMARY KEY(NAME));";

    // Drop total item table.
    private static final String SQL_DROP_TOTAL_ITEM_TAB = "DROP TABLE TOTAL_ITEM_T;";

    // Create top item table.
    private static final String SQL_CREATE_TOP_TAB = "CREATE TABLE IF NOT EXISTS TOP_T" +
            " (BOOK_ID INTEGER);";

    // Drop top item table.
    private static final String SQL_DROP_TOP_TAB = "DROP TABLE TOP_T;";

    // Create book list table.
    private static final String SQL_CREATE_BOOK_LIST_TAB = "CREATE TABLE IF NOT EXISTS BOOK_LIST_T" +
            " (BOOK_ID INTEGER, BOOK_NAME TEXT, AUTHOR TEXT, TYPE TEXT, YEAR TEXT, SPEAKER TEXT, UPDATE_TIME TEXT," +
            " BOOK_STATUS TEXT, INVALID TEXT, EXPLANT TEXT, IMG_URL TEXT, IMG BLOB, IMG_CACHED TEXT, CONSTRAINT pk_book_list PRIMARY KEY(BOOK_ID));";

    // Drop book list table.
    private static final String SQL_DROP_BOOK_LIST_TAB = "DROP TABLE BOOK_LIST_T;";

    // Create book item download table.
    private static final String SQL_CREATE_BOOK_ITEM_DOWNLOAD_TAB = "CREATE TABLE IF NOT EXISTS BOOK_ITEM_DOWNLOAD_T" +
            " (BOOK_ID INTEGER, ITEM_ID INTEGER, ITEM_NAME TEXT, FILE_PATH TEXT, FILE_URL TEXT, STATUS INTEGER, CONSTRAINT pk_book_item_download PRIMARY KEY(BOOK_ID, ITEM_ID));";

    // Drop book item download table.
    private static final String SQL_DROP_BOOK_ITEM_DOWNLOAD_TAB = "DROP TABLE BOOK_ITEM_DOWNLOAD_T;";

    // Create server info table.
    private static final String SQL_CREATE_SERVER_INFO_TAB = "CREATE TABLE IF NOT EXISTS SERVER_INFO_T" +
            " (ID TEXT, SERVER_HOST TEXT, ERROR_COUNT INTEGER, CONSTRAINT pk_server_info PRIMARY KEY(ID));";

    // Drop server info table.
    private static final String SQL_DROP_SERVER_INFO_TAB = "DROP TABLE SERVER_INFO_T;";

    // Create book item table.
    private static final String SQL_CREATE_BOOK_ITEM_TAB = "CREATE TABLE IF NOT EXISTS BOOK_ITEM_T" +
            " (BOOK_ID INTEGER, ITEM_ID INTEGER, DISPLAY_NAME TEXT, URL TEXT, CONSTRAINT pk_book_item PRIMARY KEY(BOOK_ID, ITEM_ID));";


    // Drop book item table.
    private static final String SQL_DROP_BOOK_ITEM_TAB = "DROP TABLE BOOK_ITEM_T;";

    // Each of the first six digits is the version of one table.
    private static final int DB_VERSION = 21215200;

    // Number of leading version digits compared per table.
    private static final int DB_VERSION_LENGTH = 6;

    /**
     * Private constructor, only for getInstance()
     */
    private DBHandler(Context context) {
        // Passes DB_VERSION so the platform compares it with the stored user version on open: a
        // stored 0 leads to onCreate and a lower stored value leads to onUpgrade. onDowngrade is
        // not overridden in this class.
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Get DBHandler instance.
     *
     * @return instance
     */
    public static DBHandler getInstance(Context context) {
        // Double-checked creation: the outer null test skips the lock once the instance exists,
        // and the inner test inside the lock stops two threads that both saw null from building
        // two helpers. The context is used only by the call that creates the instance; later calls
        // ignore it.
        if (me == null) {
            synchronized (DBHandler.class) {
                if (me == null) {
                    // Constructing the helper does not open the file; the getWritableDatabase call
                    // right after opens it and runs onCreate or onUpgrade synchronously, so the
                    // tables exist before getInstance returns.
                    me = new DBHandler(context);
                    // Get readable and writable db.
                    db = me.getWritableDatabase();
                }
            }
        }
        return me;
    }

    /**
     * Init db.
     */
    private void initDB() {
        // Creates either all six tables or only those whose version digit changed, reading the
        // version the database holds at this moment. Any SQL failure is logged and swallowed, so a
        // failed CREATE leaves that table missing without failing the open.
        try {
            // getVersion still returns the stored value here, because the helper writes the new
            // version only after onCreate or onUpgrade returns; it is 0 for a new file and the old
            // number during an upgrade.
            String currentVersion = String.valueOf(db.getVersion());

            LogUtil.d(TAG, "currentVersion : " + currentVersion);
            // Init all db.
            if ("0".equals(currentVersion)) {
                // Fresh database: every table is created and the server table is filled from
                // CommonUtil.getServerInfo.
                LogUtil.d(TAG, "Init all tables.");
                // Total item table.
                db.execSQL(SQL_CREATE_TOTAL_ITEM_TAB);

                // Top table.
                db.execSQL(SQL_CREATE_TOP_TAB);

                // Book list table.
                db.execSQL(SQL_CREATE_BOOK_LIST_TAB);

                // Book download table.
                db.execSQL(SQL_CREATE_BOOK_ITEM_DOWNLOAD_TAB);

                // Server info table.
                db.execSQL(SQL_CREATE_SERVER_INFO_TAB);

                // Book item table.
                db.execSQL(SQL_CREATE_BOOK_ITEM_TAB);

                // init server info.
                initServerInfo();
            } else {
                // Upgrade path: copy the first DB_VERSION_LENGTH decimal characters of the stored
                // version. getChars throws when the string is shorter than six characters, and
                // that exception ends in the catch below.
                char[] currentVersionchars = new char[DB_VERSION_LENGTH];
                currentVersion.getChars(0, DB_VERSION_LENGTH, currentVersionchars, 0);

                // Get new db version.
                String newVersion = String.valueOf(DB_VERSION);
                // Same six leading characters of the new version, so position i in both arrays
                // refers to the same table.
                char[] newVersionchars = new char[DB_VERSION_LENGTH];
                newVersion.getChars(0, DB_VERSION_LENGTH, newVersionchars, 0);

                // Compare every version byte, if different recreate table.
                for (int i = 0; i < DB_VERSION_LENGTH; i++) {
                    // A digit change at position i recreates table i. For example, a stored
                    // 11111100 against a new 11211100 differs only at index 2, so only the book
                    // list table is created again; CREATE TABLE IF NOT EXISTS does nothing unless
                    // dropDB removed the table first.
                    if (currentVersionchars[i] != newVersionchars[i]) {
                        switch (i) {
                            case 0:
                                // Total item table.
                                db.execSQL(SQL_CREATE_TOTAL_ITEM_TAB);
                                LogUtil.d(TAG, "Create SQL_CREATE_TOTAL_ITEM_TAB");
                                break;
                            case 1:
                                // Top table.
                                db.execSQL(SQL_CREATE_TOP_TAB);
                                LogUtil.d(TAG, "Create SQL_CREATE_TOP_TAB");
                                break;
                            case 2:
                                // Book list table.
                                db.execSQL(SQL_CREATE_BOOK_LIST_TAB);
                                LogUtil.d(TAG, "Create SQL_CREATE_BOOK_LIST_TAB");
                                break;
                            case 3:
                                // Book download table.
                                db.execSQL(SQL_CREATE_BOOK_ITEM_DOWNLOAD_TAB);
                                LogUtil.d(TAG, "Create SQL_CREATE_BOOK_ITEM_DOWNLOAD_TAB");
                                break;
                            // The recreated server table starts empty, so it is refilled here;
                            // without this step getServerInfo would find no row.
                            case 4:
                                LogUtil.d(TAG, "Create server info tab");
                                // Server info table.
                                db.execSQL(SQL_CREATE_SERVER_INFO_TAB);
                                // init server info.
                                initServerInfo();
                                LogUtil.d(TAG, "Create SQL_CREATE_SERVER_INFO_TAB");
                                break;
                            case 5:
                                // Book item table.
                                db.execSQL(SQL_CREATE_BOOK_ITEM_TAB);
                                LogUtil.d(TAG, "Create SQL_CREATE_BOOK_ITEM_TAB");
                                break;
                            default:
                                LogUtil.e(TAG, "Init table index error : " + i);
                                break;
                        }

                    }
                }
            }
        } catch (Exception ex) {
            // Because the exception is swallowed, the calling callback returns normally and the
            // helper still commits and stores the new version, so a table that failed to create is
            // not retried on the next open.
            LogUtil.e(TAG, "CREATE TABLE ERROR!!!", ex);
        }
    }

    /**
     * Drop changed table.
     */
    private void dropDB() {
        // Mirror of the upgrade half of initDB: the same six-digit comparison picks which tables
        // to drop, so onUpgrade can then recreate exactly those tables empty. Their rows are lost;
        // only the server table is refilled afterwards, by initDB.
        try {
            String currentVersion = String.valueOf(db.getVersion());
            LogUtil.d(TAG, "Old db version : " + currentVersion);
            char[] currentVersionchars = new char[DB_VERSION_LENGTH];
            currentVersion.getChars(0, DB_VERSION_LENGTH, currentVersionchars, 0);

            // Get new db version.
            String newVersion = String.valueOf(DB_VERSION);
            LogUtil.d(TAG, "New db version : " + newVersion);
            char[] newVersionchars = new char[DB_VERSION_LENGTH];
            newVersion.getChars(0, DB_VERSION_LENGTH, newVersionchars, 0);

            // Compare every version byte, if different drop table.
            for (int i = 0; i < DB_VERSION_LENGTH; i++) {
                if (currentVersionchars[i] != newVersionchars[i]) {
                    LogUtil.d(TAG, "Changed tab index : " + i);
                    switch (i) {
                        case 0:
                            // Total item table.
                            db.execSQL(SQL_DROP_TOTAL_ITEM_TAB);
                            LogUtil.d(TAG, "Drop SQL_DROP_TOTAL_ITEM_TAB");
                            break;
                        case 1:
                            // Top table.
                            db.execSQL(SQL_DROP_TOP_TAB);
                            LogUtil.d(TAG, "Drop SQL_DROP_TOP_TAB");
                            break;
                        case 2:
                            // Book list table.
                            db.execSQL(SQL_DROP_BOOK_LIST_TAB);
                            LogUtil.d(TAG, "Drop SQL_DROP_BOOK_LIST_TAB");
                            break;
                        case 3:
                            // Book download table.
                            db.execSQL(SQL_DROP_BOOK_ITEM_DOWNLOAD_TAB);
                            LogUtil.d(TAG, "Drop SQL_DROP_BOOK_ITEM_DOWNLOAD_TAB");
                            break;
                        case 4:
                            LogUtil.d(TAG, "Drop server info tab");
                            // Server info table.
                            db.execSQL(SQL_DROP_SERVER_INFO_TAB);
                            LogUtil.d(TAG, "Drop SQL_DROP_SERVER_INFO_TAB");
                            break;
                        case 5:
                            // Book item table.
                            db.execSQL(SQL_DROP_BOOK_ITEM_TAB);
                            LogUtil.d(TAG, "Drop SQL_DROP_BOOK_ITEM_TAB");
                            break;
                        default:
                            LogUtil.e(TAG, "Drop table index error : " + i);
                            break;
                    }
                }
            }
        } catch (Exception ex) {
            LogUtil.e(TAG, "DROP TABLE ERROR!!!", ex);
        }
    }

    /**
     * Init server info table data.
     */
    private void initServerInfo() {
        // Loads the server list from CommonUtil.getServerInfo and stores each non-empty entry
        // encrypted, with an error count of 0.
        LogUtil.d(TAG, "initServerInfo");
        String[] servers = CommonUtil.getServerInfo();

        // Server list is empty.
        if (CommonUtil.isEmpty(servers)) {
            // A null or empty list leaves the table empty, so getServerInfo returns null and
            // getServerCount returns 0 until the table is rebuilt.
            LogUtil.w(TAG, "Server info is empty.");
            return;
        }

        // Log.
        for (int i = 0; i < servers.length; i++) {
            LogUtil.d(TAG, "Server : " + servers[i]);
        }

        try {
            // Perform insert operation.
            db.beginTransaction();
            // IDs count only inserted entries, because id++ runs after the empty check: for {"a",
            // "", "b"} the rows get IDs 0 and 1. The ID column is TEXT, so the numbers are stored
            // as text and signServerErrorCount later matches them as strings.
            int id = 0;
            // One ContentValues is reused for every row, so it is cleared each round to drop the
            // previous row's keys.
            ContentValues values = new ContentValues();
            for (String server : servers) {
                if (CommonUtil.isEmpty(server)) {
                    continue;
                }

                // Clear content before putting.
                values.clear();

                // Put content.
                values.put("ID", id++);
                values.put("SERVER_HOST", CommonUtil.encrypt(server));
                values.put("ERROR_COUNT", 0);

                // Insert.
                db.insertOrThrow("SERVER_INFO_T", null, values);
            }
            // insertOrThrow makes any failed insert, such as a repeated ID, leave the loop before
            // this line; endTransaction then rolls back every row of this batch.
            db.setTransactionSuccessful();
        } catch (Throwable th) {
            LogUtil.e(TAG, "initServerInfo error.", th);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Close db, if use this instance must call this method to free resources.
     */
    public void closeDB() {
        // Closes the shared handle and clears both static fields; later data calls find db null
        // and return early until getInstance opens the database again.
        if (isDBEnable()) {
            db.close();
            db = null;
        }

        // me is cleared even when db was already closed, so the next getInstance always builds and
        // opens a new helper.
        DBHandler.me = null;
    }

    /**
     * Check db is eanble.
     *
     * @return enable?
     */
    private boolean isDBEnable() {
        // Guard at the top of the data methods: false after closeDB or when the handle was closed,
        // and callers then return null, 0 or nothing instead of touching db.
        if (db == null || !db.isOpen()) {
            LogUtil.w(TAG + "isDBEnable", "DB is closed.");
            return false;
        }
        return true;
    }

    /**
     * On db create.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            LogUtil.d(TAG, "Datebase onCreate");
            // Stores the callback's handle first, because getInstance assigns db only after
            // getWritableDatabase returns and initDB reads the static field.
            DBHandler.db = db;
            initDB();
        } catch (Exception ex) {
            LogUtil.e(TAG + "onCreate", "Create db exception.", ex);
        }

    }

    /**
     * Upgrade DB.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            LogUtil.d(TAG, "Datebase onUpgrade");
            // Same handle hand-off as in onCreate. Drops come before creates so each changed table
            // is rebuilt with the new schema; the oldVersion and newVersion arguments are unused
            // because dropDB and initDB read the stored version and DB_VERSION themselves.
            DBHandler.db = db;
            dropDB();
            initDB();
        } catch (Exception ex) {
            LogUtil.e(TAG + "onUpgrade", "Upgrade db exception.", ex);
        }

    }

    /**
     * Get total table config list.
     */
    public ArrayList<CfgTotalItemBean> getTotalConfigList() throws DBAccessException {
        // Returns null, not an empty list, when the database is closed or the table has no rows,
        // so callers must test for null.
        ArrayList<CfgTotalItemBean> totalItemList = null;
        if (!isDBEnable()) {
            return null;
        }
        Cursor cursor = null;
        try {
            // Get all.
            cursor = db.query("TOTAL_ITEM_T", null, null, null, null, null, null);
            // moveToFirst returning false means no rows; this return still passes through finally,
            // so the cursor is closed.
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            totalItemList = new ArrayList<CfgTotalItemBean>();
            // No ORDER BY is given, so the list follows the order SQLite returns rather than any
            // order set by this code.
            while (!cursor.isAfterLast()) {
                CfgTotalItemBean item = new CfgTotalItemBean();
                item.setName(cursor.getString(cursor.getColumnIndex("NAME")));
                item.setUpdateTime(cursor.getString(cursor.getColumnIndex("UPDATE_TIME")));
                item.setPath(cursor.getString(cursor.getColumnIndex("PATH")));
                item.setRemarks(cursor.getString(cursor.getColumnIndex("REMARKS")));
                totalItemList.add(item);
                cursor.moveToNext();
            }
        } catch (Throwable th) {
            LogUtil.e(TAG, "Get total config list error.", th);
            // Failures are rethrown as DBAccessException; when called from updateTotalConfigList
            // the outer catch wraps it once more and that transaction is rolled back.
            throw new DBAccessException(th);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return totalItemList;
    }

    /**
     * Update total item.
     */
    public void updateTotalConfigList(ArrayList<CfgTotalItemBean> items) throws DBAccessException {
        // Merges a fresh config list into TOTAL_ITEM_T in one transaction: unknown names are
        // inserted, known names keep their row, and known names whose incoming update time is
        // later get PATH and REMARKS replaced.
        if (CommonUtil.isEmpty(items)) {
            LogUtil.d(TAG, "Update list is empty.");
            return;
        }

        if (!isDBEnable()) {
            return;
        }

        // The transaction starts before the read, so the snapshot and the writes below form one
        // unit and a failure anywhere rolls all of them back.
        db.beginTransaction();
        try {
            // The stored list is read before any insert, so names added by this call are absent
            // from oldItemList and skip the update pass.
            ContentValues values = new ContentValues();
            // Get total item info.
            ArrayList<CfgTotalItemBean> oldItemList = getTotalConfigList();

            // Insert the items whose names are not stored yet (all of them if the list is empty).
            for (CfgTotalItemBean item : items) {
                if (item == null) {
                    continue;
                }
                values.clear();
                values.put("NAME", item.getName());
                values.put("UPDATE_TIME", item.getUpdateTime());
                values.put("PATH", item.getPath());
                values.put("REMARKS", item.getRemarks());

                // Insert one line; a stored name is kept as it is.
                db.insertWithOnConflict("TOTAL_ITEM_T", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
            // Update pass: for each stored item, find the first incoming item with the same name
            // and compare times. Example: stored time earlier than incoming replaces PATH and
            // REMARKS; equal or earlier incoming time leaves the row alone.
            if (!CommonUtil.isEmpty(oldItemList)) {
                // Update total item list.
                for (CfgTotalItemBean oldItem : oldItemList) {
                    if (oldItem == null) {
                        continue;
                    }

                    for (CfgTotalItemBean newItem : items) {
                        if (newItem == null) {
                            continue;
                        }

                        // Find new items.
                        if (oldItem.getName().equals(newItem.getName())) {
                            // UPDATE_TIME itself is not written here; it changes only through
                            // updateUpdateTime when the book or top list for this name is saved,
                            // so until then later calls keep comparing against the old time.
                            Date oldUpdateDate = CommonUtil.str2Date(oldItem.getUpdateTime());
                            Date newUpdateDate = CommonUtil.str2Date(newItem.getUpdateTime());

                            // Date.after is strict, so equal times leave the row unchanged.
                            if (newUpdateDate.after(oldUpdateDate)) {
                                values.clear();
                                values.put("PATH", newItem.getPath());
                                values.put("REMARKS", newItem.getRemarks());

                                // Update info.
                                db.update("TOTAL_ITEM_T", values, "NAME = ?", new String[]{oldItem.getName()});

                            }

                            // break stops at the first incoming match, so a repeated name later in
                            // items is never compared.
                            break;
                        }
                    }

                }
            }

            db.setTransactionSuccessful();

            LogUtil.d(TAG, "Update total config list success.");
        } catch (Throwable th) {
            LogUtil.e(TAG, "Update total config list error.", th);
            throw new DBAccessException(th);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Update update time.
     */
    private void updateUpdateTime(CfgTotalItemBean item) throws DBAccessException {
        // Runs only inside the transactions of updateBookList and updateTopList, so the new time
        // commits or rolls back together with the list it describes.
        if (item == null) {
            LogUtil.w(TAG, "totalItemBean is empty.");
            return;
        }

        if (!isDBEnable()) {
            return;
        }

        try {
            ContentValues values = new ContentValues();
            // trim is called on the time, so a null update time throws here and, through the
            // DBAccessException below, makes the calling transaction roll back.
            values.put("UPDATE_TIME", item.getUpdateTime().trim());
            // Matches by NAME; a name with no stored row updates 0 rows and is only logged, not
            // treated as an error.
            int updateRows = db.update("TOTAL_ITEM_T", values, "NAME = ?", new String[]{item.getName()});
            LogUtil.d(TAG, "Update rows : " + updateRows);
        } catch (Throwable th) {
            LogUtil.e(TAG, "updateUpdateTime error.");
            throw new DBAccessException(th);
        }
    }

    /**
     * Update book list.
     */
    public void updateBookList(CfgTotalItemBean cfgTotalItemBean, ArrayList<CfgBookBean> bookList) throws DBAccessException {
        // An empty list returns before the delete, so the existing book list is kept rather than
        // cleared.
        if (CommonUtil.isEmpty(bookList)) {
            LogUtil.d(TAG, "Book list is empty.");
            return;
        }

        if (!isDBEnable()) {
            return;
        }

        // Delete, reinsert and time stamp share one transaction, so a failure in any step restores
        // the previous list and time.
        db.beginTransaction();
        try {
            // Delete old list.
            int deletedRows = db.delete("BOOK_LIST_T", null, null);
            // Every row is removed whatever its type, so bookList must hold the whole catalogue;
            // the IMG and IMG_CACHED values of old rows are lost too, since the inserts below do
            // not set them.
            LogUtil.d(TAG, "Deleted book list rows : " + deletedRows);

            // Insert book list info.
            ContentValues values = new ContentValues();
            for (CfgBookBean book : bookList) {
                if (book == null) {
                    continue;
                }
                values.clear();

                // The trimmed ID string goes into the INTEGER key column, where SQLite stores
                // numeric text as an integer. db.insert returns -1 instead of throwing on a key
                // clash, so a repeated BOOK_ID keeps the first row and the loop continues.
                values.put("BOOK_ID", book.getBookId().trim());
                values.put("BOOK_NAME", book.getBookName());
                values.put("AUTHOR", book.getAuthor());
                values.put("TYPE", book.getType());
                values.put("YEAR", book.getYear());
                values.put("SPEAKER", book.getSpeaker());
                values.put("UPDATE_TIME", book.getUpdateTime());
                values.put("BOOK_STATUS", book.getBookStatus());
                // If invalid is empty, default => valid.
                if (CommonUtil.isEmpty(book.getInvalid())) {
                    // getBookList selects only INVALID = "0", so a book with no flag is listed and
                    // any other flag value hides it there.
                    values.put("INVALID", "0");
                } else {
                    values.put("INVALID", book.getInvalid());
                }

                // Description and image URL pass through NetUtil.encode with UTF-8 and then
                // CommonUtil.encrypt; the read methods call only CommonUtil.decrypt, so they
                // return the NetUtil.encode output.
                values.put("EXPLANT", CommonUtil.encrypt(NetUtil.encode(book.getExplain(), "UTF-8")));
                values.put("IMG_URL", CommonUtil.encrypt(NetUtil.encode(book.getImgUrl(), "UTF-8")));

                // Insert.
                db.insert("BOOK_LIST_T", null, values);
            }

            // Update total item update time.
            updateUpdateTime(cfgTotalItemBean);

            db.setTransactionSuccessful();

            LogUtil.d(TAG, "Update book list success.");
        } catch (Throwable th) {
            LogUtil.e(TAG, "Update book list error.", th);
            throw new DBAccessException(th);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Get book list.
     */
    public ArrayList<CfgBookBean> getBookList() throws DBAccessException {
        // Lists only rows whose INVALID column is "0"; returns null when none match or the
        // database is closed.
        ArrayList<CfgBookBean> bookList = null;
        if (!isDBEnable()) {
            return null;
        }

        Cursor cursor = null;
        try {
            cursor = db.query("BOOK_LIST_T", new String[]{"BOOK_ID", "BOOK_NAME", "AUTHOR", "TYPE", "YEAR",
                            "SPEAKER", "UPDATE_TIME", "BOOK_STATUS", "INVALID", "EXPLANT", "IMG_URL", "IMG_CACHED"}, "INVALID = ?", new String[]{"0"},
                    null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }

            bookList = new ArrayList<CfgBookBean>();
            while (!cursor.isAfterLast()) {
                CfgBookBean book = new CfgBookBean();
                book.setBookId(cursor.getString(cursor.getColumnIndex("BOOK_ID")));
                book.setBookName(cursor.getString(cursor.getColumnIndex("BOOK_NAME")));
                book.setAuthor(cursor.getString(cursor.getColumnIndex("AUTHOR")));
                book.setType(cursor.getString(cursor.getColumnIndex("TYPE")));
                book.setYear(cursor.getString(cursor.getColumnIndex("YEAR")));
                book.setSpeaker(cursor.getString(cursor.getColumnIndex("SPEAKER")));
                book.setUpdateTime(cursor.getString(cursor.getColumnIndex("UPDATE_TIME")));
                book.setBookStatus(cursor.getString(cursor.getColumnIndex("BOOK_STATUS")));
                book.setInvalid(cursor.getString(cursor.getColumnIndex("INVALID")));

                // Only decrypt is applied here, matching the encrypt step of updateBookList; the
                // NetUtil.encode step is not reversed in this method.
                book.setExplain(CommonUtil.decrypt(cursor.getString(cursor.getColumnIndex("EXPLANT"))));
                book.setImgUrl(CommonUtil.decrypt(cursor.getString(cursor.getColumnIndex("IMG_URL"))));
                book.setImgCached(cursor.getString(cursor.getColumnIndex("IMG_CACHED")));

                bookList.add(book);
                cursor.moveToNext();
            }
        } catch (Throwable th) {
            LogUtil.e(TAG, "Get book list error.", th);
            throw new DBAccessException(th);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return bookList;
    }

    /**
     * Update top list.
     *
     * @param cfgTotalItemBean total item info.
     * @param topList          top list.
     */
    public void updateTopList(CfgTotalItemBean cfgTotalItemBean, ArrayList<CfgTopBean> topList) throws DBAccessException {
        // An empty list returns without clearing, so the old top list is kept.
        if (CommonUtil.isEmpty(topList)) {
            LogUtil.w(TAG, "topList is empty.");
            return;
        }

        if (!isDBEnable()) {
            return;
        }

        // Clear and refill in one transaction together with the optional time stamp, as in
        // updateBookList.
        db.beginTransaction();
        try {
            // Delete old list.
            int deletedRows = db.delete("TOP_T", null, null);
            LogUtil.d(TAG, "Deleted top list rows : " + deletedRows);

            // Insert top book info.
            ContentValues values = new ContentValues();
            for (CfgTopBean cfgTopBean : topList) {
                if (cfgTopBean == null) {
                    continue;
                }

                // values is never cleared, but each round puts only BOOK_ID, replacing the
                // previous value, so each insert carries one column. TOP_T has no key, so repeated
                // IDs are all stored.
                values.put("BOOK_ID", cfgTopBean.getBookId());
                // Insert.
                db.insert("TOP_T", null, values);
            }

            // Update total item update time.
            if (cfgTotalItemBean != null) {
                // A null total item skips the stamp here, while updateBookList relies on
                // updateUpdateTime's own null check.
                updateUpdateTime(cfgTotalItemBean);
            }

            db.setTransactionSuccessful();
        } catch (Throwable th) {
            LogUtil.e(TAG, "Update top list error.", th);
            throw new DBAccessException(th);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Get top list.
     */
    public ArrayList<CfgTopBean> getTopList() throws DBAccessException {
        // Returns the stored IDs as strings; null when the table is empty or the database is
        // closed.
        ArrayList<CfgTopBean> topList = null;
        if (!isDBEnable()) {
            return null;
        }

        Cursor cursor = null;
        try {
            // No ORDER BY, so the returned order comes from SQLite rather than from the order
            // given to updateTopList.
            cursor = db.query("TOP_T", null, null, null, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                LogUtil.d(TAG, "Top list is empty.");
                return null;
            }

            topList = new ArrayList<CfgTopBean>();
            while (!cursor.isAfterLast()) {
                CfgTopBean cfgTopBean = new CfgTopBean();
                cfgTopBean.setBookId(cursor.getString(cursor.getColumnIndex("BOOK_ID")));

                topList.add(cfgTopBean);

                cursor.moveToNext();
            }
        } catch (Throwable th) {
            LogUtil.e(TAG, "Get top list error.", th);
            throw new DBAccessException(th);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return topList;
    }

    /**
     * Get book categories.
     */
    public ArrayList<String> getBookCategory() throws DBAccessException {
        ArrayList<String> bookCategoryList = null;
        if (!isDBEnable()) {
            return null;
        }

        Cursor cursor = null;
        try {
            // The leading true makes the query DISTINCT, so each TYPE appears once; unlike
            // getBookList, rows are not filtered on INVALID.
            cursor = db.query(true, "BOOK_LIST_T", new String[]{"TYPE"}, null, null, null, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }

            bookCategoryList = new ArrayList<String>();

            while (!cursor.isAfterLast()) {
                String category = cursor.getString(cursor.getColumnIndex("TYPE"));
                // Null or empty types are skipped, so an empty list comes back when rows exist but
                // none has a type, and null only when the table has no rows.
                if (!CommonUtil.isEmpty(category)) {
                    bookCategoryList.add(category);
                }

                cursor.moveToNext();
            }
        } catch (Throwable th) {
            LogUtil.e(TAG, "getBookCategory error.", th);
            throw new DBAccessException(th);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return bookCategoryList;
    }

    /**
     * Get book list by type.
     */
    public ArrayList<CfgBookBean> getBookListByType(String type) throws DBAccessException {
        ArrayList<CfgBookBean> bookList = null;


        // A null or empty type returns null before the database is touched.
        if (CommonUtil.isEmpty(type)) {
            return null;
        }

        if (!isDBEnable()) {
            return null;
        }

        Cursor cursor = null;
        try {
            // DISTINCT over all selected columns; BOOK_ID is the primary key, so each row is
            // already unique. The filter is on TYPE only, so rows with INVALID other than "0" are
            // included here though getBookList leaves them out.
            cursor = db.query(true, "BOOK_LIST_T", new String[]{"BOOK_ID", "BOOK_NAME", "AUTHOR", "TYPE", "YEAR",
                    "SPEAKER", "UPDATE_TIME", "BOOK_STATUS", "INVALID", "EXPLANT", "IMG_URL", "IMG_CACHED"}, "TYPE = ?",
                    new String[]{type}, null, null, null, null);

            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }

            bookList = new ArrayList<CfgBookBean>();

            while (!cursor.isAfterLast()) {
                CfgBookBean book = new CfgBookBean();
                book.setBookId(cursor.getString(cursor.getColumnIndex("BOOK_ID")));
                book.setBookName(cursor.getString(cursor.getColumnIndex("BOOK_NAME")));
                book.setAuthor(cursor.getString(cursor.getColumnIndex("AUTHOR")));
                book.setType(cursor.getString(cursor.getColumnIndex("TYPE")));
                book.setYear(cursor.getString(cursor.getColumnIndex("YEAR")));
                book.setSpeaker(cursor.getString(cursor.getColumnIndex("SPEAKER")));
                book.setUpdateTime(cursor.getString(cursor.getColumnIndex("UPDATE_TIME")));
                book.setBookStatus(cursor.getString(cursor.getColumnIndex("BOOK_STATUS")));
                book.setInvalid(cursor.getString(cursor.getColumnIndex("INVALID")));

                book.setExplain(CommonUtil.decrypt(cursor.getString(cursor.getColumnIndex("EXPLANT"))));
                book.setImgUrl(CommonUtil.decrypt(cursor.getString(cursor.getColumnIndex("IMG_URL"))));
                book.setImgCached(cursor.getString(cursor.getColumnIndex("IMG_CACHED")));

                bookList.add(book);
                cursor.moveToNext();
            }

        } catch (Throwable th) {
            LogUtil.e(TAG, "getBookListByType error.", th);
            throw new DBAccessException(th);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return bookList;
    }

    /**
     * Get book info by id.
     *
     * @param bookId 书籍编号
     * @return bookBean
     */
    public CfgBookBean getBookBeanById(String bookId) throws DBAccessException {
        CfgBookBean cfgBookBean = null;

        if (!isDBEnable()) {
            return null;
        }

        Cursor cursor = null;
        try {
            // Matches on the primary key, so at most one row is read. The string ID is compared
            // with the INTEGER column through SQLite's type affinity, so "12" matches a stored 12.
            cursor = db.query("BOOK_LIST_T", null, "BOOK_ID = ?", new String[]{bookId}, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }

            cfgBookBean = new CfgBookBean();
            cfgBookBean.setBookId(cursor.getString(cursor.getColumnIndex("BOOK_ID")));
            cfgBookBean.setBookName(cursor.getString(cursor.getColumnIndex("BOOK_NAME")));
            cfgBookBean.setAuthor(cursor.getString(cursor.getColumnIndex("AUTHOR")));
            cfgBookBean.setType(cursor.getString(cursor.getColumnIndex("TYPE")));
            cfgBookBean.setYear(cursor.getString(cursor.getColumnIndex("YEAR")));
            cfgBookBean.setSpeaker(cursor.getString(cursor.getColumnIndex("SPEAKER")));
            cfgBookBean.setUpdateTime(cursor.getString(cursor.getColumnIndex("UPDATE_TIME")));
            cfgBookBean.setBookStatus(cursor.getString(cursor.getColumnIndex("BOOK_STATUS")));
            cfgBookBean.setInvalid(cursor.getString(cursor.getColumnIndex("INVALID")));
            cfgBookBean.setExplain(CommonUtil.decrypt(cursor.getString(cursor.getColumnIndex("EXPLANT"))));
            cfgBookBean.setImgUrl(CommonUtil.decrypt(cursor.getString(cursor.getColumnIndex("IMG_URL"))));
            cfgBookBean.setImgCached(cursor.getString(cursor.getColumnIndex("IMG_CACHED")));
        } catch (Throwable th) {
            LogUtil.e(TAG, "getBookBeanById error.", th);
            throw new DBAccessException(th);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return cfgBookBean;
    }

    /**
     * Get downloaded audio path.
     *
     * @param cfgBookBean     book info.
     * @param cfgBookItemBean book item info.
     * @return file path.
     */
    public String getDownloadedAudioFilePath(CfgBookBean cfgBookBean, CfgBookItemBean cfgBookItemBean) {
        String filePath = null;

        // Returns null when no queue row exists or the query fails, since errors are only logged;
        // an existing row gives FILE_PATH, which is the empty string from
        // insertDownloadedAudioPath until updateDownloadedAudioPath stores a path.
        if (cfgBookBean == null || cfgBookItemBean == null || !isDBEnable()) {
            return filePath;
        }

        Cursor cursor = null;
        try {
            cursor = db.query("BOOK_ITEM_DOWNLOAD_T", new String[]{"FILE_PATH"}, "BOOK_ID = ? and ITEM_ID = ?",
                    new String[]{cfgBookBean.getBookId(), cfgBookItemBean.getItemId()}, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return filePath;
            }

            filePath = cursor.getString(cursor.getColumnIndex("FILE_PATH"));
        } catch (Throwable th) {
            LogUtil.e(TAG, "getDownloadedAudioFile error.", th);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return filePath;
    }

    /**
     * Update file path.
     *
     * @param cfgBookBean     book info.
     * @param cfgBookItemBean book item info.
     * @param filePath        file path.
     */
    public void updateDownloadedAudioPath(CfgBookBean cfgBookBean, CfgBookItemBean cfgBookItemBean, String filePath) {
        // Only updates an existing queue row; a book and item pair never queued by
        // insertDownloadedAudioPath updates 0 rows. An empty path is rejected, so FILE_PATH cannot
        // be reset to "" through this method.
        if (cfgBookBean == null || cfgBookItemBean == null || CommonUtil.isEmpty(filePath) || !isDBEnable()) {
            return;
        }

        try {
            ContentValues values = new ContentValues();
            values.put("FILE_PATH", filePath);
            long updateRows = db.update("BOOK_ITEM_DOWNLOAD_T", values, "BOOK_ID = ? and ITEM_ID = ?",
                    new String[]{cfgBookBean.getBookId(), cfgBookItemBean.getItemId()});

            LogUtil.d(TAG, "updateDownloadedAudioPath insert rows : " + updateRows);
        } catch (Throwable th) {
            LogUtil.e(TAG, "updateDownloadedAudioPath error.", th);
        }
    }

    /**
     * Update download status.
     */
    public void updateDownloadStatus(CfgBookBean cfgBookBean, CfgBookItemBean cfgBookItemBean, int downloadStatus) {
        // Writes the caller's status code into the queue row without checking it; rows start with
        // Constants.DOWNLOAD_NOT_YET from insertDownloadedAudioPath.
        if (cfgBookBean == null || cfgBookItemBean == null || !isDBEnable()) {
            return;
        }

        try {
            ContentValues values = new ContentValues();
            values.put("STATUS", downloadStatus);
            long updateRows = db.update("BOOK_ITEM_DOWNLOAD_T", values, "BOOK_ID = ? and ITEM_ID = ?",
                    new String[]{cfgBookBean.getBookId(), cfgBookItemBean.getItemId()});

            LogUtil.d(TAG, "updateDownloadStatus rows : " + updateRows + ", status : " + downloadStatus);
        } catch (Throwable th) {
            LogUtil.e(TAG, "updateDownloadStatus error.", th);
        }
    }

    /**
     * Delete downloaded audio.
     *
     * @param bookId
     *            book id.
     * @param itemId
     *            item id, if empty delete all items of the book.
     */
    public void deleteDownloadedAudio(String bookId, String itemId) {
        // Needs a book ID; with an empty item ID every queued item of that book is removed,
        // otherwise only that one item.
        if (CommonUtil.isEmpty(bookId) || !isDBEnable()) {
            return;
        }

        try {
            int deletedRows;
            if (CommonUtil.isEmpty(itemId)) {
                deletedRows = db.delete("BOOK_ITEM_DOWNLOAD_T", "BOOK_ID = ?", new String[] { bookId });
            } else {
                deletedRows = db.delete("BOOK_ITEM_DOWNLOAD_T", "BOOK_ID = ? and ITEM_ID = ?", new String[] { bookId,
                        itemId });
            }

            LogUtil.d(TAG, "Deleted rows : " + deletedRows);
        } catch (Throwable th) {
            LogUtil.e(TAG, "deleteDownloadedAudioPath error.", th);
        }
    }

    /**
     * Insert download book item list.
     *
     * @param cfgBookBean     book info.
     * @param bookItemBeanList book items info.
     */
    public void insertDownloadedAudioPath(CfgBookBean cfgBookBean, ArrayList<CfgBookItemBean> bookItemBeanList) {
        if (cfgBookBean == null || CommonUtil.isEmpty(bookItemBeanList)) {
            LogUtil.w(TAG, "param is empty, can't insert.");
            return;
        }

        if (!isDBEnable()) {
            return;
        }

        try {
            // Queues every item in one transaction with an empty path and DOWNLOAD_NOT_YET status,
            // the audio URL encoded and encrypted as in updateBookList.
            db.beginTransaction();
            ContentValues values = new ContentValues();

            for (CfgBookItemBean cfgBookItemBean : bookItemBeanList) {
                if (cfgBookItemBean == null) {
                    continue;
                }

                values.clear();
                values.put("BOOK_ID", cfgBookBean.getBookId());
                values.put("ITEM_ID", cfgBookItemBean.getItemId());
                values.put("ITEM_NAME", cfgBookItemBean.getDisplayName());
                values.put("FILE_PATH", "");
                values.put("FILE_URL",
                        CommonUtil.encrypt(NetUtil.encode(cfgBookItemBean.getAudioUrl(), "UTF-8")));
                values.put("STATUS", Constants.DOWNLOAD_NOT_YET);

                // db.insert returns -1 on a key clash rather than throwing, so an item already
                // queued keeps its status and path and the rest of the batch still goes in.
                db.insert("BOOK_ITEM_DOWNLOAD_T", null, values);
            }

            db.setTransactionSuccessful();
        } catch (Throwable th) {
            // Errors are only logged; endTransaction then rolls back the rows already added by
            // this call.
            LogUtil.e(TAG, "insertDownloadedAudioPath error.", th);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Get the download queue.
     *
     * @param bookBean
     *            book info, if empty get all.
     */
    public ArrayList<DownloadItemBean> getDownloadQueue(CfgBookBean bookBean) {
        ArrayList<DownloadItemBean> downloadItemBeanList = null;
        Cursor cursor = null;

        if (!isDBEnable()) {
            return null;
        }

        try {
            // With no book the whole queue comes back ordered by book then item; with a book only
            // its items, ordered by ITEM_ID. Numeric text stored in these INTEGER columns sorts
            // numerically, so 2 comes before 10.
            if (bookBean == null) {
                cursor = db.query("BOOK_ITEM_DOWNLOAD_T", null, null, null, null, null, "BOOK_ID, ITEM_ID");
            } else {
                cursor = db.query("BOOK_ITEM_DOWNLOAD_T", null, "BOOK_ID = ?",
                        new String[] { bookBean.getBookId() }, null, null, "ITEM_ID");
            }

            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }

            downloadItemBeanList = new ArrayList<DownloadItemBean>();
            while (!cursor.isAfterLast()) {
                // Each row becomes a DownloadItemBean that holds a new CfgBookItemBean carrying
                // the item ID, decrypted URL and display name.
                DownloadItemBean downloadItemBean = new DownloadItemBean();
                CfgBookItemBean bookItemBean = new CfgBookItemBean();
                downloadItemBean.setBookItemBean(bookItemBean);

                downloadItemBean.setBookId(cursor.getString(cursor.getColumnIndex("BOOK_ID")));
                downloadItemBean.setFilePath(cursor.getString(cursor.getColumnIndex("FILE_PATH")));
                downloadItemBean.setStatus(cursor.getInt(cursor.getColumnIndex("STATUS")));

                bookItemBean.setItemId(cursor.getString(cursor.getColumnIndex("ITEM_ID")));
                bookItemBean.setAudioUrl(CommonUtil.decrypt(cursor.getString(cursor.getColumnIndex("FILE_URL"))));
                bookItemBean.setDisplayName(cursor.getString(cursor.getColumnIndex("ITEM_NAME")));

                downloadItemBeanList.add(downloadItemBean);

                cursor.moveToNext();
            }
        } catch (Throwable th) {
            // Errors are only logged, and the rows read before the failure are still returned in
            // the partly filled list.
            LogUtil.e(TAG, "getDownloadedAudioFile error.", th);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return downloadItemBeanList;
    }

    /**
     * Get a server info to use, the one with the fewest errors.
     *
     * @return one server info.
     */
    public synchronized ServerInfoBean getServerInfo() {
        // synchronized together with signServerErrorCount, so picking a server and counting its
        // errors do not interleave on this instance.
        ServerInfoBean serverInfoBean = null;
        Cursor cursor = null;
        if (!isDBEnable()) {
            return null;
        }

        try {
            // Ascending ERROR_COUNT puts the server with the fewest errors first; ties come in
            // whatever order SQLite returns. Example: counts A=1, B=0, C=2 picks B; after two
            // errors on B it holds 2, so A is picked next.
            cursor = db.rawQuery("SELECT * FROM SERVER_INFO_T ORDER BY ERROR_COUNT", null);
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    serverInfoBean = new ServerInfoBean();
                    serverInfoBean.setId(cursor.getString(cursor.getColumnIndex("ID")));
                    serverInfoBean.setServerPath(CommonUtil.decrypt(cursor.getString(cursor.getColumnIndex("SERVER_HOST"))));
                    // The loop body returns on its first pass, so only the first row is read; with
                    // no rows the method returns null.
                    return serverInfoBean;
                }
            }
        } catch (Throwable th) {
            LogUtil.e(TAG, "getServersInfo error.", th);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return serverInfoBean;
    }

    /**
     * Add error count by server.
     *
     * @param serverInfoBean server bean.
     */
    public synchronized void signServerErrorCount(ServerInfoBean serverInfoBean) {
        if (serverInfoBean == null) {
            LogUtil.w(TAG, "server is empty.");
            return;
        }

        if (!isDBEnable()) {
            return;
        }

        try {
            // Increments inside SQL, so the current count is not read first; an ID with no row
            // changes nothing.
            String sql = "UPDATE SERVER_INFO_T SET ERROR_COUNT = ERROR_COUNT + 1 WHERE ID = ?";
            db.execSQL(sql, new Object[]{serverInfoBean.getId()});
        } catch (Throwable th) {
            LogUtil.e(TAG, "signServerErrorCount error.", th);
        }
    }

    /**
     * Serve count.
     *
     * @return server count.
     */
    public int getServerCount() {
        int serverCount = 0;

        if (!isDBEnable()) {
            return serverCount;
        }

        Cursor cursor = null;
        try {
            // COUNT(*) always yields exactly one row, so the 0 default is returned only when the
            // database is closed or the query fails.
            cursor = db.rawQuery("SELECT COUNT(*) AS COUNT FROM SERVER_INFO_T", null);
            if (cursor == null || !cursor.moveToFirst()) {
                return serverCount;
            }

            serverCount = cursor.getInt(cursor.getColumnIndex("COUNT"));
        } catch (Throwable th) {
            LogUtil.e(TAG, "getServerCount error.", th);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return serverCount;
    }

    /**
     * Save book item list.
     *
     * @param cfgBookBean     book bean.
     * @param cfgBookItemBean items bean.
     */
    public void saveBookItemList(CfgBookBean cfgBookBean, ArrayList<CfgBookItemBean> cfgBookItemBean) {

        if (cfgBookBean == null || CommonUtil.isEmpty(cfgBookItemBean)) {
            LogUtil.w(TAG, "bookItemList is empty.");
            return;
        }

        if (!isDBEnable()) {
            return;
        }

        try {
            // Replaces one book's items: its rows are deleted and the new list inserted in one
            // transaction, leaving other books' items untouched.
            db.beginTransaction();

            // Delete old data.
            int deletedRows = db.delete("BOOK_ITEM_T", "BOOK_ID = ?", new String[]{cfgBookBean.getBookId()});
            LogUtil.d(TAG, "Deleted book item row : " + deletedRows);

            ContentValues values = new ContentValues();
            for (CfgBookItemBean itemBean : cfgBookItemBean) {
                if (itemBean == null) {
                    continue;
                }

                values.clear();
                values.put("BOOK_ID", cfgBookBean.getBookId());
                values.put("ITEM_ID", itemBean.getItemId());
                values.put("DISPLAY_NAME", itemBean.getDisplayName());
                // The URL goes through NetUtil.encode and encrypt as in the book list;
                // getBookItemList applies only decrypt.
                values.put("URL", CommonUtil.encrypt(NetUtil.encode(itemBean.getAudioUrl(), "UTF-8")));

                // A repeated ITEM_ID makes db.insert return -1 for that row, so the first
                // occurrence is kept.
                db.insert("BOOK_ITEM_T", null, values);
            }

            db.setTransactionSuccessful();
        } catch (Throwable th) {
            // Errors are only logged and the caller is not told; endTransaction restores the old
            // items.
            LogUtil.e(TAG, "saveBookItemList error.", th);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Get book item list.
     *
     * @param cfgBookBean book bean.
     * @return items bean.
     */
    public ArrayList<CfgBookItemBean> getBookItemList(CfgBookBean cfgBookBean) {
        ArrayList<CfgBookItemBean> bookItemBeanArrayList = null;
        if (!isDBEnable()) {
            return null;
        }

        Cursor cursor = null;
        try {
            // A null book makes getBookId throw inside the try, which the catch logs, and null is
            // returned. Results are ordered by ITEM_ID.
            cursor = db.query("BOOK_ITEM_T", null, "BOOK_ID  = ?",
                    new String[]{cfgBookBean.getBookId()}, null, null, "ITEM_ID");
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }

            bookItemBeanArrayList = new ArrayList<CfgBookItemBean>();
            while (!cursor.isAfterLast()) {
                CfgBookItemBean cfgBookItemBean = new CfgBookItemBean();
                cfgBookItemBean.setItemId(cursor.getString(cursor.getColumnIndex("ITEM_ID")));
                cfgBookItemBean.setDisplayName(cursor.getString(cursor.getColumnIndex("DISPLAY_NAME")));
                cfgBookItemBean.setAudioUrl(CommonUtil.decrypt(cursor.getString(cursor.getColumnIndex("URL"))));

                bookItemBeanArrayList.add(cfgBookItemBean);

                cursor.moveToNext();
            }
        } catch (Throwable th) {
            // After a failure partway through, the rows already collected are still returned.
            LogUtil.e(TAG, "getBookItemList error.", th);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return bookItemBeanArrayList;
    }
}
