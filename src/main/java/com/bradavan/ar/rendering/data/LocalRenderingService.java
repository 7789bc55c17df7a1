/*
 * Stores marker scenes and media elements in a local SQLite database, adding two tables to the
 * marker storage of LocalRecognitionService. Reads use rawQuery cursors and then write the current
 * time into lastAccessDate on the rows they matched. Writes go through DatabaseUtils.InsertHelper
 * with SQLite locking switched off and turned back on in finally. The marker save and delete
 * overrides run the parent logic first and then keep the MarkerScene table in step.
 * deleteObsoleteLocalData removes scenes whose markerId no longer appears in Markers. Dates are
 * kept as strings through Convert, and booleans as 1 or 0.
 */
package com.bradavan.ar.rendering.data;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.bradavan.ar.recognition.data.LocalRecognitionService;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.ar.rendering.data.models.MarkerScene;
import com.bradavan.ar.rendering.data.models.MediaElement;
import com.bradavan.commons.Convert;
import com.bradavan.commons.StringJoiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class LocalRenderingService extends LocalRecognitionService {

    /**
     * Table names used by every query here. deleteObsoleteMarkerScenes also reads a Markers table
     * kept by the parent storage.
     */
    static final String MARKERSCENE_TABLENAME = "MarkerScene";
    static final String MEDIAELEMENT_TABLENAME = "MediaElements";

    /**
     * Asking for the database here makes the helper open it at construction instead of on the
     * first query. The returned handle is not kept.
     */
    public LocalRenderingService(Context context){
        _databaseHelper = getSQLiteStorageOpenHelper(context);
        _databaseHelper.getReadableDatabase();
    }

    /**
     * Static, so the static deleteObsoleteLocalData can open the same file and version as the
     * constructor.
     */
    protected static SQLiteRenderingStorageOpenHelper getSQLiteStorageOpenHelper(Context context){
        // Both calls must use the same file name and version, here "bradavan.db" and 4.
        SQLiteRenderingStorageOpenHelper.loadPrecompiledDatabase(context, "bradavan.db", 4);
        return new SQLiteRenderingStorageOpenHelper(context, "bradavan.db", 4);
    }

    /**
     * Filters are joined with "and", and null slots are skipped. The ? placeholders appear in slot
     * order, markerId then sceneId, which matches the order args are added, while patternCode is
     * written inline. For markerId "A", pattern 2 and sceneId "" the clause is markerId=? and
     * patternCode=2 with args {"A"}. With both ids empty there is no where clause, so every row is
     * returned and touched.
     */
    public List<MarkerScene> getMarkerScenes(String markerId, int patternCode, String sceneId){
        String[] parms = new String[3];
        List<String> args = new ArrayList<String>();
        if(!"".equals(markerId)) {
            parms[0] = "markerId=?";
            parms[1] = "patternCode="+Integer.toString(patternCode);
            args.add(String.valueOf(markerId));
        }
        if(!"".equals(sceneId)){
            parms[2] = "sceneId=?";
            args.add(String.valueOf(sceneId));
        }
        String[] whereArgs = args.toArray(new String[args.size()]);
        String query = "select * from " + MARKERSCENE_TABLENAME;
        String whereClause = StringJoiner.join(" and ",parms, StringJoiner.StringJoinOption.IgnoreNullValues);

        if(whereClause != null && !whereClause.isEmpty())
            query += " where "+whereClause;

        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, whereArgs);
        List<MarkerScene> records = new ArrayList<MarkerScene>();
        // An empty result skips the column lookups and returns an empty list, but the
        // lastAccessDate update below still runs.
        if (cursor.getCount() > 0) {
            //look up the column indexes once
            int markerIdColumnIndex = cursor.getColumnIndex("markerId");
            int sceneIdColumnIndex = cursor.getColumnIndex("sceneId");
            int sceneJSONColumnIndex = cursor.getColumnIndex("sceneJSON");
            int downloadDateColumnIndex = cursor.getColumnIndex("downloadDate");
            int updateDateColumnIndex = cursor.getColumnIndex("updateDate");
            int patternCodeColumnIndex = cursor.getColumnIndex("patternCode");
            int cacheEnabledColumnIndex = cursor.getColumnIndex("cacheEnabled");
            while (cursor.moveToNext()) {
                // cacheEnabled is stored as an integer, and only 1 reads as true.
                MarkerScene markerScene = new MarkerScene(
                        cursor.getString(markerIdColumnIndex),
                        cursor.getInt(patternCodeColumnIndex),
                        cursor.getString(sceneIdColumnIndex),
                        cursor.getString(sceneJSONColumnIndex),
                        Convert.JSONDateToJavaDate(cursor.getString(updateDateColumnIndex)),
                        Convert.JSONDateToJavaDate(cursor.getString(downloadDateColumnIndex)),
                        cursor.getInt(cacheEnabledColumnIndex) == 1
                );
                records.add(markerScene);

            }
        }
        cursor.close();
        // Reuses the select's where clause and args, so the rows just matched get the current
        // lastAccessDate. The placeholder order and whereArgs must stay aligned for both
        // statements if the filters change.
        String update = "update " + MARKERSCENE_TABLENAME + " SET lastAccessDate='" + Convert.DateToJSONString(new Date()) + "'";
        if(whereClause != null && !whereClause.isEmpty())
            update += " where " + whereClause;
        db.execSQL(update, whereArgs);
        return records;
    }


    /**
     * Replaces the stored scenes of markerId. For each incoming pattern code the old rows are
     * deleted, then every incoming scene is inserted. A null list logs an error and writes
     * nothing.
     */
    public void saveMarkerScenes(List<MarkerScene> markerScenes, String markerId) {
        Log.w("saveMarkerScenes", "saving marker "+markerId);
        if(markerScenes == null)
            Log.e("saveMarkerScenes","markerScenes IS NULL");
        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        if (db == null)
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        //delete the stored scenes before inserting the new ones
        if(markerScenes != null) {
            for(MarkerScene m : markerScenes) {
                // Deletion keys on the markerId argument, while the inserts below take each
                // scene's own getMarkerId.
                db.delete(MARKERSCENE_TABLENAME, "markerId=? AND patternCode="+ m.getPatternCode(), new String[]{String.valueOf(markerId)});
            }
        }

        if(markerScenes != null) {
            DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, MARKERSCENE_TABLENAME);
            //ask db the column index by name
            int markerIdColumnIndex = ih.getColumnIndex("markerId");
            int sceneIdColumnIndex = ih.getColumnIndex("sceneId");
            int sceneJSONColumnIndex = ih.getColumnIndex("sceneJSON");
            int updateDateColumnIndex = ih.getColumnIndex("updateDate");
            int downloadDateColumnIndex = ih.getColumnIndex("downloadDate");
            int lastAccessDateColumnIndex = ih.getColumnIndex("lastAccessDate");
            int patternCodeColumnIndex = ih.getColumnIndex("patternCode");
            int cacheEnabledColumnIndex = ih.getColumnIndex("cacheEnabled");

            try {
                // Locking is off only around the insert loop, and finally restores it and closes
                // the helper even after a throw. An exception is printed and swallowed, so scenes
                // inserted before it stay stored and the rest are skipped.
                db.setLockingEnabled(false);
                for (MarkerScene markerScene : markerScenes) {
                    ih.prepareForInsert();
                    ih.bind(markerIdColumnIndex, markerScene.getMarkerId());
                    ih.bind(patternCodeColumnIndex, markerScene.getPatternCode());
                    ih.bind(sceneIdColumnIndex, markerScene.getSceneId());
                    ih.bind(sceneJSONColumnIndex, markerScene.getSceneJSON());
                    ih.bind(downloadDateColumnIndex,Convert.DateToJSONString(markerScene.getDownloadDate()));
                    ih.bind(updateDateColumnIndex,Convert.DateToJSONString(markerScene.getUpdateDate()));
                    ih.bind(lastAccessDateColumnIndex,Convert.DateToJSONString(new Date()));
                    ih.bind(cacheEnabledColumnIndex, (markerScene.isCacheEnabled()) ? 1 : 0);
                    ih.execute();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (ih != null) ih.close();
                db.setLockingEnabled(true);
            }
        }
    }


    /**
     * Returns null when no row has the id, and if several rows match, the last one read wins.
     * lastAccessDate is updated only after a hit, once the cursor is closed.
     */
    public MediaElement getMediaElement(String mediaElementId){
        MediaElement media = null;
        String query = "select * from " + MEDIAELEMENT_TABLENAME + " where id=?";
        boolean updateLastAccessDate = false;
        Cursor cursor = _databaseHelper.getReadableDatabase().rawQuery(query, new String[]{String.valueOf(mediaElementId)});
        if (cursor.getCount() > 0) {
            updateLastAccessDate = true;
            //look up the column indexes once
            int mediaIdColumnIndex = cursor.getColumnIndex("id");
            int fileHashColumnIndex = cursor.getColumnIndex("fileHash");
            int fileUrlColumnIndex = cursor.getColumnIndex("fileUrl");
            int updateDateColumnIndex = cursor.getColumnIndex("updateDate");
            int downloadDateColumnIndex = cursor.getColumnIndex("downloadDate");


            while (cursor.moveToNext()) {
                media = new MediaElement(
                        cursor.getString(mediaIdColumnIndex),
                        cursor.getString(fileUrlColumnIndex),
                        cursor.getString(fileHashColumnIndex),
                        Convert.JSONDateToJavaDate(cursor.getString(updateDateColumnIndex)),
                        Convert.JSONDateToJavaDate(cursor.getString(downloadDateColumnIndex)));

            }
        }
        cursor.close();

        if(updateLastAccessDate)
            updateMediaElementLastAccessDate(mediaElementId);
        return media;
    }



    /**
     * replace selects prepareForReplace instead of prepareForInsert for the single row written,
     * and lastAccessDate is set to now either way. Errors are printed, not thrown, so the caller
     * gets no signal of a failed save.
     */
    public void saveMediaElement(MediaElement mediaElement, boolean replace) {
        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        if (db == null)
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");

        DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, MEDIAELEMENT_TABLENAME);
        //ask db the column index by name
        int mediaIdColumnIndex = ih.getColumnIndex("id");
        int fileHashColumnIndex = ih.getColumnIndex("fileHash");
        int fileUrlColumnIndex = ih.getColumnIndex("fileUrl");
        int updateDateColumnIndex = ih.getColumnIndex("updateDate");
        int downloadDateColumnIndex = ih.getColumnIndex("downloadDate");
        int lastAccessDateColumnIndex = ih.getColumnIndex("lastAccessDate");

        try {
            db.setLockingEnabled(false);
            if(!replace)
                ih.prepareForInsert();
            else
                ih.prepareForReplace();
            ih.bind(mediaIdColumnIndex,mediaElement.getMediaId());
            ih.bind(fileHashColumnIndex,mediaElement.getFileHash());
            ih.bind(fileUrlColumnIndex,mediaElement.getFileUrl());
            ih.bind(updateDateColumnIndex,Convert.DateToJSONString(mediaElement.getUpdateDate()));
            ih.bind(downloadDateColumnIndex,Convert.DateToJSONString(mediaElement.getDownloadDate()));
            ih.bind(lastAccessDateColumnIndex,Convert.DateToJSONString(new Date()));
            ih.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (ih != null) ih.close();
            db.setLockingEnabled(true);
        }
    }

    public void deleteMediaElement(String mediaElementId) {
        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        if (db == null)
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        db.delete(MEDIAELEMENT_TABLENAME, "id=?", new String[]{String.valueOf(mediaElementId)});
    }

    /**
     * Called only from getMediaElement after a successful lookup, with the id bound as a
     * parameter.
     */
    private void updateMediaElementLastAccessDate(String mediaElementId) {
        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        if (db == null)
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");

        db.execSQL("update " + MEDIAELEMENT_TABLENAME + " SET lastAccessDate='" + Convert.DateToJSONString(new Date()) + "' WHERE id=?", new String[] {String.valueOf(mediaElementId)});
    }

    /**
     * Removes scene rows whose markerId has no match in the Markers table.
     */
    private static void deleteObsoleteMarkerScenes(SQLiteDatabase db) {
        db.execSQL("DELETE from " + MARKERSCENE_TABLENAME + " where markerId NOT IN (SELECT markerId FROM Markers)", new String[]{});
    }

    /**
     * Runs the parent save first. Scenes are then stored only for a rendering Marker with a
     * non-empty scene list, so a plain Marker, or one without scenes, leaves existing scene rows
     * as they are.
     */
    @Override
    public void saveMarker(Marker marker, boolean replace){
        super.saveMarker(marker, replace);
        if(marker instanceof com.bradavan.ar.rendering.data.models.Marker){
            if(((com.bradavan.ar.rendering.data.models.Marker)marker).getMarkerScenes() != null && ((com.bradavan.ar.rendering.data.models.Marker)marker).getMarkerScenes().size() > 0) {
                saveMarkerScenes(((com.bradavan.ar.rendering.data.models.Marker)marker).getMarkerScenes(), marker.getMarkerId());
            }
        }
    }

    /**
     * After the parent deletes the markers, their scene rows are removed with one IN clause of
     * bound parameters.
     */
    @Override
    public void deleteMarkers(Context context, String[] markersId, boolean isRecognitionManagerRunning){
        super.deleteMarkers(context, markersId, isRecognitionManagerRunning);
        String[] placeholders = new String[markersId.length];
        Arrays.fill(placeholders, "?");
        // For three ids, Arrays.toString gives "[?, ?, ?]", and stripping the brackets leaves "?,
        // ?, ?", one placeholder per whereArgs entry.
        String markersIdClause = Arrays.toString(placeholders);
        markersIdClause = markersIdClause.substring(1, markersIdClause.length()-1);
        String[] whereArgs = new String[markersId.length];
        for (int i = 0; i < markersId.length; i++)
            whereArgs[i] = String.valueOf(markersId[i]);
        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        if (db == null)
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        db.delete(MARKERSCENE_TABLENAME, "markerId IN (" + markersIdClause + ")", whereArgs);
    }

    /**
     * Static cleanup that needs no instance. It runs the parent cleanup first, then deletes scene
     * rows whose markerId is missing from Markers, using its own helper, and closes the database
     * when done.
     */
    public static void deleteObsoleteLocalData(Context context, boolean deleteFilesNotInSqlite, boolean isRecognitionManagerRunning){
        LocalRecognitionService.deleteObsoleteLocalData(context, deleteFilesNotInSqlite, isRecognitionManagerRunning);
        SQLiteDatabase db = getSQLiteStorageOpenHelper(context).getWritableDatabase();
        if (db == null)
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");

        deleteObsoleteMarkerScenes(db);
        db.close();
    }

}
