package com.bradavan.ar.rendering.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.bradavan.ar.recognition.data.SQLiteRecognitionStorageOpenHelper;

/**
 * SQLiteRenderingStorageOpenHelper is an internal class to be used to help Bradavan AR rendering
 * library manage the local SQLite database: the recognition tables plus the marker scenes and
 * media elements.
 */
public class SQLiteRenderingStorageOpenHelper extends SQLiteRecognitionStorageOpenHelper {

    public SQLiteRenderingStorageOpenHelper(Context context, String databaseName, int databaseVersion) {
        super(context, databaseName, databaseVersion);
    }

    /** Also on a database that the recognition part made first, without the rendering tables. */
    @Override
    public void onOpen(SQLiteDatabase db)
    {
        //Rendering tables
        db.execSQL("CREATE TABLE IF NOT EXISTS MarkerScene (markerId, patternCode INTEGER, sceneId, sceneJSON, updateDate, downloadDate, lastAccessDate, cacheEnabled INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS MediaElements (id PRIMARY KEY, fileUrl, fileHash, updateDate, downloadDate, lastAccessDate)");
    }
}
