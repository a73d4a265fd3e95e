package com.dorvero.bigbrother.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbAdapter {

    private static final String TAG = "DbAdapter";
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    private final Context mCtx;

    /**
     * rtsp_port, user_id and user_pw are nullable in the schema, but the add and update methods
     * always supply an int port.
     */
    private static final String DATABASE_CREATE =
        "create table connecting_info (_id integer primary key autoincrement, "
        + "dvr_server_name TEXT not null, url TEXT not null, http_port INTEGER not null, rtsp_port INTEGER, "
        + "user_id TEXT, user_pw TEXT);";

    private static final String DATABASE_NAME = "itxsec";
    private static final String DATABASE_TABLE = "connecting_info";
    private static final int DATABASE_VERSION = 1;

    public static final String KEY_ROWID = "_id";
    public static final String KEY_DVR_SERVER_NAME = "dvr_server_name";
    public static final String KEY_URL = "url";
    public static final String KEY_HTTP_PORT = "http_port";
    public static final String KEY_RTSP_PORT = "rtsp_port";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_USER_PW = "user_pw";

    /**
     * onCreate runs only when the database file does not exist yet; onUpgrade runs when
     * DATABASE_VERSION is raised above the stored version.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading db from version" + oldVersion + " to"
                    + newVersion + ", which will destroy all old data");
            // Dropping the table deletes every saved connection on any version bump; nothing is
            // migrated.
            db.execSQL("DROP TABLE IF EXISTS connecting_info");
            onCreate(db);
        }
    }

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     * 
     * @param ctx
     *            the Context within which to work
     */
    public DbAdapter(Context ctx) {
        this.mCtx = ctx;
    }
    
    /**
     * Open the database, falling back to a read-only handle if it cannot be
     * opened for writing.
     * 
     * @return this (self reference, allowing this to be chained in an
     *         initialization call)
     * @throws SQLException
     *             if the database could be neither opened or created
     */
    public DbAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        // If the writable open throws SQLiteException, a read-only handle is used instead. Insert,
        // update and delete through mDb then fail rather than open() failing.
        try {
        	mDb = mDbHelper.getWritableDatabase();	
        } catch (SQLiteException e) {
        	mDb = mDbHelper.getReadableDatabase();	
        }
        return this;
    }

    /**
     * open() must have been called first, since mDbHelper is assigned only there.
     */
    public void close() {
        mDbHelper.close();
    }

    /**
     * Add a new connecting info entry.
     * 
     * @return rowId or -1 if failed
     */
    public long addConnectingInfo(String dvr_server_name, String url, int http_port, int rtsp_port, String user_id, String user_pw) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_DVR_SERVER_NAME, dvr_server_name);
        initialValues.put(KEY_URL, url);
        initialValues.put(KEY_HTTP_PORT, http_port);
        initialValues.put(KEY_RTSP_PORT, rtsp_port);
        initialValues.put(KEY_USER_ID, user_id);
        initialValues.put(KEY_USER_PW, user_pw);
        // SQLiteDatabase.insert returns the new _id, or -1 if the row could not be inserted (for
        // example a null name or url violating "not null").
        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }

    /**
     * Delete the connecting info with the given rowID
     * 
     * @return true if deleted, false otherwise
     */
    public boolean deleteConnectingInfo(long rowID) {
        // rowID is a long, so the concatenated where clause holds only a numeric literal. The
        // result is true when at least one row was removed.
        return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowID, null) > 0;
    }

    /**
     * Return a Cursor over all connecting info entries in the database
     */
    public Cursor fetchAllConnectionInfo() {
        return mDb.query(DATABASE_TABLE,  new String[] {
        						KEY_ROWID, 
        						KEY_DVR_SERVER_NAME,
                                KEY_URL, 
                                KEY_HTTP_PORT,
                                KEY_RTSP_PORT,
                                KEY_USER_ID, 
                                KEY_USER_PW}, 
                                null, null, null, null, null);
    }

    /**
     * Return a Cursor positioned at the entry that matches the given rowID
     */
    public Cursor fetchConnectingInfo(long rowID) throws SQLException {
        Cursor mCursor =
                mDb.query(true, DATABASE_TABLE,  new String[] {
                		KEY_ROWID,
        				KEY_DVR_SERVER_NAME,
                        KEY_URL,
                        KEY_HTTP_PORT,
    					KEY_RTSP_PORT,
    					KEY_USER_ID,
    					KEY_USER_PW}, 
    					KEY_ROWID + "=" + rowID, null, null, null, null, null);
        // moveToFirst returns false on an empty result and the return value is ignored, so callers
        // must check getCount() before reading columns.
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    /**
     * Return a Cursor positioned at the entry whose server name matches the
     * given name, ignoring case
     */
    public Cursor fetchConnectingInfo(String dvr_server_name) throws SQLException {
        // Both sides are lowercased, so "Office" matches "OFFICE". The name column is not unique,
        // so several rows may match and the cursor starts at the first. A null name throws
        // NullPointerException from toLowerCase().
        Cursor mCursor =
                mDb.query(true, DATABASE_TABLE, new String[] {
                		KEY_ROWID,
        				KEY_DVR_SERVER_NAME,
                        KEY_URL,
                        KEY_HTTP_PORT,
    					KEY_RTSP_PORT,
    					KEY_USER_ID,
    					KEY_USER_PW}, 
    					"lower(" + KEY_DVR_SERVER_NAME + ")=?", 
    					new String[] { dvr_server_name.toLowerCase() }, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Update the connecting info with the given rowID
     * 
     * @return true if the entry was successfully updated, false otherwise
     */
    public boolean updateConnectingInfo(long rowID, String dvr_server_name, String url, int http_port,  int rtsp_port, String user_id, String user_pw) {
        ContentValues args = new ContentValues();
        args.put(KEY_DVR_SERVER_NAME, dvr_server_name);
        args.put(KEY_URL, url);
        args.put(KEY_HTTP_PORT, http_port);
        args.put(KEY_RTSP_PORT, rtsp_port);
        args.put(KEY_USER_ID, user_id);
        args.put(KEY_USER_PW, user_pw);
        // True only when a row with this _id existed; an unknown rowID updates nothing and returns
        // false.
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowID, null) > 0;
    }
    
    public int CountRecord() {
        // count(*) always yields exactly one row, so the moveToFirst and getInt below always find
        // a value, 0 for an empty table.
        String sql = "select count(*) ct from connecting_info";
        Cursor cursor = mDb.rawQuery(sql, null);
        cursor.moveToFirst();
        int cnt = cursor.getInt(cursor.getColumnIndexOrThrow("ct"));
        cursor.close();
        return cnt;
    }
}
