/*
 * Keeps saved server login entries in a local SQLite table, tbl_serverlist, through one static
 * writable database that every instance shares. open() builds the nested SQLiteOpenHelper, which
 * creates the table for a new file or adds the companyId column on upgrade; it has to run before
 * the insert, query, update and delete methods, which all use that shared handle. Server URLs and
 * user names are treated as KmcEncrypter ciphertext: readUserLoginInfo decrypts them, and
 * wccEncryptUpdate decrypts and re-encrypts the stored names, URLs and passwords in place. insert
 * and updateById store their arguments as passed. Many failures are logged and turned into -1,
 * false or a null cursor instead of being thrown.
 */
package com.huawei.ahdp.impl.wi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.huawei.ahdp.impl.AhdpApplication;
import com.huawei.ahdp.utils.KmcEncrypter;
import com.huawei.ahdp.utils.Log;

import java.util.ArrayList;

public class ServerListAdapter
{
    /**
     * Column-name keys. The queries here read and write only _id, servername, serverurl, username,
     * userpassword, userrememberpassword, domain, ignorecert, apn_settings and companyId; the
     * created table also has listtitile, userrememberpattern and pattern.
     */
    public static final String KEY_ID = "_id";

    public static final String SERVER_NAME = "servername";

    public static final String SERVER_URL = "serverurl";

    public static final String USER_NAME = "username";

    public static final String USER_PASSWORD = "userpassword";

    public static final String USER_PATTERN = "pattern";

    public static final String USER_REMEMBER_PATTERN = "userrememberpattern";

    public static final String USER_REMEMBER_PASSWORD = "userrememberpassword";

    public static final String APN_SETTINGS = "apn_settings";

    public static final String WI_VERSION = "wiVersion";

    public static final String LIST_TITLE = "listtitile";

    public static final String IS_MULTIPLE_DOMAIN = "is_multiple_domain";

    public static final String DYNAMIC_CODE = "dynamicode";

    public static final String HASVCODE = "hasvcode";

    public static final String VM_COUNT = "vmcount";

    public static final String APP_COUNT = "appcount";

    public static final String DOMAIN = "domain";

    public static final String CLOUD_MODE = "cloudmode";

    public static final String COMPANYID = "companyId";

    public static final String IGNORECERT = "ignorecert";

    public static final String ANONYMOUS = "anonymous";

    public static final String ANONYMOUS_ENSTRING = "anonymousenstring";

    public static final String ANONYMOUS_ZHSTRING = "anonymouszhstring";

    public static final String GUESTLOGIN = "guestlogin";

    public static final String SMS_OTPAUTO = "smsotpauto";

    public static final String IS_PASSWORD_RIGHT = "ispasswordright";

    public static final String IS_OLDBS_BEFORE_R6C50 = "isoldbsbeforer6c50";

    public static final String UI_STYLE = "ui_style";

    /**
     * Return codes used by the update and delete methods; insert returns the new row id instead of
     * ERROR_CODE_OK on success.
     */
    public static final int ERROR_CODE_OK = 0;

    public static final int ERROR_CODE_DB_ERROR = -1;

    /**
     * Per-instance helper created by open(); close() closes it.
     */
    private DatabaseHelper dbHelper = null;

    /**
     * Static, so it is shared by all instances; the constructor stores the application context
     * here, and open() builds the helper from it.
     */
    private static Context context = null;

    /**
     * Writable handle shared by all instances and by the static wccEncryptUpdate; it stays null
     * until an open() call succeeds.
     */
    private static SQLiteDatabase database;


    public ServerListAdapter(Context context)
    {
        // The application context is stored rather than the caller's, so the static field does not
        // keep an activity alive.
        this.context = context.getApplicationContext();
        AhdpApplication mApplication = ((AhdpApplication) context
                .getApplicationContext());

    }

    /**
     * Opens logininfo.dat at schema version 15; SQLiteOpenHelper calls onCreate when the file has
     * no schema yet and onUpgrade when its stored version is lower than 15.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context)
        {
            super(context,
                    "logininfo.dat",
                    null,
                    15);
            
	    ServerListAdapter.context = context;
            AhdpApplication mApplication = ((AhdpApplication) context
                    .getApplicationContext());
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            try
            {
                Log.i("ServerListAdapter", "onCreate");
                // Creates the full current schema, companyId included, so a new file needs no
                // upgrade step. A failure is only logged, and the helper still opens.
                db.execSQL("CREATE TABLE tbl_serverlist (_id INTEGER PRIMARY KEY,servername TEXT,serverurl TEXT,username TEXT,userpassword TEXT,userrememberpassword INTEGER,listtitile TEXT,userrememberpattern INTEGER,pattern TEXT,domain TEXT,ignorecert INTEGER,apn_settings TEXT,companyId TEXT)");
            }
            catch (SQLException e)
            {
                Log.i("ServerListAdapter", "onCreate db failed! Exception: " + e.getMessage());
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Log.i("ServerListAdapter", "Upgrading android client SQLiteDatabase. oldVersion: " + oldVersion
                    + ", newVersion: " + newVersion);

            try
            {
                // Runs for any older version. The only migration is adding companyId, and
                // addColumnIfMissing lets it be repeated without harm. Exceptions are logged and
                // not rethrown, so onUpgrade returns normally and SQLiteOpenHelper records version
                // 15 either way.
                addColumnIfMissing(db,
                        "tbl_serverlist",
                        ServerListAdapter.COMPANYID,
                        "TEXT");

                Log.i("ServerListAdapter", "Upgrading android client SQLiteDatabase success!");
            }
            catch (Exception e)
            {
                Log.i("ServerListAdapter", "Upgrading android client SQLiteDatabase failed! Exception: " + e.getMessage());
            }

        }
    }

    /**
     * Adds the column with the given type only when the probe of tbl_serverlist does not report
     * it.
     */
    static void addColumnIfMissing(SQLiteDatabase db, String tableName, String column, String columnType)
    {
        boolean columnExists = false;
        Cursor c = null;

        try
        {
            // LIMIT 0 returns no rows, but the cursor still carries the table's column names,
            // which is all getColumnIndex needs; it returns -1 when the column is absent.
            c = db.rawQuery("SELECT * FROM tbl_serverlist LIMIT 0", null);
            if ((null != c) && (c.getColumnIndex(column) != -1))
            {
                columnExists = true;
            }
        }
        catch (Exception e)
        {
            // If the probe fails, columnExists stays false and the ALTER below is still attempted;
            // an exception from that ALTER propagates to the caller.
            Log.e("ServerListAdapter", "checkColumnExists1..." + e.getMessage());
        }
        finally
        {
            if ((null != c) && !c.isClosed())
            {
                c.close();
            }
        }

        if (!columnExists)
        {
            // The names and the type are joined straight into the SQL text, so they must be plain
            // identifiers and a valid SQLite type.
            db.execSQL("ALTER TABLE " + tableName + " ADD " + column + " " + columnType);
        }
    }

    /**
     * Decrypts the stored user names, server URLs and passwords and writes them back encrypted again.
     * @param db database used when isCredentialsTabEnable is false
     * @param isCredentialsTabEnable use the adapter's open database and update the business key before re-encrypting
     */
    public static void wccEncryptUpdate(SQLiteDatabase db, boolean isCredentialsTabEnable)
    {
        // These lists are indexed alike: entry i of each belongs to the row whose KEY_ID is
        // rowIds.get(i). Rows that fail to decrypt are left out of all of them.
        ArrayList<String> userNames = new ArrayList<String>();
        ArrayList<String> serverUrls = new ArrayList<String>();
        ArrayList<String> userPasswords = new ArrayList<String>();
        ArrayList<Integer> rowIds = new ArrayList<Integer>();
        Cursor mCursor = null;

        try
        {
            // With the flag set, the static database from open() is used and db is ignored;
            // otherwise only db is used. In either case a null handle is logged and the method
            // returns without changes.
            if (isCredentialsTabEnable)
            {
                if (null == database)
                {
                    Log.e("ServerListAdapter", "mSQLiteDatabase is null");
                    return;
                }

                mCursor = database.query("tbl_serverlist",
                        new String[]
                        {
                                ServerListAdapter.KEY_ID,
                                ServerListAdapter.SERVER_NAME,
                                ServerListAdapter.SERVER_URL,
                                ServerListAdapter.USER_NAME,
                                ServerListAdapter.USER_PASSWORD,
                                ServerListAdapter.USER_REMEMBER_PASSWORD,
                                ServerListAdapter.DOMAIN,
                                ServerListAdapter.IGNORECERT,
                                ServerListAdapter.APN_SETTINGS,
                                ServerListAdapter.COMPANYID
                        },
                        null,
                        null,
                        null,
                        null,
                        null);
            }
            else
            {
                if (null == db)
                {
                    Log.e("ServerListAdapter", "db is null");
                    return;
                }

                mCursor = db.query("tbl_serverlist",
                        new String[]
                        {
                                ServerListAdapter.KEY_ID,
                                ServerListAdapter.SERVER_NAME,
                                ServerListAdapter.SERVER_URL,
                                ServerListAdapter.USER_NAME,
                                ServerListAdapter.USER_PASSWORD,
                                ServerListAdapter.USER_REMEMBER_PASSWORD,
                                ServerListAdapter.DOMAIN,
                                ServerListAdapter.IGNORECERT,
                                ServerListAdapter.APN_SETTINGS,
                                ServerListAdapter.COMPANYID
                        },
                        null,
                        null,
                        null,
                        null,
                        null);
            }
        }
        catch (Exception e)
        {
            Log.e("ServerListAdapter", "getCursor exception: " + e.getMessage());
            // A failed query leaves mCursor null, so nothing below runs.
            mCursor = null;
        }

        // A cursor with no rows is closed and dropped here, so an empty table ends the method
        // without any update.
        if ((null != mCursor) && mCursor.moveToFirst())
        {
        }
        else
        {
            if (null != mCursor)
            {
                mCursor.close();
            }
            mCursor = null;
        }

        if ((null != mCursor) && mCursor.moveToFirst())
        {
            // This first pass only reads and decrypts; no row is written until every row has been
            // read.
            int userCount = mCursor.getCount();
            for (int i = 0; i < userCount; i++)
            {
                String userPassword = mCursor.getString(mCursor.getColumnIndex(ServerListAdapter.USER_PASSWORD));
                String userName = mCursor.getString(mCursor.getColumnIndex(ServerListAdapter.USER_NAME));
                String serverUrl = mCursor.getString(mCursor.getColumnIndex(ServerListAdapter.SERVER_URL));

                try
                {
                    userNames.add(KmcEncrypter.decrypt(userName));
                    serverUrls.add(KmcEncrypter.decrypt(serverUrl));

                    // A null or empty stored password is kept as null, so an empty string is
                    // written back as null.
                    if ((null == userPassword) || userPassword.equals(""))
                    {
                        userPasswords.add(null);
                    }
                    else
                    {
                        if (!isCredentialsTabEnable)
                        {
                            userPasswords.add(KmcEncrypter.decrypt(userPassword));
                        }
                        else
                        {
                            userPasswords.add(KmcEncrypter.decrypt(userPassword));
                        }
                    }
                    // The row id is added last, only after all three values have decrypted, so
                    // rowIds.size() counts the rows that fully succeeded.
                    rowIds.add(mCursor.getInt(mCursor.getColumnIndex(ServerListAdapter.KEY_ID)));
                }
                catch (Exception e)
                {
                    Log.e("ServerListAdapter", "Exception: " + e.getMessage());
                    // Cuts each list back to rowIds.size() so a half-processed row leaves nothing
                    // behind. Example: two good rows, then a third whose URL fails to decrypt;
                    // userNames has 3 entries, the others have 2, so every list is cut to 2 and
                    // that row keeps its stored values.
                    userNames.subList(rowIds.size(), userNames.size()).clear();
                    serverUrls.subList(rowIds.size(), serverUrls.size()).clear();
                    userPasswords.subList(rowIds.size(), userPasswords.size()).clear();
                }

                mCursor.moveToNext();
            }

            if (isCredentialsTabEnable)
            {
                // Runs between the two passes, so all decryption happens before this call and all
                // encryption after it.
                KmcEncrypter.updateBusinessKey();
            }

            mCursor.moveToFirst();
            // Walks the aligned lists; the row to update is chosen by rowIds.get(i), not by the
            // cursor position.
            for (int i = 0; i < userNames.size(); i++)
            {
                String userEnName = null;
                String urlEnName = null;
                String passwordEnName = null;
                int userPositionID = rowIds.get(i);

                // Null or empty values are written back unchanged rather than encrypted; the same
                // rule applies to the URL and the password below.
                if ((null == userNames.get(i)) || userNames.get(i).equals(""))
                {
                    userEnName = userNames.get(i);
                }
                else
                {
                    userEnName = KmcEncrypter.encrypt(userNames.get(i));
                }

                if ((null == serverUrls.get(i)) || serverUrls.get(i).equals(""))
                {
                    urlEnName = serverUrls.get(i);
                }
                else
                {
                    urlEnName = KmcEncrypter.encrypt(serverUrls.get(i));
                }

                if ((null == userPasswords.get(i)) || userPasswords.get(i).equals(""))
                {
                    passwordEnName = userPasswords.get(i);
                }
                else
                {
                    passwordEnName = KmcEncrypter.encrypt(userPasswords.get(i));
                }

                ContentValues args = new ContentValues();
                args.put(ServerListAdapter.USER_NAME, userEnName);
                args.put(ServerListAdapter.SERVER_URL, urlEnName);
                args.put(ServerListAdapter.USER_PASSWORD, passwordEnName);

                // Each row is written through the same handle it was read from.
                if (isCredentialsTabEnable)
                {

                    database.update("tbl_serverlist",
                            args,
                            ServerListAdapter.KEY_ID + "=" + userPositionID,
                            null);
                }
                else
                {
                    db.update("tbl_serverlist",
                            args,
                            ServerListAdapter.KEY_ID + "=" + userPositionID,
                            null);
                }

                mCursor.moveToNext();
            }
            mCursor.close();
        }
    }

    /**
     * Closes the helper along with the database it opened. Before any open() call dbHelper is
     * null, and the resulting exception is caught and logged.
     */
    public void close()
    {
        try
        {
            dbHelper.close();
        }
        catch (Exception e)
        {
            Log.e("ServerListAdapter", "Exception: " + e.getMessage());
        }
    }

    /**
     * Removes every row. Returns ERROR_CODE_OK only when the table held at least one row. Example:
     * with 0 rows, moveToFirst is false, so no DELETE runs and ERROR_CODE_DB_ERROR is returned; a
     * failed query gives the same result.
     */
    public int deleteAll()
    {
        Cursor mCursor = null;
        try
        {
            mCursor = database.query("tbl_serverlist",
                    new String[]
                    {
                            ServerListAdapter.KEY_ID,
                            ServerListAdapter.SERVER_NAME,
                            ServerListAdapter.SERVER_URL,
                            ServerListAdapter.USER_NAME,
                            ServerListAdapter.USER_PASSWORD,
                            ServerListAdapter.USER_REMEMBER_PASSWORD,
                            ServerListAdapter.DOMAIN,
                            ServerListAdapter.IGNORECERT,
                            ServerListAdapter.APN_SETTINGS,
                            ServerListAdapter.COMPANYID
                    },
                    null,
                    null,
                    null,
                    null,
                    null);
        }
        catch (Exception e)
        {
            Log.e("ServerListAdapter", "Exception: " + e.getMessage());
        }

        if ((null != mCursor) && mCursor.moveToFirst())
        {

            // The cursor only tests whether rows exist, and it is closed before the table is
            // cleared; an exception from the DELETE is not caught here.
            if (!mCursor.isClosed())
            {
                mCursor.close();
            }
            database.execSQL("DELETE FROM tbl_serverlist;");

        }
        else
        {
            if (null != mCursor)
            {
                mCursor.close();
            }
            return ERROR_CODE_DB_ERROR;
        }

        return ERROR_CODE_OK;
    }

    /**
     * Returns true when at least one row with that id was removed, and false when none matched or
     * the delete threw.
     */
    public boolean deleteById(int keyId)
    {
        try
        {
            return (database.delete("tbl_serverlist",
                    KEY_ID + "=" + keyId,
                    null) > 0);
        }
        catch (Exception e)
        {
            Log.e("ServerListAdapter", "Exception: " + e.getMessage());
        }

        return false;
    }

    /**
     * Returns a cursor over all rows with the ten columns that readUserLoginInfo reads, positioned
     * before the first row, or null if the query threw. The caller must close it.
     */
    public Cursor queryAll()
    {
        Cursor mCursor = null;
        try
        {
            mCursor = database.query("tbl_serverlist",
                    new String[]
                    {
                            KEY_ID,
                            SERVER_NAME,
                            SERVER_URL,
                            USER_NAME,
                            USER_PASSWORD,
                            USER_REMEMBER_PASSWORD,
                            DOMAIN,
                            IGNORECERT,
                            APN_SETTINGS,
                            COMPANYID
                    },
                    null,
                    null,
                    null,
                    null,
                    null);
        }
        catch (Exception e)
        {
            Log.e("ServerListAdapter", "Exception: " + e.getMessage());
        }
        return mCursor;
    }

    /**
     * The id is bound as a selection argument. The cursor is moved to its first row so it can be
     * read straight away; when nothing matches it is empty, so callers should check it before
     * reading. Null is returned if the query threw.
     */
    public Cursor queryById(int id)
    {
        Cursor mCursor = null;
        try
        {
            mCursor = database.query(true, "tbl_serverlist",
                    new String[]
                    {
                            KEY_ID,
                            SERVER_NAME,
                            SERVER_URL,
                            USER_NAME,
                            USER_PASSWORD,
                            USER_REMEMBER_PASSWORD,
                            DOMAIN,
                            IGNORECERT,
                            APN_SETTINGS,
                            COMPANYID
                    },
                    KEY_ID + "=?",
                    new String[]
                        {String.valueOf(id)},
                    null,
                    null,
                    null,
                    null);
        }
        catch (Exception e)
        {
            Log.e("ServerListAdapter", "Exception: " + e.getMessage());
        }

        if (null != mCursor)
        {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Builds a UserLoginInfo from the cursor's current row, which must hold all ten columns
     * queried above. Only the server URL and the user name are decrypted; the password and the
     * other fields are copied as stored.
     */
    public UserLoginInfo readUserLoginInfo(Cursor cursor)
    {
        UserLoginInfo loginInfo = new UserLoginInfo();

        loginInfo.keyId = cursor.getInt(cursor.getColumnIndex(KEY_ID));
        loginInfo.serverName = cursor.getString(cursor.getColumnIndex(SERVER_NAME));

        String enUrl = cursor.getString(cursor.getColumnIndex(SERVER_URL));
        String deUrl = KmcEncrypter.decrypt(enUrl);
        loginInfo.serverUrl = deUrl;

        String enName = cursor.getString(cursor.getColumnIndex(USER_NAME));
        String deName = KmcEncrypter.decrypt(enName);
        loginInfo.userName = deName;

        loginInfo.password = cursor.getString(cursor.getColumnIndex(USER_PASSWORD));
        loginInfo.rememberPassword = cursor.getInt(cursor.getColumnIndex(USER_REMEMBER_PASSWORD));
        loginInfo.domainName = cursor.getString(cursor.getColumnIndex(DOMAIN));
        loginInfo.apnSettings = cursor.getString(cursor.getColumnIndex(APN_SETTINGS));
        loginInfo.companyId = cursor.getString(cursor.getColumnIndex(COMPANYID));
        loginInfo.ignoreCert = cursor.getInt(cursor.getColumnIndex(IGNORECERT));
        return loginInfo;
    }

    /**
     * Stores the arguments as given, without encrypting any of them. KEY_ID is passed as the
     * null-column hack so that a row of all nulls can still be inserted. Returns the new row id
     * narrowed to int, or ERROR_CODE_DB_ERROR when insert throws or reports -1.
     */
    public int insert(String serverName,
            String serverURL,
            String serverUserName,
            String serverUserPassword,
            int serverRememberPassword,
            String domain,
            int ignoreCert,
            String apnSettings,
            String companyId)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(SERVER_NAME, serverName);
        initialValues.put(SERVER_URL, serverURL);
        initialValues.put(USER_NAME, serverUserName);
        initialValues.put(USER_PASSWORD, serverUserPassword);
        initialValues.put(USER_REMEMBER_PASSWORD, serverRememberPassword);
        initialValues.put(DOMAIN, domain);
        initialValues.put(IGNORECERT, ignoreCert);
        initialValues.put(APN_SETTINGS, apnSettings);
        initialValues.put(COMPANYID, companyId);

        long ret = (long) -1;
        try
        {
            ret = database.insert("tbl_serverlist", KEY_ID, initialValues);
        }
        catch (Exception e)
        {
            Log.e("ServerListAdapter", "Exception: " + e.getMessage());
            return ERROR_CODE_DB_ERROR;
        }

        if (ret < 0)
        {
            return ERROR_CODE_DB_ERROR;

        }
        else
        {
            return (int) ret;
        }
    }

    /**
     * Must run before the instance methods that use the shared database. It builds a new helper
     * from the static context and opens it writable, which triggers onCreate or onUpgrade as
     * needed. A failure is only logged, and database keeps its previous value, which is null on
     * first use.
     */
    public void open() throws SQLException
    {
        dbHelper = new DatabaseHelper(context);
        try
        {
            database = dbHelper.getWritableDatabase();
        }
        catch (Exception e)
        {
            Log.e("ServerListAdapter", "Exception: " + e.getMessage());
        }
    }

    /**
     * Overwrites every stored column of the row with that id, using the values as passed. Returns
     * ERROR_CODE_OK when a row matched, and -1 both when no row matched and when the update threw.
     */
    public int updateById(int keyId,
            String serverName,
            String serverURL,
            String serverUserName,
            String serverUserPassword,
            int serverRememberPassword,
            String domain,
            int ignoreCert,
            String apnSettings,
            String companyId)
    {
        ContentValues args = new ContentValues();
        args.put(SERVER_NAME, serverName);
        args.put(SERVER_URL, serverURL);
        args.put(USER_NAME, serverUserName);
        args.put(USER_PASSWORD, serverUserPassword);
        args.put(USER_REMEMBER_PASSWORD, serverRememberPassword);
        args.put(DOMAIN, domain);
        args.put(IGNORECERT, ignoreCert);
        args.put(APN_SETTINGS, apnSettings);
        args.put(COMPANYID, companyId);

        Log.i("ServerListAdapter", "testing apnSettings: " + apnSettings + " recordId:" + keyId);
        int recordsAffected = 0;
        try
        {
            recordsAffected = database.update("tbl_serverlist",
                    args,
                    KEY_ID + "=" + keyId,
                    null);
        }
        catch (Exception e)
        {
            Log.e("ServerListAdapter", "Exception: " + e.getMessage());
            return ERROR_CODE_DB_ERROR;
        }
        return recordsAffected > 0 ? ERROR_CODE_OK : -1;
    }

    /**
     * Changes only the domain column of one row, with the same return values as updateById.
     */
    public int updateDomain(int keyId, String domain)
    {
        ContentValues args = new ContentValues();
        args.put(DOMAIN, domain);

        int recordsAffected = 0;
        try
        {
            recordsAffected = database.update("tbl_serverlist",
                    args,
                    KEY_ID + "=" + keyId,
                    null);
        }
        catch (Exception e)
        {
            Log.e("ServerListAdapter", "Exception: " + e.getMessage());
            return ERROR_CODE_DB_ERROR;
        }
        return recordsAffected > 0 ? ERROR_CODE_OK : -1;
    }
}
