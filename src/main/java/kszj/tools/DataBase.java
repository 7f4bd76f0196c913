/*
 * Keeps the app's local SQLite data: chat messages, a news list with its bodies and comments,
 * group members, scanned codes with an upload status, a scan log, and two admission-ticket tables.
 * A caller builds a DataBase with a Context, calls open() to obtain the shared db handle and
 * create any missing tables, uses the insert, delete and query methods, and finally calls close().
 * Each query sends its Cursor to a private or public Convert… helper that turns the rows into
 * ChatMessage objects, HashMaps, Strings or a boolean. Most converters return null rather than an
 * empty list when no rows match. openDatabase() is separate: it opens a second database file on
 * external storage and hands that handle back without storing it.
 */
package kszj.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class DataBase {
    //////////////////////////////////////////////////////
    // KEY for table chathistory
    public static final String KEY_ID = "id";
    /**
     * Columns of the chathistory table. All are declared text, but ConvertToHashMap and
     * ConvertToHashMap10 parse myid, fid and iscome with Integer.valueOf, so rows must hold
     * decimal integers in those columns or reading them throws NumberFormatException.
     */
    public static final String KEY_MYID = "myid";
    public static final String KEY_FID = "fid";
    public static final String KEY_FNAME = "peoname";
    public static final String KEY_CONTENT = "content";
    public static final String KEY_ADDTIME = "sendtime";
    public static final String KEY_ADDDay = "addday";
    public static final String KEY_ISCOME = "iscome";

    //////////////////////////////////////////////////////////
    //KEY for NL
    public static final String NL_ID = "id";
    /**
     * Columns of newslist; insertNL fills newsid from the caller's "id" map key, not from a
     * "newsid" key.
     */
    public static final String NL_NID = "newsid";
    public static final String NL_TITLE = "title";
    public static final String NL_ADDTIME = "adddate";
    public static final String NL_ADDUSER = "addUserName";

    //////////////////////////////////////////////////////
    //KEY for NC
    public static final String NC_ID = "id";
    public static final String NC_NID = "newsid";
    public static final String NC_CONTENT = "content";

    ///////////////////////////////////////////////////////////
    //KEY for NC M
    public static final String NCM_ID = "id";
    /**
     * Columns of newscomment; insertNCM reads its input map under these same names, so a caller's
     * map must use "newsid", "adddate", "content" and "addUserName" as keys.
     */
    public static final String NCM_NID = "newsid";
    public static final String NCM_ADDTIME = "adddate";
    public static final String NCM_ADDUSER = "addUserName";
    public static final String NCM_CONTENT = "content";
    ////////////////////////////////////////////////////
    //KEY for Group
    public static final String GROUP_ID = "id";
    /**
     * Columns of groupfriend; friendinfo is expected to look like "12@Tom", which
     * ConvertToGFDATAArray splits into the id before the '@' and the name after it.
     */
    public static final String GROUP_GROUPNAME = "groupname";
    public static final String GROUP_FRIENDNAME = "friendname";
    public static final String GROUP_FRIENDINFO = "friendinfo";
    ////////////////////////////////////////////////////////////
    //KEY for Qrcode
    public static final String QRCODE_ID = "id";
    public static final String QRCODE_CODE = "code";
    /**
     * isupload is stored as text and compared to the literals '0', '1', '2' and '3' by the count
     * and list queries below, so the status must be written as those exact strings.
     */
    public static final String QRCODE_ISUPLOAD = "isupload";
    public static final String QRCODE_TYPE = "codetype";
    public static final String QRCODE_UPDATETIME = "updatetime";
    public static final String QRCODE_UPLOADTIME = "uploadtime";
    ///////////////////////////////////////////////////////////
    //KEY for log
    public static final String LOG_ID = "id";
    public static final String LOG_TIME = "time";
    public static final String LOG_CODE = "sourcecode";//扫描的二维码
    public static final String LOG_MES = "mes";
    ////////////////////////////////////////////////////////////
    //KEY for 准考证
    public static final String ZKZ_ID = "id";
    /**
     * time receives System.currentTimeMillis() in insertZKZ and is read back as a String by
     * ConvertToHashMap_ZKZ.
     */
    public static final String ZKZ_TIME = "time";
    public static final String ZKZ_CONTEMT = "content";

    ///////////////////////////////////////////////////////////
    //KEY for KC
    public static final String KC_ID = "id";
    /**
     * Columns of zhunkaozhengdb; querySearchKC looks rows up by useridcard and
     * queryhasKCdata(String, String, String) needs all three of these to match.
     */
    public static final String KC_IDCARD = "useridcard";
    public static final String KC_Name = "username";
    public static final String KC_INFO = "zkzinfo";

    /**
     * The same file name is used twice: the helper opens it by bare name, which Android resolves
     * inside the app's own databases directory, while openDatabase() builds a full path under
     * external storage, so the two handles refer to different files.
     */
    private static final String DB_NAME = "kszj.db";
    private static final String DB_TABLE = "chathistory";
    private static final String DB_TABLE2 = "newslist";
    private static final String DB_TABLE3 = "newscontent";
    private static final String DB_TABLE4 = "newscomment";
    private static final String DB_TABLE5 = "groupfriend";
    private static final String DB_TABLE6 = "qrcode";
    private static final String DB_TABLE7 = "log";
    private static final String DB_TABLE8 = "zhunkaozheng";
    private static final String DB_TABLE9 = "zhunkaozhengdb";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next getWritableDatabase or
     * getReadableDatabase, which drops tables and rebuilds them.
     */
    private static final int DB_VERSION = 1;

    /**
     * Single handle shared by every query and write method; it is set only by open() and reset to
     * null by close(), so open() must run before any other instance method.
     */
    private SQLiteDatabase db;
    private DBOpenHelper dbOpenHelper;
    private Context xContext;

    /**
     * Only stores the Context; no database work happens until open() is called.
     */
    public DataBase(Context _context) {
        xContext = _context;
    }

    //open database
    public void open() throws SQLiteException {
        // The helper's onCreate builds only chathistory, so the existence checks below are what
        // create the other eight tables, both on a fresh install and after onUpgrade has dropped
        // them.
        dbOpenHelper = new DBOpenHelper(xContext, DB_NAME, null,
                DB_VERSION);
        try {
            db = dbOpenHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
            // If a writable handle cannot be obtained the method falls back to a read-only one; in
            // that case the CREATE TABLE statements below and every later insert or delete will
            // throw SQLiteException.
            db = dbOpenHelper.getReadableDatabase();
        }
        // Each block runs its CREATE TABLE only when tabbleIsExist reports the table missing, so
        // calling open() again on an existing database leaves the data untouched. The column lists
        // repeat the DB_CREATE2 to DB_CREATE9 strings in DBOpenHelper and have to be kept in step
        // with them.
        if (!tabbleIsExist(DB_TABLE2)) {//新闻列表
            String DB_CREATE = "CREATE TABLE "
                    + DB_TABLE2
                    + " (id integer primary key autoincrement, newsid text, title text, adddate text, addUserName text"
                    + " );";

            db.execSQL(DB_CREATE);

        }
        if (!tabbleIsExist(DB_TABLE3)) {//新闻内容
            String DB_CREATE = "CREATE TABLE "
                    + DB_TABLE3
                    + " (id integer primary key autoincrement, newsid text, content text"
                    + " );";

            db.execSQL(DB_CREATE);

        }
        if (!tabbleIsExist(DB_TABLE4)) {//新闻评论
            String DB_CREATE = "CREATE TABLE "
                    + DB_TABLE4
                    + " (id integer primary key autoincrement, newsid text, adddate text, content text, addUserName text"
                    + " );";

            db.execSQL(DB_CREATE);

        }
        if (!tabbleIsExist(DB_TABLE5)) {//群组
            String DB_CREATE = "CREATE TABLE "
                    + DB_TABLE5
                    + " (id integer primary key autoincrement, groupname text, friendname text, friendinfo text"
                    + " );";

            db.execSQL(DB_CREATE);

        }
        if (!tabbleIsExist(DB_TABLE6)) {//二维码
            String DB_CREATE = "CREATE TABLE "
                    + DB_TABLE6
                    + " (id integer primary key autoincrement, code text, isupload text, codetype text, updatetime text, uploadtime text"
                    + " );";

            db.execSQL(DB_CREATE);

        }
        if (!tabbleIsExist(DB_TABLE7)) {//日志
            String DB_CREATE = "CREATE TABLE "
                    + DB_TABLE7
                    + " (id integer primary key autoincrement, time text, sourcecode text, mes text"
                    + " );";

            db.execSQL(DB_CREATE);

        }
        if (!tabbleIsExist(DB_TABLE8)) {//准考证
            String DB_CREATE = "CREATE TABLE "
                    + DB_TABLE8
                    + " (id integer primary key autoincrement, time text, content text"
                    + " );";

            db.execSQL(DB_CREATE);

        }
        if (!tabbleIsExist(DB_TABLE9)) {//准考证库存
            String DB_CREATE = "CREATE TABLE "
                    + DB_TABLE9
                    + " (id integer primary key autoincrement, username text, useridcard text, zkzinfo text"
                    + " );";

            db.execSQL(DB_CREATE);

        }
    }

    /**
     * Returns a new handle to kszj.db under <external storage>/KWT/DB, creating the two folders
     * first. The handle is not stored in the db field, so none of the other methods use it and the
     * caller must close it.
     */
    public SQLiteDatabase openDatabase() {

        File defaultDir = Environment.getExternalStorageDirectory();
        String directory = defaultDir.getAbsolutePath() + File.separator
                + "KWT/";
        String DATABASE_PATH = defaultDir.getAbsolutePath() + File.separator
                + "KWT/DB" + File.separator;
        File fdir = new File(directory);
        // File.mkdir creates only one level, so KWT has to exist before KWT/DB can be made; the
        // return values are not checked, and if either mkdir fails openOrCreateDatabase throws
        // instead.
        if (!fdir.exists()) {
            fdir.mkdir();
        }
        File f = new File(DATABASE_PATH);
        if (!f.exists()) {
            f.mkdir();
        }
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DATABASE_PATH
                + "/" + DB_NAME, null);
        return db;
    }


    //close database
    public void close() {
        // Setting db to null makes a second close() a harmless no-op.
        if (db != null) {
            db.close();
            db = null;
        }
    }


    //insert a record
    public long insert(String myid, String fid, String fname, String content, String addtime, String addday, String iscome) {
        ContentValues newValues = new ContentValues();
        newValues.put(KEY_MYID, myid);
        newValues.put(KEY_FID, fid);
        newValues.put(KEY_FNAME, fname);
        newValues.put(KEY_CONTENT, content);
        newValues.put(KEY_ADDTIME, addtime);
        newValues.put(KEY_ADDDay, addday);
        newValues.put(KEY_ISCOME, iscome);
        return db.insert(DB_TABLE, null, newValues);
    }

    //delete a record
    public long deleteOneData(long id) {
        // id is a long, so concatenating it into the WHERE clause yields a plain numeric
        // comparison; the return value is the number of rows removed, 0 when no row has that id.
        return db.delete(DB_TABLE, KEY_ID + "=" + id, null);
    }

    //delete all records
    public long deleteAllData() {
        return db.delete(DB_TABLE, null, null);
    }

    //query the records of one day with one friend
    public ArrayList<ChatMessage> queryHasData(String addday, String fid) {
        Cursor results = db.query(DB_TABLE, new String[]{KEY_ID, KEY_MYID, KEY_FID, KEY_FNAME, KEY_CONTENT, KEY_ADDTIME, KEY_ADDDay, KEY_ISCOME}, KEY_ADDDay + "=? and " + KEY_FID + "=?", new String[]{String.valueOf(addday), String.valueOf(fid)}, null, null, null);

        return ConvertToHashMap(results);
    }

    /**
     * Same filter as queryHasData, but ConvertToHashMap10 keeps only the last ten rows of the
     * cursor.
     */
    public ArrayList<ChatMessage> queryTodayData(String addday, String fid) {

        Cursor results = db.query(DB_TABLE, new String[]{KEY_ID, KEY_MYID, KEY_FID, KEY_FNAME, KEY_CONTENT, KEY_ADDTIME, KEY_ADDDay, KEY_ISCOME}, KEY_ADDDay + "=? and " + KEY_FID + "=?", new String[]{String.valueOf(addday), String.valueOf(fid)}, null, null, null);

        return ConvertToHashMap10(results);
    }

    /**
     * Pages through one friend's messages, newest first by id, with a 1-based page number. For
     * example limit 20 and indexpage 3 give the LIMIT clause "40,20", which skips 40 rows and
     * returns the next 20. Returns null on a query exception or when the page is empty.
     */
    public ArrayList<ChatMessage> queryLimitData(int limit, String fid, int indexpage) {

        Cursor results = null;
        try {
            results = db.query(DB_TABLE, new String[]{KEY_ID, KEY_MYID, KEY_FID, KEY_FNAME, KEY_CONTENT, KEY_ADDTIME, KEY_ADDDay, KEY_ISCOME}, KEY_FID + "=?", new String[]{String.valueOf(fid)}, null, null, KEY_ID + " desc", (indexpage - 1) * limit + "," + limit);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;

        }

        if (results == null) {
            return null;
        } else {
            return ConvertToHashMap(results);
        }
    }

    //query all records
    public ArrayList<ChatMessage> queryAllData() {
        // Reads the whole chat table with no filter or order; the result is null, not an empty
        // list, when the table is empty.
        Cursor results = db.query(DB_TABLE, new String[]{KEY_ID, KEY_MYID, KEY_FID, KEY_FNAME, KEY_CONTENT, KEY_ADDTIME, KEY_ADDDay, KEY_ISCOME}, null, null, null, null, null);
        return ConvertToHashMap(results);
    }

    /**
     * Returns one summary row per friend id for the given user: GROUP BY fid collapses each
     * conversation to a single row, and the content and sendtime come from whichever row of the
     * group SQLite picks, since no aggregate or inner ordering is requested. The sort on fid is
     * textual, because fid is a text column.
     */
    public ArrayList<HashMap<String, Object>> getLastChat(String myid) {
        Cursor results = db.query(true, DB_TABLE, new String[]{KEY_FID, KEY_ID, KEY_MYID, KEY_FNAME, KEY_CONTENT, KEY_ADDTIME, KEY_ADDDay, KEY_ISCOME}, "myid=?", new String[]{String.valueOf(myid)}, KEY_FID, null, "fid desc", null);

        return ConvertToChatGroupHashMap(results);
    }

    /**
     * Builds the map shape a conversation list expects. Only fId, name, newmessage and
     * newmessagetime come from the row; id, mId, nick and gid are filled with -1, and on, phoneon
     * and badge with 0. Returns null for an empty cursor.
     */
    private ArrayList<HashMap<String, Object>> ConvertToChatGroupHashMap(Cursor cursor) {
        ArrayList<HashMap<String, Object>> results = new ArrayList<HashMap<String, Object>>();
        int resultCounts = cursor.getCount();
        if (resultCounts == 0 || !cursor.moveToFirst()) {
            results = null;
        } else {
            // The loop counter only counts down the number of rows; the cursor itself moves
            // forward, so the output keeps the cursor's order.
            for (int i = resultCounts - 1; i >= 0; i--) {
                HashMap<String, Object> result = new HashMap<String, Object>();
                result.put("id", -1);
                result.put("mId", -1);
                result.put("fId", Integer.valueOf(cursor.getString(cursor.getColumnIndex(KEY_FID))));
                result.put("nick", -1);
                result.put("gid", -1);
                result.put("name", cursor.getString(cursor.getColumnIndex(KEY_FNAME)));
                result.put("on", 0);
                result.put("phoneon", 0);
                result.put("badge", 0);
                result.put("newmessage", cursor.getString(cursor.getColumnIndex(KEY_CONTENT)));
                result.put("newmessagetime", cursor.getString(cursor.getColumnIndex(KEY_ADDTIME)));
                results.add(result);
                cursor.moveToNext();
            }
        }
        return results;
    }

    /**
     * Turns each chat row into a ChatMessage in cursor order, or returns null when there are no
     * rows. Callers have to check for null before iterating.
     */
    private ArrayList<ChatMessage> ConvertToHashMap(Cursor cursor) {
        ArrayList<ChatMessage> results = new ArrayList<ChatMessage>();
        int resultCounts = cursor.getCount();
        if (resultCounts == 0 || !cursor.moveToFirst()) {
            results = null;
        } else {
            for (int i = resultCounts - 1; i >= 0; i--) {
                ChatMessage result = new ChatMessage();
                result.setContent(cursor.getString(cursor.getColumnIndex(KEY_CONTENT)));
                result.setFid(Integer.valueOf(cursor.getString(cursor.getColumnIndex(KEY_FID))));
                result.setMyid(Integer.valueOf(cursor.getString(cursor.getColumnIndex(KEY_MYID))));
                result.setPeoname(cursor.getString(cursor.getColumnIndex(KEY_FNAME)));
                result.setSendtime(cursor.getString(cursor.getColumnIndex(KEY_ADDTIME)));
                // iscome "0" becomes false and any other integer becomes true; for example "1" or
                // "2" both mark the message as true.
                result.setIscome(!Integer.valueOf(cursor.getString(cursor.getColumnIndex(KEY_ISCOME))).equals(0));
                results.add(result);
                cursor.moveToNext();
            }
        }
        return results;
    }

    /**
     * Collects the friendinfo column into an array filled from the last slot backwards, so the
     * rows come out reversed: cursor rows A, B, C produce {C, B, A}. Returns null for an empty
     * cursor.
     */
    private String[] ConvertToGFDATA(Cursor cursor) {
        String[] results = null;
        int resultCounts = cursor.getCount();
        if (resultCounts != 0 && cursor.moveToFirst()) {
            results = new String[resultCounts];
            for (int i = resultCounts - 1; i >= 0; i--) {
                results[i] = cursor.getString(cursor.getColumnIndex(GROUP_FRIENDINFO));
                cursor.moveToNext();
            }
        }
        return results;
    }

    /**
     * Builds one map per group member. friendinfo "12@Tom" gives friendid "12" and friendname
     * "Tom"; a value without '@' has no element 1 and throws ArrayIndexOutOfBoundsException.
     * isselected always starts as "0" and gfid holds the row id, which deleteGF takes.
     */
    private ArrayList<HashMap<String, Object>> ConvertToGFDATAArray(Cursor cursor) {
        ArrayList<HashMap<String, Object>> results = null;
        int resultCounts = cursor.getCount();
        if (resultCounts != 0 && cursor.moveToFirst()) {
            results = new ArrayList<>();
            for (int i = resultCounts - 1; i >= 0; i--) {
                String finfo = cursor.getString(cursor.getColumnIndex(GROUP_FRIENDINFO));
                HashMap<String, Object> data = new HashMap<String, Object>();
                String[] friendinfo = finfo.split("@");
                data.put(GROUP_FRIENDNAME, friendinfo[1]);
                data.put("friendid", friendinfo[0]);
                data.put(GROUP_FRIENDINFO, finfo);
                data.put("isselected", "0");
                data.put("gfid", cursor.getString(cursor.getColumnIndex(GROUP_ID)));
                results.add(data);
                cursor.moveToNext();
            }
        }
        return results;
    }

    /**
     * Reports only whether the cursor has at least one row; the several exists-style queries below
     * all share it.
     */
    private Boolean checkHasDAataGF(Cursor cursor) {
        Boolean results = false;
        int resultCounts = cursor.getCount();
        if (resultCounts != 0 && cursor.moveToFirst()) {
            results = true;
        }
        return results;
    }

    /**
     * Reads at most the last ten rows of the cursor. With 25 rows, moveToFirst puts the cursor at
     * position 0, move(15) advances it to position 15, and the loop reads positions 15 through 24;
     * with 10 rows or fewer, index stays 0 and every row is read. Returns null for an empty or
     * null cursor.
     */
    private ArrayList<ChatMessage> ConvertToHashMap10(Cursor cursor) {
        ArrayList<ChatMessage> results = null;
        if (cursor == null) {
            return results;

        } else {
            results = new ArrayList<ChatMessage>();
            int resultCounts = cursor.getCount();
            if (resultCounts != 0 && cursor.moveToFirst()) {

                // only the last 10 records are read
                int index = 0;

                if (resultCounts > 10) {
                    index = resultCounts - 10;
                }
                cursor.move(index);
                for (int i = index; i < resultCounts; i++) {
                    ChatMessage result = new ChatMessage();
                    result.setContent(cursor.getString(cursor.getColumnIndex(KEY_CONTENT)));
                    result.setFid(Integer.valueOf(cursor.getString(cursor.getColumnIndex(KEY_FID))));
                    result.setMyid(Integer.valueOf(cursor.getString(cursor.getColumnIndex(KEY_MYID))));
                    result.setPeoname(cursor.getString(cursor.getColumnIndex(KEY_FNAME)));
                    result.setSendtime(cursor.getString(cursor.getColumnIndex(KEY_ADDTIME)));
                    result.setIscome(!(Integer.valueOf(cursor.getString(cursor.getColumnIndex(KEY_ISCOME))) == 0));
                    results.add(result);
                    cursor.moveToNext();
                }
            } else {
                results = null;
            }

        }
        return results;

    }

    /**
     * onCreate runs only when the database file is first created. DB_CREATE2 to DB_CREATE9 are not
     * executed here; open() issues identical statements of its own.
     */
    private static class DBOpenHelper extends SQLiteOpenHelper {

        private static final String DB_CREATE = "CREATE TABLE "
                + DB_TABLE
                + " (id integer primary key autoincrement, myid text, fid text, peoname text, content text, sendtime text, addday text, iscome text"
                + " );";

        private static final String DB_CREATE2 = "CREATE TABLE "
                + DB_TABLE2
                + " (id integer primary key autoincrement, newsid text, title text, adddate text, addUserName text"
                + " );";

        private static final String DB_CREATE3 = "CREATE TABLE "
                + DB_TABLE3
                + " (id integer primary key autoincrement, newsid text, content text"
                + " );";

        private static final String DB_CREATE4 = "CREATE TABLE "
                + DB_TABLE4
                + " (id integer primary key autoincrement, newsid text, adddate text, content text, addUserName text"
                + " );";

        private static final String DB_CREATE5 = "CREATE TABLE "
                + DB_TABLE5
                + " (id integer primary key autoincrement, groupname text, friendname text, friendinfo text"
                + " );";

        private static final String DB_CREATE6 = "CREATE TABLE "
                + DB_TABLE6
                + " (id integer primary key autoincrement, code text, isupload text, codetype text, updatetime text, uploadtime text"
                + " );";

        private static final String DB_CREATE7 = "CREATE TABLE "
                + DB_TABLE7
                + " (id integer primary key autoincrement, time text, sourcecode text, mes text"
                + " );";

        private static final String DB_CREATE8 = "CREATE TABLE "
                + DB_TABLE8
                + " (id integer primary key autoincrement, time text, content text"
                + " );";

        private static final String DB_CREATE9 = "CREATE TABLE "
                + DB_TABLE9
                + " (id integer primary key autoincrement, username text, useridcard text, zkzinfo text"
                + " );";

        public DBOpenHelper(Context context, String name,
                            SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase _db) {
            _db.execSQL(DB_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase _db, int _oldVersion,
                              int _newVersion) {
            // Drops chathistory through zhunkaozheng and then calls onCreate, which rebuilds only
            // chathistory; the remaining tables come back the next time open() runs its existence
            // checks, and zhunkaozhengdb is not in this list.
            _db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
            _db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE2);
            _db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE3);
            _db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE4);
            _db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE5);
            _db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE6);
            _db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE7);
            _db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE8);
            onCreate(_db);

        }
    }

    //插入新闻列表
    public long insertNL(HashMap<String, Object> data) {
        ContentValues valuse = new ContentValues();
        valuse.put(NL_NID, data.get("id").toString());
        valuse.put(NL_TITLE, data.get("title").toString());
        valuse.put(NL_ADDTIME, data.get("adddate").toString());
        valuse.put(NL_ADDUSER, data.get("addUserName").toString());
        return db.insert(DB_TABLE2, null, valuse);
    }

    //插入新闻内容
    public long insertNC(String id, String content) {
        ContentValues valuse = new ContentValues();
        valuse.put(NC_NID, id);
        valuse.put(NC_CONTENT, content);
        return db.insert(DB_TABLE3, null, valuse);
    }

    /**
     * Each value in the map is converted with toString(), so all four column-named keys must be
     * present and non-null.
     */
    public long insertNCM(HashMap<String, Object> data) {
        ContentValues valuse = new ContentValues();
        valuse.put(NCM_NID, data.get(NCM_NID).toString());
        valuse.put(NCM_ADDTIME, data.get(NCM_ADDTIME).toString());
        valuse.put(NCM_CONTENT, data.get(NCM_CONTENT).toString());
        valuse.put(NCM_ADDUSER, data.get(NCM_ADDUSER).toString());
        return db.insert(DB_TABLE4, null, valuse);
    }

    /**
     * Deletes by the news id column rather than the row id, so every row sharing that news id is
     * removed; the return value is the number of rows deleted.
     */
    public long deleteNL(String id) {
        return db.delete(DB_TABLE2, NL_NID + "=?", new String[]{String.valueOf(id)});
    }

    public long deleteNC(String id) {
        return db.delete(DB_TABLE3, NC_NID + "=?", new String[]{String.valueOf(id)});
    }

    public long deleteNCM(String id) {
        return db.delete(DB_TABLE4, NCM_NID + "=?", new String[]{String.valueOf(id)});
    }

    public long deleteNLAll() {
        return db.delete(DB_TABLE2, null, null);
    }

    /**
     * Empties only the three news tables; chat, group, code, log and ticket data are left as they
     * are.
     */
    public void clearAll() {
        db.delete(DB_TABLE2, null, null);
        db.delete(DB_TABLE3, null, null);
        db.delete(DB_TABLE4, null, null);
    }


    /**
     * Reads the news list with no ORDER BY, and ConvertToHashMap_NL then keeps only the last 20
     * rows of whatever order SQLite returns.
     */
    public ArrayList<HashMap<String, Object>> queryNLALLData() {

        Cursor results = db.query(DB_TABLE2, new String[]{NL_NID, NL_TITLE, NL_ADDTIME, NL_ADDUSER}, null, null, null, null, null);

        return ConvertToHashMap_NL(results);
    }

    /**
     * Keeps at most the last 20 rows: with 50 rows, index is 30 and positions 30 to 49 are read.
     * Each map uses the column names as keys. Returns null when the cursor is null or empty.
     */
    public ArrayList<HashMap<String, Object>> ConvertToHashMap_NL(Cursor c) {

        ArrayList<HashMap<String, Object>> results = null;
        if (c == null) {
            return results;

        } else {
            results = new ArrayList<HashMap<String, Object>>();
            int resultCounts = c.getCount();
            if (resultCounts != 0 && c.moveToFirst()) {
                // only the last 20 records are read
                int index = 0;
                if (resultCounts > 20) {
                    index = resultCounts - 20;
                }
                c.move(index);

                for (int i = index; i < resultCounts; i++) {
                    HashMap<String, Object> result = new HashMap<String, Object>();
                    result.put(NL_NID, c.getString(
                            c.getColumnIndex(NL_NID)));
                    result.put(NL_TITLE, c.getString(
                            c.getColumnIndex(NL_TITLE)));
                    result.put(NL_ADDTIME, c.getString(
                            c.getColumnIndex(NL_ADDTIME)));
                    result.put(NL_ADDUSER, c.getString(
                            c.getColumnIndex(NL_ADDUSER)));
                    results.add(result);
                    c.moveToNext();
                }
            } else {
                results = null;
            }

        }
        return results;
    }

    /**
     * Converts every row of a comment cursor in cursor order, keyed by the column names; returns
     * null for a null or empty cursor.
     */
    public ArrayList<HashMap<String, Object>> ConvertToHashMap_NMC(Cursor c) {

        ArrayList<HashMap<String, Object>> results = null;
        if (c == null) {
            return results;

        } else {
            results = new ArrayList<HashMap<String, Object>>();
            int resultCounts = c.getCount();
            if (resultCounts != 0 && c.moveToFirst()) {


                for (int i = 0; i < resultCounts; i++) {
                    HashMap<String, Object> result = new HashMap<String, Object>();
                    result.put(NCM_NID, c.getString(
                            c.getColumnIndex(NCM_NID)));

                    result.put(NCM_ADDTIME, c.getString(
                            c.getColumnIndex(NCM_ADDTIME)));
                    result.put(NCM_CONTENT, c.getString(
                            c.getColumnIndex(NCM_CONTENT)));
                    result.put(NCM_ADDUSER, c.getString(
                            c.getColumnIndex(NCM_ADDUSER)));
                    results.add(result);
                    c.moveToNext();
                }
            } else {
                results = null;
            }

        }
        return results;
    }

    /**
     * Row ids generated here are what ConvertToGFDATAArray reports as gfid and what deleteGF
     * expects.
     */
    public long insertGF(String groupname, String friendinfo, String friendname) {
        ContentValues newValues = new ContentValues();
        newValues.put(GROUP_GROUPNAME, groupname);
        newValues.put(GROUP_FRIENDINFO, friendinfo);
        newValues.put(GROUP_FRIENDNAME, friendname);
        return db.insert(DB_TABLE5, null, newValues);
    }

    public long deleteGF(String id) {
        return db.delete(DB_TABLE5, GROUP_ID + "=?", new String[]{String.valueOf(id)});
    }

    /**
     * Lists a group's members as maps built by ConvertToGFDATAArray, or null when the group has no
     * rows.
     */
    public ArrayList<HashMap<String, Object>> queryGF(String groupname) {
        Cursor results = db.query(DB_TABLE5, new
                String[]{GROUP_GROUPNAME, GROUP_FRIENDINFO, GROUP_ID, GROUP_FRIENDNAME}, GROUP_GROUPNAME +
                "=? ", new String[]{String.valueOf(groupname)}, null, null, null);
        return ConvertToGFDATAArray(results);
    }

    /**
     * Overload that answers whether the group already contains a row with this friendname, which
     * lets callers avoid inserting the same member twice.
     */
    public boolean queryGF(String groupname, String friendname) {
        Cursor results = db.query(DB_TABLE5, new
                String[]{GROUP_GROUPNAME, GROUP_FRIENDINFO, GROUP_ID}, GROUP_GROUPNAME +
                "=? and " + GROUP_FRIENDNAME + "=? ", new String[]{String.valueOf(groupname), String.valueOf(friendname)}, null, null, null);
        return checkHasDAataGF(results);
    }

    /**
     * Removes every member row of the named group in a single statement.
     */
    public long deleteGFgroup(String group) {
        return db.delete(DB_TABLE5, GROUP_GROUPNAME + "=?", new String[]{String.valueOf(group)});
    }


    //qrcode
    public long insertQRcode(String code, String codetype, String uploadtime, String isupload) {
        ContentValues newValues = new ContentValues();
        newValues.put(QRCODE_CODE, code);
        newValues.put(QRCODE_TYPE, codetype);
        newValues.put(QRCODE_UPLOADTIME, uploadtime);
        newValues.put(QRCODE_ISUPLOAD, isupload);
        newValues.put(QRCODE_UPDATETIME, "");
        return db.insert(DB_TABLE6, null, newValues);
    }

    /**
     * Matches rows by code and codetype together and rewrites uploadtime and isupload; code and
     * codetype are written back with the values they were matched on. Returns the number of rows
     * changed, 0 if the pair was never inserted.
     */
    public long updateQrcode(String code, String codetype, String uploadtime, String isupload) {
        System.out.println("是否成功：" + isupload);
        ContentValues newValues = new ContentValues();
        newValues.put(QRCODE_CODE, code);
        newValues.put(QRCODE_TYPE, codetype);
        newValues.put(QRCODE_UPLOADTIME, uploadtime);
        newValues.put(QRCODE_ISUPLOAD, isupload);
        return db.update(DB_TABLE6, newValues, QRCODE_CODE + "=? and " + QRCODE_TYPE + "=?", new String[]{String.valueOf(code), String.valueOf(codetype)});
    }

    /**
     * Callers can use this to choose between insertQRcode and updateQrcode for a given code and
     * type pair.
     */
    public boolean queryHasQRcode(String code, String codetype) {
        Cursor results = db.query(DB_TABLE6, new
                String[]{QRCODE_CODE, QRCODE_ISUPLOAD, QRCODE_TYPE, QRCODE_TYPE, QRCODE_UPLOADTIME}, QRCODE_CODE +
                "=? and " + QRCODE_TYPE + "=? ", new String[]{String.valueOf(code), String.valueOf(codetype)}, null, null, null);
        return checkHasDAataGF(results);

    }

    /**
     * Returns the rows whose status is '0' or '3', the same two sets counted separately by
     * queryQrcodeunUploadCount and queryQrcodeFalseCount, converted for upload by
     * ConvertToHashMap_QRcode.
     */
    public ArrayList<HashMap<String, Object>> queryQrcodeunUpload() {
        Cursor results = db.query(DB_TABLE6, new
                String[]{QRCODE_CODE, QRCODE_ISUPLOAD, QRCODE_TYPE, QRCODE_TYPE, QRCODE_UPLOADTIME}, QRCODE_ISUPLOAD +
                "='0' or " + QRCODE_ISUPLOAD + "='3'", null, null, null, null);
        return ConvertToHashMap_QRcode(results);
    }

    /**
     * Each of these four counters runs its own query on one status literal and returns the
     * cursor's row count, 0 when nothing matches.
     */
    public int queryQrcodeunUploadCount() {
        Cursor results = db.query(DB_TABLE6, new
                String[]{QRCODE_CODE}, QRCODE_ISUPLOAD +
                "='0'", null, null, null, null);
        return results.getCount();
    }

    public int queryQrcodeFalseCount() {
        Cursor results = db.query(DB_TABLE6, new
                String[]{QRCODE_CODE}, QRCODE_ISUPLOAD +
                "='3'", null, null, null, null);
        return results.getCount();
    }

    public int queryQrcodeSuccessCount() {
        Cursor results = db.query(DB_TABLE6, new
                String[]{QRCODE_CODE}, QRCODE_ISUPLOAD +
                "='1'", null, null, null, null);
        return results.getCount();
    }

    public int queryQrcodeExceptionCount() {
        Cursor results = db.query(DB_TABLE6, new
                String[]{QRCODE_CODE}, QRCODE_ISUPLOAD +
                "='2'", null, null, null, null);
        return results.getCount();
    }

    /**
     * Renames the columns for the upload payload: code becomes uploadsourcecode, codetype becomes
     * uploadtagtype and uploadtime becomes uploadsendtime. Returns null for a null or empty
     * cursor.
     */
    public ArrayList<HashMap<String, Object>> ConvertToHashMap_QRcode(Cursor c) {

        ArrayList<HashMap<String, Object>> results = null;
        if (c == null) {
            return results;

        } else {
            results = new ArrayList<HashMap<String, Object>>();
            int resultCounts = c.getCount();
            if (resultCounts != 0 && c.moveToFirst()) {


                for (int i = 0; i < resultCounts; i++) {
                    HashMap<String, Object> result = new HashMap<String, Object>();
                    result.put("uploadsourcecode", c.getString(
                            c.getColumnIndex(QRCODE_CODE)));
                    result.put("uploadtagtype", c.getString(
                            c.getColumnIndex(QRCODE_TYPE)));
                    result.put("uploadsendtime", c.getString(
                            c.getColumnIndex(QRCODE_UPLOADTIME)));

                    results.add(result);
                    c.moveToNext();
                }
            } else {
                results = null;
            }

        }
        return results;
    }


    //Log
    public long insertLog(String mes, String time, String sourcecode) {
        ContentValues newValues = new ContentValues();
        newValues.put(LOG_MES, mes);
        newValues.put(LOG_TIME, time);
        newValues.put(LOG_CODE, sourcecode);
        return db.insert(DB_TABLE7, null, newValues);
    }

    /**
     * Despite the name, this clears the log table; deleteQRCodeAll below clears the qrcode table.
     */
    public long deleteQRLogAll() {
        return db.delete(DB_TABLE7, null, null);
    }

    public long deleteQRCodeAll() {
        return db.delete(DB_TABLE6, null, null);
    }

    /**
     * Pages through log entries newest first, using the same offset arithmetic as queryLimitData:
     * limit 10 and indexpage 2 give "10,10". Returns null on a query exception or an empty page.
     */
    public ArrayList<String> queryLogLimitData(int limit, int indexpage) {

        Cursor results = null;
        try {
            results = db.query(DB_TABLE7, new String[]{LOG_TIME, LOG_MES, LOG_CODE}, null, null, null, null, LOG_ID + " desc", (indexpage - 1) * limit + "," + limit);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;

        }

        if (results == null) {
            return null;
        } else {
            return ConvertToHashMapLOG(results);
        }
    }

    /**
     * Joins each entry as message, "---", then time, so mes "ok" with time "t1" becomes "ok---t1";
     * returns null when there are no rows.
     */
    private ArrayList<String> ConvertToHashMapLOG(Cursor cursor) {
        ArrayList<String> results = new ArrayList<String>();
        int resultCounts = cursor.getCount();
        if (resultCounts == 0 || !cursor.moveToFirst()) {
            results = null;
        } else {
            for (int i = resultCounts - 1; i >= 0; i--) {
                results.add(cursor.getString(cursor.getColumnIndex(LOG_MES)) + "---" + cursor.getString(cursor.getColumnIndex(LOG_TIME)));
                cursor.moveToNext();
            }
        }
        return results;
    }

    //准考证
    public long insertZKZ(String content) {
        ContentValues newValues = new ContentValues();
        newValues.put(ZKZ_TIME, System.currentTimeMillis());
        newValues.put(ZKZ_CONTEMT, content);
        return db.insert(DB_TABLE8, null, newValues);
    }

    /**
     * KEY_ID and ZKZ_ID are both "id", so this deletes by the ticket table's row id.
     */
    public long deleteZKZOneData(long id) {
        return db.delete(DB_TABLE8, KEY_ID + "=" + id, null);
    }

    //delete all records
    public long deleteZKZAllData() {
        return db.delete(DB_TABLE8, null, null);
    }

    /**
     * Exact match on the whole content string; callers can use it to avoid storing the same ticket
     * twice.
     */
    public boolean queryhasZKZdata(String content) {
        Cursor results = db.query(DB_TABLE8, new
                String[]{ZKZ_CONTEMT}, ZKZ_CONTEMT +
                "=?", new String[]{String.valueOf(content)}, null, null, null);
        return checkHasDAataGF(results);
    }

    /**
     * Newest tickets first, by descending row id.
     */
    public ArrayList<HashMap<String, Object>> queryAllZKZ() {
        Cursor results = db.query(DB_TABLE8, new
                String[]{ZKZ_ID, ZKZ_CONTEMT, ZKZ_TIME}, null, null, null, null, ZKZ_ID + " desc", null);
        return ConvertToHashMap_ZKZ(results);
    }

    /**
     * The keyword is wrapped as %keyword% for a substring match, so any % or _ inside it also act
     * as wildcards; a null keyword becomes the literal text "null".
     */
    public ArrayList<HashMap<String, Object>> querySearchZKZ(String keyword) {
        Cursor results = db.query(DB_TABLE8, new
                String[]{ZKZ_ID, ZKZ_CONTEMT, ZKZ_TIME}, ZKZ_CONTEMT +
                " like ?", new String[]{"%" + keyword + "%"}, null, null, ZKZ_ID + " desc", null);
        return ConvertToHashMap_ZKZ(results);
    }

    /**
     * Every value, including id and time, is read with getString and stored as a String; returns
     * null for a null or empty cursor.
     */
    public ArrayList<HashMap<String, Object>> ConvertToHashMap_ZKZ(Cursor c) {

        ArrayList<HashMap<String, Object>> results = null;
        if (c == null) {
            return results;

        } else {
            results = new ArrayList<HashMap<String, Object>>();
            int resultCounts = c.getCount();
            if (resultCounts != 0 && c.moveToFirst()) {


                for (int i = 0; i < resultCounts; i++) {
                    HashMap<String, Object> result = new HashMap<String, Object>();
                    result.put(ZKZ_ID, c.getString(
                            c.getColumnIndex(ZKZ_ID)));
                    result.put(ZKZ_TIME, c.getString(
                            c.getColumnIndex(ZKZ_TIME)));
                    result.put(ZKZ_CONTEMT, c.getString(
                            c.getColumnIndex(ZKZ_CONTEMT)));

                    results.add(result);
                    c.moveToNext();
                }
            } else {
                results = null;
            }

        }
        return results;
    }


    //扣除准考证
    public long insertKC(String name, String idcard, String content) {
        ContentValues newValues = new ContentValues();
        newValues.put(KC_Name, name);
        newValues.put(KC_IDCARD, idcard);
        newValues.put(KC_INFO, content);
        return db.insert(DB_TABLE9, null, newValues);
    }

    public long deleteKCOneData(long id) {
        return db.delete(DB_TABLE9, KEY_ID + "=" + id, null);
    }

    //delete all records
    public long deleteKCAllData() {
        return db.delete(DB_TABLE9, null, null);
    }

    /**
     * True only when one row matches name, idcard and content all at once.
     */
    public boolean queryhasKCdata(String name, String idcard, String content) {
        Cursor results = db.query(DB_TABLE9, new
                        String[]{KC_ID}, KC_Name + "=? and " + KC_IDCARD + "=? and " + KC_INFO + " =?",
                new String[]{String.valueOf(name), String.valueOf(idcard), String.valueOf(content)}, null, null, null);

        return checkHasDAataGF(results);
    }

    //判断扣除库里是否有数据

    public boolean queryhasKCdata() {
        Cursor results = db.query(DB_TABLE9, new
                        String[]{KC_ID}, null,
                null, null, null, null);

        return checkHasDAataGF(results);
    }

    /**
     * Sorting by descending id means ConvertToHashMap_KC, which reads only the first row, returns
     * the most recently inserted entry for this idcard.
     */
    public HashMap<String, Object> querySearchKC(String idcard) {
        Cursor results = db.query(DB_TABLE9, new
                        String[]{KC_ID, KC_IDCARD, KC_Name, KC_INFO}, KC_IDCARD + " =?",
                new String[]{String.valueOf(idcard)}, null, null, KC_ID + " desc", null);
        return ConvertToHashMap_KC(results);
    }

    /**
     * Reads only the cursor's first row into a map keyed "id", "name", "idcard" and "content";
     * returns null when the cursor is null or empty.
     */
    public HashMap<String, Object> ConvertToHashMap_KC(Cursor c) {

        HashMap<String, Object> result = null;
        if (c != null) {
            int resultCounts = c.getCount();
            if (resultCounts != 0 && c.moveToFirst()) {

                result = new HashMap<String, Object>();
                result.put(KC_ID, c.getString(
                        c.getColumnIndex(KC_ID)));
                result.put("name", c.getString(
                        c.getColumnIndex(KC_Name)));
                result.put("idcard", c.getString(
                        c.getColumnIndex(KC_IDCARD)));

                result.put("content", c.getString(
                        c.getColumnIndex(KC_INFO)));


            }

        }
        return result;
    }

    /**
     * Asks sqlite_master how many tables carry this name, after trimming it; any exception,
     * including one raised while db is still null, is reported as false. The name is pasted into
     * the SQL text, so it must not contain a quote character.
     */
    public boolean tabbleIsExist(String tableName) {
        boolean result = false;
        if (tableName == null) {
            return false;
        }
        Cursor cursor = null;
        try {

            String sql = "select count(*) as c from Sqlite_master  where type ='table' and name ='" + tableName.trim() + "' ";
            cursor = db.rawQuery(sql, null);
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count > 0) {
                    result = true;
                }
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }


}
