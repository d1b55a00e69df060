/*
 * Stores log strings as encrypted rows in one SQLite table and hands them back for upload. Callers
 * add rows with a time and a priority, fetch the decrypted rows older than a cut-off keyed by row
 * id, and then delete those ids with remove(Collection) once they are handled; remove(long) and
 * limitSize prune by age or by row count. The interface methods other than encrypt and decrypt are
 * synchronized on the instance, so the private helpers take turns on the shared mDatabase and
 * mTableName. Failures are logged and reported through stat(int), which does nothing in this class
 * and is left for subclasses to fill in.
 */
package cn.melbenex.library.aclog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import cn.melbenex.library.log.NGLog;
import cn.melbenex.library.security.AES;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * fetch() 之后，调用 remove() 等操作时，id参数需要使用 fetch() 返回值的 Map 的键值集。
 */
public class DefaultAcLogDao implements IAcLogPersist {

    //统计数据操作错误类型值
    public static final int READ_FAILED = 1; //读取数据失败
    public static final int INSERT_FAILED = 2; //插入数据失败
    public static final int SIZE_LIMITED = 3; //缓存超出限制
    public static final int DELETE_FAILED = 4; //删除数据失败
    /**
     * REMOVE_EXPIRED marks a successful prune, not a failure; it is reported only when
     * remove(long) deletes at least one row.
     */
    public static final int REMOVE_EXPIRED = 5; //清除过期数据
    private static final String LOG_TAG = "DefaultAcLogDao";
    protected static final NGLog Logger = NGLog.createNGLog(DefaultAcLogDao.class.getName());
    //数据库相关
    protected static final int DATABASE_VERSION = 1;
    /**
     * Set by a constructor and nulled by close(); every query and write goes through it, and no
     * method other than the constructors assigns it.
     */
    protected SQLiteDatabase mDatabase;
    //表相关
    protected static final String DATABASE_NAME="aclog_stat_default.db";
    protected static final String TABLE_NAME="stat";
    /**
     * Starts as "stat" and is replaced only by a non-empty table name; it is spliced into SQL text
     * rather than bound as an argument.
     */
    protected String mTableName=TABLE_NAME;
    /**
     * getStatInfoList reads the cursor by position, so the column order in CREATE_TABLE_SQL (_id,
     * data, priority, insert_time, extend1, extend2) must stay as it is.
     */
    protected static final String COLUMN_NAME_KEY_ID = "_id";
    protected static final String COLUMN_NAME_DATA = "data";
    protected static final String COLUMN_NAME_PRIORITY = "priority";
    protected static final String COLUMN_NAME_INSERT_TIME = "insert_time";
    protected static final String COLUMN_NAME_EXTEND1 = "extend1";
    protected static final String COLUMN_NAME_EXTEND2 = "extend2";
    //建表语句
    public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS %s ("
            + COLUMN_NAME_KEY_ID
            + " integer primary key AUTOINCREMENT,"
            + COLUMN_NAME_DATA + " blob," + COLUMN_NAME_PRIORITY + " int,"
            + COLUMN_NAME_INSERT_TIME + " long," + COLUMN_NAME_EXTEND1
            + " int," + COLUMN_NAME_EXTEND2 + " text)";

    /**
     * 默认数据表名
     * @param context 上下文
     */
    public DefaultAcLogDao(Context context) {
        // The empty table name keeps the default table "stat".
        this.openDatabase(context, DATABASE_NAME, "");
    }

    /**
     * Opens or creates the named database file; a null or empty tableName keeps "stat", and a null
     * context or empty database name throws IllegalArgumentException.
     */
    public DefaultAcLogDao(Context context, String databaseName, String tableName) {
        this.openDatabase(context, databaseName, tableName);
    }

    /**
     * Uses a database that is already open and runs no CREATE statement, so the table must already
     * exist in it, for example created from CREATE_TABLE_SQL.
     */
    public DefaultAcLogDao(SQLiteDatabase database, String tableName) {
        this.mDatabase = database;
        if(tableName!=null && !tableName.isEmpty()){
            mTableName=tableName;
        }
    }
    public DefaultAcLogDao(SQLiteDatabase database) {
        this(database, "");
    }

    @Override
    public synchronized void add(long curStatTime, int priority, String logData) {
        // The row id from insertData is dropped; a failure shows only in the log and through
        // stat(INSERT_FAILED).
        this.insertData(curStatTime, priority, logData);
    }

    @Override
    public synchronized void add(long curStatTime, int priority, Collection<String> logDatas) {
        // Every string gets the same time and priority and is written in a single transaction.
        this.insertDataBatch(curStatTime, priority, logDatas);
    }

    @Override
    public synchronized Map<Integer, String> fetch(long curStatTime, int priority) {
        return fetch(curStatTime, priority, Integer.MAX_VALUE);
    }

    @Override
    public synchronized Map<Integer, String> fetch(long curStatTime, int priority, int maxNum) {
        if (maxNum < 0) {
            // A negative limit means no limit; the query then receives 2147483647 as its LIMIT.
            maxNum = Integer.MAX_VALUE;
        }
        // Only rows with insert_time below curStatTime and exactly this priority qualify, newest
        // first, so with maxNum 50 the 50 most recent qualifying rows come back.
        List<StatInfo> statInfos = getStatInfoList(curStatTime, priority, maxNum);
        // An empty map, never null, is returned when nothing matches or the read failed.
        Map<Integer, String> dataList = new HashMap<Integer, String>();
        if (statInfos != null && !statInfos.isEmpty()) {
            dataList = new HashMap<Integer, String>(statInfos.size());
            for (int i = 0; i < statInfos.size() && i < maxNum; i++) {
                // Keys are the row ids that remove(Collection) expects; bytes are decoded with the
                // platform default charset, and an empty blob becomes an empty string.
                dataList.put(statInfos.get(i)._id, new String(decrypt(statInfos.get(i).data)));
            }
        }
        return dataList;
    }

    @Override
    public synchronized int remove(long curStatTime) {
        // Deletes rows whose insert_time is below curStatTime; a failed delete returns -1 and is
        // not reported as REMOVE_EXPIRED.
        int ret = deleteExpired(curStatTime);
        if (ret > 0) {
            stat(REMOVE_EXPIRED);
        }
        return ret;
    }

    @Override
    public synchronized int remove(Collection<Integer> ids) {
        int result = 0;
        // A null or empty collection deletes nothing and returns 0.
        if (ids != null && !ids.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            builder.append('(');
            for (Integer id : ids) {
                if (id != null) {
                    // Null ids are skipped; for ids 3 and 9 the builder holds "(3,9," after the
                    // loop.
                    builder.append(id.intValue()).append(',');
                }
            }
            // Swaps the trailing comma for a closing parenthesis, giving "(3,9)" for the IN
            // clause.
            builder.deleteCharAt(builder.length() - 1).append(')');
            // Yields the number of rows deleted, or -1 when the delete throws.
            result = deleteByIds(builder.toString());
        }
        return result;
    }

    @Override
    public synchronized int getCount() {
        int nCount = 0;
        // After close() the database is null and the count is 0; a query error is logged and also
        // yields 0.
        if (this.mDatabase != null) {
            Cursor cursor = null;
            try {
                String sql = "select count(*) from " + mTableName;
                cursor = mDatabase.rawQuery(sql, null);
                cursor.moveToFirst();
                nCount = cursor.getInt(0);
            } catch (Exception e) {
                Logger.e(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return nCount;
    }


    /**
     * Returns up to num row ids, oldest first by ascending _id, for one priority, or across all
     * priorities when priority is negative; returns null rather than an empty list when nothing
     * matches or the query fails.
     */
    private List<Integer> queryIdsByPriority(int priority, int num) {
        Cursor cursor = null;
        List<Integer> ids = null;

        try {
            String sql;
            if (priority >= 0) {
                // Values are formatted straight into the SQL text; priority and num are ints, so
                // %d keeps them numeric.
                sql = String.format("select %s from %s where %s = %d order by %s asc limit %d",
                        COLUMN_NAME_KEY_ID, mTableName, COLUMN_NAME_PRIORITY, priority, COLUMN_NAME_KEY_ID, num);
            } else {
                sql = String.format("select %s from %s order by %s asc limit %d",
                        COLUMN_NAME_KEY_ID, mTableName, COLUMN_NAME_KEY_ID, num);
            }
            if(Logger.isDebug()) {
                Logger.d(LOG_TAG, "Collect sql : " + sql);
            }
            cursor = mDatabase.rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst()) {
                ids = new ArrayList<>();
                while (!cursor.isAfterLast()) {
                    ids.add(cursor.getInt(0));
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            Logger.e(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ids;
    }


    /**
     * Trims the table to maxsize rows, taking the oldest rows of the lowest priority first. With
     * 130 rows and maxsize 100, 30 must go: if only 10 low-priority rows exist, all 10 are taken
     * and the other 20 come from the oldest high-priority rows.
     */
    protected int limitSizeByPriorityAndThenTime(int maxsize) {
        int deleted;
        int remove = getCount() - maxsize;
        if (remove > 0) {
            int[] stat_priorities = StatPriority.getPriorities();
            // Ascending order makes the lowest priority value go first; getPriorities returns a
            // fresh array, so sorting it in place changes no shared state.
            Arrays.sort(stat_priorities);
            List<Integer> ids = new ArrayList<Integer>();
            for (int stat_priority : stat_priorities) {
                // The limit shrinks as ids are collected, so each query asks only for what is
                // still missing.
                List<Integer> _ids = queryIdsByPriority(stat_priority, remove);
                if (_ids != null && !_ids.isEmpty()) {
                    remove -= _ids.size();
                    ids.addAll(_ids);
                }
                // Collection stops once the excess is covered; rows whose priority is not in
                // getPriorities are never picked here.
                if (remove <= 0) {
                    break;
                }
            }
            // An empty id list makes remove return 0.
            deleted = remove(ids);
        } else {
            deleted = 0;
        }
        return deleted;
    }

    /**
     * Deletes the oldest rows of any priority until at most maxsize remain; with 120 rows and
     * maxsize 100, the 20 lowest ids go.
     */
    protected int limitSizeByTime(int maxsize) {
        int deleted;
        int remove = getCount() - maxsize;
        if (remove > 0) {
            // A negative priority selects across all priorities; a null result is accepted by
            // remove and deletes nothing.
            List<Integer> ids = queryIdsByPriority(-1, remove);
            deleted = remove(ids);
        } else {
            deleted = 0;
        }
        return deleted;
    }

    @Override
    public synchronized int limitSize(int maxSize) {
        // Pruning here is by age only; stat(SIZE_LIMITED) fires only when at least one row was
        // removed.
        int ret = limitSizeByTime(maxSize);
        if (ret > 0) {
            stat(SIZE_LIMITED);
        }
        return ret;
    }


    private void openDatabase(Context context, String databaseName, String tableName) {
        if(context==null || TextUtils.isEmpty(databaseName)){
            throw new IllegalArgumentException("parameter error.");
        }
        // mTableName has to be settled before getWritableDatabase, because onCreate reads it when
        // the file is first created.
        if(tableName!=null && !tableName.isEmpty()){
            mTableName=tableName;
        }
        SQLiteOpenHelper helper = new SQLiteOpenHelper(context,databaseName,
                null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Runs only when the database file does not exist yet, so the table gets the name
                // chosen at that first open.
                db.execSQL(String.format(CREATE_TABLE_SQL, mTableName));
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // Opens or creates the file now, on the calling thread, running onCreate if needed.
        this.mDatabase = helper.getWritableDatabase();
    }

    @Override
    public synchronized void close() {
        try {
            this.mDatabase.close();
            this.mDatabase = null;
        } catch (Throwable ex) {
            // A failure while closing is only printed, and mDatabase then keeps its old value.
            ex.printStackTrace();
        }
    }

    /**
     * Encodes data with the default charset, encrypts it and inserts one row; returns the new row
     * id, or -1 when insert fails or throws. A null data string throws before the try block is
     * reached.
     */
    private long insertData(long timeMillis, int priority, String data) {
        long result;
        StatInfo info = new StatInfo(0,
                encrypt(data.getBytes()), priority, timeMillis);

        try {
            ContentValues cvs = new ContentValues();
            cvs.put(COLUMN_NAME_DATA, info.data);
            cvs.put(COLUMN_NAME_PRIORITY, info.priority);
            cvs.put(COLUMN_NAME_INSERT_TIME, info.insertTime);
            cvs.put(COLUMN_NAME_EXTEND1, info.extend1);
            cvs.put(COLUMN_NAME_EXTEND2, info.extend2);
            result = mDatabase.insert(mTableName, null, cvs);
            Logger.d("Stat# result: " + result);
        } catch (Exception e) {
            Logger.e(e);
            // Only the exception path reports INSERT_FAILED; a -1 returned by insert without an
            // exception is not reported.
            stat(INSERT_FAILED);
            result = -1;
        }
        return result;
    }

    /**
     * Writes all strings in one transaction: if any element throws, for example a null entry, the
     * whole batch is rolled back and -1 is returned.
     */
    private long insertDataBatch(long timeMillis, int priority, Collection<String> datas) {
        long result = 0;

        try {
            mDatabase.beginTransaction();
            for (String data : datas) {
                ContentValues cvs = new ContentValues();
                cvs.put(COLUMN_NAME_DATA, encrypt(data.getBytes()));
                cvs.put(COLUMN_NAME_PRIORITY, priority);
                cvs.put(COLUMN_NAME_INSERT_TIME, timeMillis);
                cvs.put(COLUMN_NAME_EXTEND1, "");
                cvs.put(COLUMN_NAME_EXTEND2, "");
                // Per-row insert results are not checked; the count returned after commit is
                // datas.size().
                mDatabase.insert(mTableName, null, cvs);
            }
            // Without this call endTransaction rolls back, which is what happens when an exception
            // skips it.
            mDatabase.setTransactionSuccessful();

            result = datas.size();
            Logger.d("Stat# result: " + result);
        } catch (Exception e) {
            Logger.e(e);
            stat(INSERT_FAILED);
            result = -1;
        } finally {
            // Runs on every path to close the transaction begun above.
            mDatabase.endTransaction();
        }
        return result;
    }

    /**
     * Queries all columns and maps each row to a StatInfo by column position; returns an empty
     * list, never null, when nothing matches or after an error, which also reports READ_FAILED.
     */
    protected List<StatInfo> getStatInfoList(String selection,
                                             String[] selectionArgs, String groupBy, String having,
                                             String orderBy, String limit) {
        List<StatInfo> list = new ArrayList<StatInfo>();
        Cursor cursor = null;
        try {
            cursor = mDatabase.query(mTableName, null, selection, selectionArgs, groupBy,
                    having, orderBy, limit);
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    // Positions 0 to 5 follow the column order of CREATE_TABLE_SQL.
                    int _id = cursor.getInt(0);
                    byte[] data = cursor.getBlob(1);
                    int priority = cursor.getInt(2);
                    long insertTime = cursor.getLong(3);
                    int extend1 = cursor.getInt(4);
                    String extend2 = cursor.getString(5);

                    StatInfo statInfo = new StatInfo(_id, data, priority,
                            insertTime, extend1, extend2);
                    list.add(statInfo);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            Logger.e(e);
            stat(READ_FAILED);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Every row of one priority, newest first.
     */
    private List<StatInfo> getStatInfoListByPriority(int priority) {
        return getStatInfoList("priority=?",
                new String[] { String.valueOf(priority) }, null, null,
                "_id DESC", null);
    }

    /**
     * Every row with insert_time below timeMillis, newest first.
     */
    private List<StatInfo> getStatInfoListBeforeTime(long timeMillis) {
        return getStatInfoList("insert_time<?",
                new String[] { String.valueOf(timeMillis) }, null, null,
                "_id DESC", null);
    }

    /**
     * Backs fetch: rows older than timeMillis with the given priority, newest first, at most num
     * of them.
     */
    protected List<StatInfo> getStatInfoList(long timeMillis, int priority, int num) {
        return getStatInfoList("insert_time<? AND priority=?",
                new String[] { String.valueOf(timeMillis), String.valueOf(priority) }, null, null,
                "_id DESC", String.valueOf(num));
    }


    /**
     * ids must be a parenthesised list such as "(3,9)", as built by remove(Collection); returns
     * the rows deleted or -1 on error.
     */
    private int deleteByIds(String ids) {
        int ret = 0;
        try {
            ret = mDatabase.delete(mTableName, "_id in " + ids, null);
            Logger.d("Stat# result:%d, ids:%s ", ret, ids);
        } catch (Exception e) {
            Logger.e(e);
            stat(DELETE_FAILED);
            ret = -1;
        }
        return ret;
    }

    private int deleteExpired(long timeMillis) {
        int ret = 0;
        try {
            StringBuilder builder = new StringBuilder();
            // Builds a clause such as insert_time<5000, which deletes every row stamped before
            // that time.
            builder.append(COLUMN_NAME_INSERT_TIME).append('<')
                    .append(timeMillis);
            ret = mDatabase.delete(mTableName, builder.toString(), null);
            Logger.d("Stat# result:%d, expired:%d ", ret, timeMillis);
        } catch (Exception e) {
            Logger.e(e);
            stat(DELETE_FAILED);
            ret = -1;
        }
        return ret;
    }

    @Override
    public byte[] encrypt(byte[] logData) {
        // Null or empty input yields an empty array without calling AES, and is stored as an empty
        // blob.
        if ((logData == null) || (logData.length == 0)) {
            return new byte[0];

        }
        // Every row is encrypted with one fixed key string, the same one decrypt uses.
        return AES.encrypt(logData, "PLACEHOLDER_KEY_");
    }

    @Override
    public byte[] decrypt(byte[] data) {
        // Empty blobs, as written for empty strings, decode to an empty array.
        if ((data == null) || (data.length == 0)) {
            return new byte[0];
        }
        return AES.decrypt(data, "PLACEHOLDER_KEY_");
    }

    /**
     * No-op hook that receives the codes READ_FAILED through REMOVE_EXPIRED; subclasses can
     * override it to count failures and pruning.
     */
    protected void stat(int event) {
    }
}
