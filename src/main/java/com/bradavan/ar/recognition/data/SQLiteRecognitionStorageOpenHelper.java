package com.bradavan.ar.recognition.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.bradavan.commons.Convert;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * SQLiteRecognitionStorageOpenHelper is an internal class to be used to help Bradavan AR
 * recognition library manage a local SQLite database in the device's filesystem.
 */
public class SQLiteRecognitionStorageOpenHelper extends SQLiteOpenHelper {

    private static Context _context;
    private static boolean _dbChecked = false;
    private static String _databasePath;
    private static String _databaseName;

    /**
     * Copies the precompiled database file from the assets, if no local database exists yet.
     *
     * @param context the Android context
     * @param databaseName the database file name
     * @param databaseVersion the database version (not used)
     */
    public static void loadPrecompiledDatabase(Context context, String databaseName, int databaseVersion){
        // Only the first call per process takes effect. Later calls with another context or name
        // are ignored.
        if(!_dbChecked) {
            _dbChecked = true;
            _context = context;
            _databaseName = databaseName;
            try {
                createDataBaseFromAssets();
            }catch (Exception ee){
                Log.e("SQLiteStorageOpenHelper","loadPrecompiledDatabase error:"+ee.getMessage());
            }
        }
    }

    public SQLiteRecognitionStorageOpenHelper(Context context,  String databaseName, int databaseVersion) {
        super(context, databaseName, null, databaseVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        //Common markers tables
        db.execSQL("CREATE TABLE IF NOT EXISTS Markers (markerId PRIMARY KEY, markerDatabaseId, customData, publishedFrom, publishedTo, cacheEnabled, updateDate, downloadDate, lastAccessDate, arLogoEnabled)");
        db.execSQL("CREATE TABLE IF NOT EXISTS MarkersDatabases (id PRIMARY KEY, code, customData, cloud, updateDate, downloadDate, lastAccessDate)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {// Method is called during an upgrade of the database
        // A version-1 database gets the three columns and a backfill with today as both published
        // bounds and cache disabled. It then falls through to the version-3 step.
        if(oldVersion == 1){
            db.execSQL("ALTER TABLE Markers ADD COLUMN publishedFrom");
            db.execSQL("ALTER TABLE Markers ADD COLUMN publishedTo");
            db.execSQL("ALTER TABLE Markers ADD COLUMN cacheEnabled INTEGER");
            Date today = new Date();
            db.execSQL("UPDATE Markers SET publishedFrom='"+Convert.DateToJSONString(today)+"', publishedTo='"+Convert.DateToJSONString(today) +"', cacheEnabled=0");
        }
        // Version 1 and 2 databases both reach this step. onCreate already includes the column for
        // fresh installs.
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE Markers ADD COLUMN arLogoEnabled INTEGER");
        }
    }

    public static boolean createDataBaseFromAssets() throws IOException {
        boolean mDataBaseExist = checkDataBase();

        // The asset copy happens only when no database file exists yet, so an existing local
        // database is never replaced here.
        if(!mDataBaseExist) {
            try {
                return copyDataBaseFromAssets();
            } catch (IOException mIOException) {
                Log.e("SQLiteStorageOpenHelper","createDataBaseFromAssets error:"+mIOException.getMessage());
            }
        }
        return false;
    }

    private static boolean checkDataBase() {
        boolean mDataBase = false;
        try {
            File f = new File(getDatabasePath(_databaseName));
            if(f.exists()){
                mDataBase=true;
            }
        } catch (SQLiteException mSQLiteException) {
            Log.e("SQLiteStorageOpenHelper","checkDataBase error:"+mSQLiteException.getMessage());
        }
        return mDataBase;
    }

    private static boolean copyDataBaseFromAssets() throws IOException {
        boolean result = false;
        InputStream mInputStream = null;
        OutputStream mOutputStream = null;
        try {
            // Needs loadPrecompiledDatabase to have set the static context and name first. Any
            // failure yields false with no log, and a partly written file is removed.
            mInputStream = _context.getAssets().open("databases/"+_databaseName);
            mOutputStream = new FileOutputStream(getDatabasePath(_databaseName));
            byte[] buffer = new byte[1024];
            int length;
            while ((length = mInputStream.read(buffer)) > 0) {
                mOutputStream.write(buffer, 0, length);
            }
            mOutputStream.flush();
            result = true;
        } catch (Exception e) {
        } finally {
            if (mOutputStream != null) mOutputStream.close();
            if (mInputStream != null) mInputStream.close();
        }
        if (!result && mOutputStream != null)
            new File(getDatabasePath(_databaseName)).delete();

        return result;
    }
    /**
     * Gets the sqlite database path and file name
     * @param name the sqlite name
     * @return sqlite file path
     */
    public static String getDatabasePath(String name)
    {
        // The first resolved path is cached and returned for every later call, whatever name is
        // passed.
        if (_databasePath!=null) return _databasePath;
        // The same file the helper opens for this name.
        String dbfile = _context.getDatabasePath(name).getPath();
        File result = new File(dbfile);
        if (!result.getParentFile().exists()) {
            result.getParentFile().mkdirs();
        }
        _databasePath = dbfile;
        return _databasePath;
    }

    /**
     * Unlike the copy in createDataBaseFromAssets, this overwrites an existing database file.
     */
    public static boolean forceCopyDataBaseFromAssets() throws IOException {
        boolean result = false;
        InputStream mInputStream = null;
        OutputStream mOutputStream = null;
        try {
            mInputStream = _context.getAssets().open("databases/"+_databaseName);

            mOutputStream = new FileOutputStream(getDatabasePath(_databaseName));
            byte[] buffer = new byte[1024];
            int length;
            while ((length = mInputStream.read(buffer)) > 0) {
                mOutputStream.write(buffer, 0, length);
            }
            mOutputStream.flush();
            result = true;
        } catch (Exception e)
        {
            Log.e("SQLiteStorageOpenHelper","forceCopyDataBaseFromAssets error:"+e.getMessage());
        } finally {
            if (mOutputStream != null) mOutputStream.close();
            if (mInputStream != null) mInputStream.close();
        }
        // A copy that failed after the file was truncated leaves no partial database behind.
        if (!result && mOutputStream != null)
            new File(getDatabasePath(_databaseName)).delete();
        return result;
    }

    @Override
    protected void finalize() throws Throwable {
        // Closes any database this helper still holds open when it is collected.
        this.close();
        super.finalize();
    }
}
