/*
 * Stores and reads augmented-reality markers and the marker databases that group them, using two
 * SQLite tables opened through one SQLite helper. Reads map each row into a Marker or
 * MarkerDatabase, turning text columns into dates with Convert and 0/1 integers into booleans, and
 * they stamp the row's lastAccessDate once a match is found. Saving a marker also replaces its
 * database row, so the two tables are written together. Deletions remove rows and then drop each
 * marker's data, through ARNativeWrapper while recognition is running or as a markers/<id>.dat
 * file under the app data path otherwise. Expiry cleanup and least-recently-accessed eviction read
 * the same publishedTo and lastAccessDate columns that the save methods write.
 */
package com.bradavan.ar.recognition.data;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.bradavan.ar.recognition.ARNativeWrapper;
import com.bradavan.ar.recognition.RecognitionManager;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.ar.recognition.data.models.MarkerDatabase;
import com.bradavan.ar.recognition.data.models.MarkerSyncRequestData;
import com.bradavan.commons.Convert;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class LocalRecognitionService {

    /**
     * Table of single markers, keyed by markerId; its markerDatabaseId column points at the id
     * column of the databases table.
     */
    protected static final String MARKER_TABLENAME = "Markers";
    private static final String MARKERDATABASE_TABLENAME = "MarkersDatabases";
    /**
     * Shared by every instance method; it stays null when the protected no-argument constructor is
     * used, so a subclass taking that path must assign it before any query runs.
     */
    protected SQLiteRecognitionStorageOpenHelper _databaseHelper;

    protected LocalRecognitionService() {
    }

    public LocalRecognitionService(Context context) {
        _databaseHelper = getSQLiteStorageOpenHelper(context);
    }

    /**
     * Calls loadPrecompiledDatabase with the same file name and version that the returned helper
     * is built with, so the two pairs must be changed together.
     */
    protected static SQLiteRecognitionStorageOpenHelper getSQLiteStorageOpenHelper(Context context) {
        SQLiteRecognitionStorageOpenHelper.loadPrecompiledDatabase(context, "bradavan.db", 4);
        return new SQLiteRecognitionStorageOpenHelper(context, "bradavan.db", 4);
    }

    /**
     * Returns null when no row matches; if several rows did match, the loop keeps the last one
     * read. Each marker also gets its MarkerDatabase through a nested lookup, which refreshes that
     * database's access date as well.
     */
    public Marker getMarker(String markerId) {

        Marker marker = null;
        String query;
        boolean updateLastAccessDate=false;
        query = "select * from " + MARKER_TABLENAME + " where markerId=?";


        SQLiteDatabase database = _databaseHelper.getReadableDatabase();

        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(markerId)});

        // Only a found marker has its lastAccessDate stamped, and the write happens after the
        // cursor is closed.
        if (cursor.getCount() > 0) {
            updateLastAccessDate=true;
            //markerId, markerDatabaseId, customData, publishedFrom, publishedTo, cacheEnabled, updateDate, downloadDate, lastAccessDate, arLogoEnabled
            int markerIdIndex = cursor.getColumnIndex("markerId");
            int markerdatabaseIdIndex = cursor.getColumnIndex("markerDatabaseId");
            int customDataIndex = cursor.getColumnIndex("customData");
            // publishedFrom and publishedTo may be NULL in the table and then stay null on the
            // Marker, whereas updateDate and downloadDate are always passed to the converter.
            int publishedFromDataIndex = cursor.getColumnIndex("publishedFrom");
            int publishedToDataIndex = cursor.getColumnIndex("publishedTo");
            int cacheEnabledDataIndex = cursor.getColumnIndex("cacheEnabled");
            int updateDateDataIndex = cursor.getColumnIndex("updateDate");
            int downloadDateDataIndex = cursor.getColumnIndex("downloadDate");
            int arLogoEnabledIndex = cursor.getColumnIndex("arLogoEnabled");

            while (cursor.moveToNext()) {
                marker = new Marker(
                        cursor.getString(markerIdIndex),                                                                             /*markerId*/
                        cursor.getInt(arLogoEnabledIndex) > 0 ? true : false,                                               /*arLogoEnabled*/
                        "",                                                                         /*previewUrl*/
                        cursor.getString(customDataIndex),                                                                                         /*customData*/
                        cursor.getString(publishedFromDataIndex) != null ? Convert.JSONDateToJavaDate(cursor.getString(publishedFromDataIndex)) : null,                      /*publishedFromDate*/
                        cursor.getString(publishedToDataIndex) != null ? Convert.JSONDateToJavaDate(cursor.getString(publishedToDataIndex)) : null,        /*publishedToDate*/
                        cursor.getInt(cacheEnabledDataIndex)>0?true:false,                                                                                          /*isCacheEnabled*/
                        Convert.JSONDateToJavaDate(cursor.getString(updateDateDataIndex)),                  /*updateDate*/
                        Convert.JSONDateToJavaDate(cursor.getString(downloadDateDataIndex)),                /*downloadDate*/
                        null
                );
                // Passing a null code makes getMarkerDatabase look the database up by its id
                // column.
                marker.setDatabase(getMarkerDatabase(cursor.getString(markerdatabaseIdIndex),null));

            }
        }

        cursor.close();

        if(updateLastAccessDate)
            updateMarkerLastAccessDate(markerId);

        return marker;
    }

    /**
     * Inserts the marker row, or with replace=true overwrites the row holding the same key, then
     * always replaces the row of the marker's database. lastAccessDate is set to the current time
     * on every save. Any exception while binding or executing is printed and not rethrown, so the
     * caller gets no signal.
     */
    public void saveMarker(Marker marker, boolean replace) {
        if (marker != null) {
            final SQLiteDatabase db = _databaseHelper.getWritableDatabase();
            if (db == null)
                throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
            DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, MARKER_TABLENAME);
            final int markerId = ih.getColumnIndex("markerId");
            final int databaseId = ih.getColumnIndex("markerDatabaseId");
            final int customData = ih.getColumnIndex("customData");
            final int publishedFrom = ih.getColumnIndex("publishedFrom");
            final int publishedTo = ih.getColumnIndex("publishedTo");
            final int cacheEnabled = ih.getColumnIndex("cacheEnabled");
            final int updateDate = ih.getColumnIndex("updateDate");
            final int downloadDate = ih.getColumnIndex("downloadDate");
            final int lastAccessDate = ih.getColumnIndex("lastAccessDate");
            final int arLogoEnabled = ih.getColumnIndex("arLogoEnabled");


            try {
                db.setLockingEnabled(false);
                if (!replace)
                    ih.prepareForInsert();
                else
                    ih.prepareForReplace();

                ih.bind(markerId, marker.getMarkerId());
                // The marker's database must be non-null here; a null value throws, which is
                // caught below, and then neither row is written.
                ih.bind(databaseId, marker.getDatabase().getId());
                ih.bind(customData, marker.getCustomData());
                // Publication dates that are null are left unbound, and the helper's prepare step
                // clears earlier bindings, so those columns are stored as NULL.
                if(marker.getPublishedFrom()!=null)
                    ih.bind(publishedFrom, Convert.DateToJSONString(marker.getPublishedFrom()));
                if(marker.getPublishedTo()!=null)
                    ih.bind(publishedTo, Convert.DateToJSONString(marker.getPublishedTo()));
                ih.bind(cacheEnabled, marker.isCacheEnabled());
                ih.bind(downloadDate, Convert.DateToJSONString(marker.getDownloadDate()));
                ih.bind(updateDate, Convert.DateToJSONString(marker.getUpdateDate()));
                ih.bind(lastAccessDate, Convert.DateToJSONString(new Date()));
                ih.bind(arLogoEnabled, marker.isArLogoEnabled());

                ih.execute();
                // Runs only after the marker row was executed, and always as a replace, so an
                // existing database row is refreshed rather than duplicated.
                saveMarkerDatabase(marker.getDatabase(),true);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (ih != null) ih.close();
                // Locking is switched back on in finally so that a failed insert does not leave
                // the connection unlocked.
                db.setLockingEnabled(true);
            }
        }
    }

    /**
     * A single id is removed assuming recognition is running, so its data goes through the native
     * wrapper instead of direct file deletion.
     */
    public void deleteMarker(Context context, String id) {
        deleteMarkers(context, new String[]{id}, true);
    }

    public void deleteMarkers(Context context, String[] markersId, boolean isRecognitionManagerRunning) {
        // The early return also keeps the substring below from getting a negative end index when
        // there are no ids.
        if((markersId == null) || (markersId.length == 0))
            return;
        // Builds one placeholder per id and drops the trailing comma, e.g. three ids give "?,?,?"
        // and args {id0,id1,id2}.
        String markersIdClause = "";
        String[] markersIdArgs = new String[markersId.length];
        for (int i = 0; i < markersId.length; i++)
        {
            markersIdClause += "?,";
            markersIdArgs[i] = String.valueOf(markersId[i]);
        }
        markersIdClause = markersIdClause.substring(0, markersIdClause.length() - 1);


        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        if (db == null)
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        db.delete(MARKER_TABLENAME, "markerId IN (" + markersIdClause + ")", markersIdArgs);

        // Rows are deleted first; afterwards each id's data is dropped through the engine, which
        // is asked to delete files too, or by removing markers/<id>.dat when it exists.
        if (isRecognitionManagerRunning) {
            // delete markers from recognition engine passing deleteFiles=true
            for (String id: markersId)
                ARNativeWrapper.DeleteLocalMarker(id, true);
        }
        else {
            // delete marker files from filesystem
            String datafilesFolder = RecognitionManager.getAppDataPath(context) + "markers/";
            for (String id: markersId) {
                File fileRes = new File(datafilesFolder + id + ".dat");
                if (fileRes.exists())
                    fileRes.delete();
            }
        }

    }

    /**
     * Looks up one marker database, by id unless id is exactly the empty string, in which case it
     * matches the code column; returns null when nothing matches and the last matching row
     * otherwise.
     */
    public MarkerDatabase getMarkerDatabase(String id, String code) {

        MarkerDatabase markerDatabase = null;
        String query;
        String[] queryArgs = null;
        boolean updateLastAccessDate=false;

        // Single quotes in code are doubled so the value can sit inside the quoted literal.
        query = "select * from " + MARKERDATABASE_TABLENAME + " where code='" + (code != null ? code.replace("'", "''") : code) + "'";
        // A non-empty id overrides the code query built above and switches to a bound argument.
        if(!"".equals(id)) {
            query = "select * from " + MARKERDATABASE_TABLENAME + " where id=?";
            queryArgs = new String[]{String.valueOf(id)};
        }

        SQLiteDatabase database = _databaseHelper.getReadableDatabase();

        Cursor cursor = database.rawQuery(query, queryArgs);

        if (cursor.getCount() > 0) {
            updateLastAccessDate=true;

            int idIndex = cursor.getColumnIndex("id");
            int codeIndex = cursor.getColumnIndex("code");
            int customDataIndex = cursor.getColumnIndex("customData");
            int cloudDataIndex = cursor.getColumnIndex("cloud");
            int updateDateIndex = cursor.getColumnIndex("updateDate");
            int downloadDateIndex = cursor.getColumnIndex("downloadDate");

            while (cursor.moveToNext()) {
                markerDatabase = new MarkerDatabase(
                        cursor.getString(idIndex),            /*id*/
                        cursor.getString(codeIndex),       /*code*/
                        cursor.getString(customDataIndex), /*customData*/
                        cursor.getInt(cloudDataIndex)>0?true:false,                    /*cloud*/
                        Convert.JSONDateToJavaDate(cursor.getString(updateDateIndex)),              /*updateDate*/
                        Convert.JSONDateToJavaDate(cursor.getString(downloadDateIndex))             /*downloadDate*/
                );
            }
        }

        cursor.close();

        // The access date is refreshed by the found row's id, also when it was found by code.
        if(updateLastAccessDate)
            updateMarkerDatabaseLastAccessDate(markerDatabase.getId());

        return markerDatabase;
    }

    /**
     * Mirrors saveMarker for the databases table: insert or replace, lastAccessDate set to now,
     * exceptions printed and swallowed, locking restored in finally.
     */
    public void saveMarkerDatabase(MarkerDatabase markerDatabase, boolean replace) {
        if (markerDatabase != null) {
            final SQLiteDatabase db = _databaseHelper.getWritableDatabase();
            if (db == null)
                throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
            DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, MARKERDATABASE_TABLENAME);
            final int id = ih.getColumnIndex("id");
            final int code = ih.getColumnIndex("code");
            final int customData = ih.getColumnIndex("customData");
            final int cloud = ih.getColumnIndex("cloud");
            final int updateDate = ih.getColumnIndex("updateDate");
            final int downloadDate = ih.getColumnIndex("downloadDate");
            final int lastAccessDate = ih.getColumnIndex("lastAccessDate");

            try {
                db.setLockingEnabled(false);
                if (!replace)
                    ih.prepareForInsert();
                else
                    ih.prepareForReplace();


                ih.bind(id, markerDatabase.getId());
                ih.bind(code, markerDatabase.getCode());
                ih.bind(customData, markerDatabase.getCustomData());
                ih.bind(cloud, markerDatabase.getCloud());
                ih.bind(downloadDate, Convert.DateToJSONString(markerDatabase.getDownloadDate()));
                ih.bind(updateDate, Convert.DateToJSONString(markerDatabase.getUpdateDate()));
                ih.bind(lastAccessDate, Convert.DateToJSONString(new Date()));

                ih.execute();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (ih != null) ih.close();
                db.setLockingEnabled(true);
            }
        }
    }

    /**
     * Removes only the database row; markers pointing at that id are left untouched.
     */
    public void deleteMarkerDatabase(String id) {
        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        if (db == null)
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        db.delete(MARKERDATABASE_TABLENAME, "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Sets lastAccessDate to the current time, formatted by the same converter used when saving,
     * so values stay comparable for the eviction query's ordering.
     */
    private void updateMarkerDatabaseLastAccessDate(String id){
        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        if (db == null)
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        db.execSQL("update " + MARKERDATABASE_TABLENAME + " SET lastAccessDate=? " +
                "WHERE id=?", new Object[]{Convert.DateToJSONString(new Date()), String.valueOf(id)});
    }

    private void updateMarkerLastAccessDate(String markerId){
        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        if (db == null)
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        db.execSQL("update " + MARKER_TABLENAME + " SET lastAccessDate=? " +
                "WHERE markerId=?", new Object[]{Convert.DateToJSONString(new Date()), String.valueOf(markerId)});
    }

    /**
     * Static entry point that builds its own helper, and so repeats the precompiled load step,
     * opens a writable connection, runs the cleanup and closes that connection.
     */
    public static void deleteObsoleteLocalData(Context context, boolean deleteFilesNotInSqlite, boolean isRecognitionManagerRunning) {
        SQLiteDatabase database = getSQLiteStorageOpenHelper(context).getWritableDatabase();

        if (database == null)
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");

        deleteObsoleteMarkers(context, database, deleteFilesNotInSqlite, isRecognitionManagerRunning);
        database.close();
    }

    /**
     * Expires markers whose publishedTo is before today's midnight, optionally removes stray files
     * from the markers folder, and finally deletes the expired rows.
     */
    private static void deleteObsoleteMarkers(Context context, SQLiteDatabase database, boolean deleteFilesNotInSqlite, boolean isRecognitionManagerRunning) {
        List<String> dbMarkers = new ArrayList<>();

        Cursor cursor = database.rawQuery("SELECT markerId, publishedFrom, publishedTo from " + MARKER_TABLENAME, null);

        String datafilesFolder = RecognitionManager.getAppDataPath(context) + "markers";
        File datafilesPath = new File(datafilesFolder);

        // cal holds today at 00:00:00.000 local time and is the cut-off for every comparison
        // below.
        Calendar cal = Calendar.getInstance();         // get calendar instance
        cal.set(Calendar.HOUR_OF_DAY, 0);              // set hour to midnight
        cal.set(Calendar.MINUTE, 0);                   // set minute in hour
        cal.set(Calendar.SECOND, 0);                   // set second in minute
        cal.set(Calendar.MILLISECOND, 0);              // set millisecond in second

        if (cursor.getCount() > 0) {
            int markerIdIndex = cursor.getColumnIndex("markerId");
            int publishedToIndex = cursor.getColumnIndex("publishedTo");

            Date publishedTo = null;
            while (cursor.moveToNext()) {
                String strMarkerId = cursor.getString(markerIdIndex);
                String strMarkerFilename = strMarkerId + ".dat";
                String strPublishedTo = cursor.getString(publishedToIndex);
                // A null or empty publishedTo is set to the cut-off itself, so the strict
                // less-than test never expires it.
                if(strPublishedTo != null && !strPublishedTo.isEmpty())
                    publishedTo = Convert.JSONDateToJavaDate(strPublishedTo);
                else
                    publishedTo = cal.getTime();

                // Every row's file name is recorded, expired or not, so the stray-file pass below
                // never removes a file that still has a row.
                dbMarkers.add(strMarkerFilename);

                // e.g. publishedTo yesterday 23:00 is before today 00:00 and is expired;
                // publishedTo today 08:00 is kept.
                if (publishedTo.compareTo(cal.getTime()) < 0) {
                    // Delete obsolete marker
                    if (isRecognitionManagerRunning) {
                        ARNativeWrapper.DeleteLocalMarker(strMarkerId, true);
                    }
                    else {
                        File fileToDelete = new File(datafilesFolder + "/" + strMarkerFilename);
                        if (fileToDelete.exists())
                            fileToDelete.delete();
                    }
                }
            }
        }

        cursor.close();

        // Any file in the markers folder whose name is not <markerId>.dat for some row is deleted;
        // listFiles returns null when the folder is missing, hence the check.
        if (deleteFilesNotInSqlite) {
            // Loop over datafiles and delete files that are not in dbMarkers
            File[] datafilesFilenames = datafilesPath.listFiles();
            if(datafilesFilenames != null) {
                for (int i=0; i<datafilesFilenames.length; i++) {
                    if(!dbMarkers.contains(datafilesFilenames[i].getName()))
                        datafilesFilenames[i].delete();
                }
            }
        }

        // Row deletion runs last and compares the stored text with the cut-off formatted by the
        // same converter used on save; rows with NULL publishedTo are excluded explicitly.
        database.execSQL("delete from " + MARKER_TABLENAME + " where publishedTo < '" +
                Convert.DateToJSONString(cal.getTime()) + "' and publishedTo is not null", new String[0]);
    }

    /**
     * Returns, keyed by markerId, the update and last-access dates of markers whose database has
     * cloud=1; markers of other databases are left out, and an empty map comes back when none
     * match.
     */
    public HashMap<String, MarkerSyncRequestData> getMarkersSyncRequestData() {
        HashMap<String, MarkerSyncRequestData> dbMarkers = new HashMap<String, MarkerSyncRequestData>();

        SQLiteDatabase database = _databaseHelper.getReadableDatabase();

        Cursor cursor = database.rawQuery("SELECT markerId, updateDate, lastAccessDate from " + MARKER_TABLENAME +
                " WHERE markerDatabaseId IN (SELECT id FROM " + MARKERDATABASE_TABLENAME + " WHERE cloud=1)", new String[0]);


        if (cursor.getCount() > 0) {
            int markerIdIndex = cursor.getColumnIndex("markerId");
            int updateDateIndex = cursor.getColumnIndex("updateDate");
            int lastAccessDateIndex = cursor.getColumnIndex("lastAccessDate");

            Date updateDate;
            Date lastAccessDate;
            while (cursor.moveToNext()) {
                String strMarkerId = cursor.getString(markerIdIndex);
                updateDate = (Convert.JSONDateToJavaDate(cursor.getString(updateDateIndex)));
                lastAccessDate = (Convert.JSONDateToJavaDate(cursor.getString(lastAccessDateIndex)));
                dbMarkers.put(strMarkerId, new MarkerSyncRequestData(updateDate, lastAccessDate));
            }
        }

        cursor.close();

        return dbMarkers;
    }

    public int getLocalMarkersCount() {
        SQLiteDatabase database = _databaseHelper.getReadableDatabase();

        // The distinct query counts each markerId once and covers markers of all databases, cloud
        // or not.
        Cursor cursor = database.query(true, MARKER_TABLENAME, new String[]{"markerId"}, null, null, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Evicts up to markerToDeleteCount cloud markers with the oldest lastAccessDate, never the one
     * whose id is markerToSaveId, removing the row and then its data. A count of 0 deletes
     * nothing; in SQLite a negative LIMIT sets no upper bound.
     */
    public void deleteOldestMarkers(int markerToDeleteCount, String markerToSaveId, boolean isRecognitionRunning, Context context) {
        SQLiteDatabase database = _databaseHelper.getWritableDatabase();

        // Only markers of cloud databases are candidates, least recently accessed first
        Cursor cursor = database.rawQuery("SELECT markerId FROM " + MARKER_TABLENAME +
                " WHERE markerId<>? AND markerDatabaseId IN (SELECT id FROM " + MARKERDATABASE_TABLENAME + " WHERE cloud=1)" +
                " ORDER BY lastAccessDate ASC LIMIT " + markerToDeleteCount, new String[]{String.valueOf(markerToSaveId)});

        String markerId;
        while(cursor.moveToNext()) {
            markerId = cursor.getString(0);
            // Each row is deleted on its own as the cursor reaches it; files go through the engine
            // while recognition runs, otherwise markers/<id>.dat is deleted directly.
            database.execSQL("DELETE FROM " + MARKER_TABLENAME + " WHERE markerId=?", new Object[]{String.valueOf(markerId)});
            if(isRecognitionRunning)
                ARNativeWrapper.DeleteLocalMarker(markerId, true);
            else
                new File(RecognitionManager.getAppDataPath(context) + "markers/" + markerId + ".dat").delete();
        }
        cursor.close();
    }
}
