/*
 * Describes one downloadable media file by id, source URL, hash and dates, and maps it to a local
 * file named by the media id under the app data path from RenderingManager. The instance and
 * static getLocalFilePath build the same path, and localFileExists checks that path on disk.
 */
package com.bradavan.ar.rendering.data.models;

import android.content.Context;

import com.bradavan.ar.rendering.RenderingManager;

import java.io.File;
import java.util.Date;

public class MediaElement {
    private String _mediaId;
    private String _fileUrl;
    private String _fileHash;
    private java.util.Date _updateDate;
    private java.util.Date _downloadDate;

    public String getFileUrl() {
        return _fileUrl;
    }
    public void setFileUrl(String fileUrl) { _fileUrl = fileUrl;  }

    public String getMediaId() {
        return _mediaId;
    }
    public void setMediaId(String mediaId) {        _mediaId = mediaId;    }

    public String getFileHash() {        return _fileHash;    }
    public void setFileHash(String fileHash) {        _fileHash = fileHash;    }

    public java.util.Date getDownloadDate() {
        return _downloadDate;
    }

    public MediaElement(String mediaId, String fileUrl, String fileHash, java.util.Date updateDate, java.util.Date downloadDate) {
        this._mediaId = mediaId;
        this._fileUrl = fileUrl;
        this._fileHash = fileHash;
        this._updateDate = updateDate;
        this._downloadDate = downloadDate;
    }

    /**
     * Builds the path from this element's media id through the static overload, so it matches
     * getLocalFilePath(context).
     */
    public boolean localFileExists(Context context){
        File file = new File(getLocalFilePath(context, this.getMediaId()));

        return file.exists();
    }

    /**
     * Creates the media folder when it is absent. mkdir makes only the last directory level and
     * its result is ignored, so the app data directory must already exist.
     */
    static public void checkMediaFileDirectory(Context context){
        File folder = new File(RenderingManager.getAppDataPath(context) + "/media");
        if(!folder.exists()){
            folder.mkdir();
        }
    }

    public String getLocalFilePath(Context context){
        return RenderingManager.getAppDataPath(context) + "media/" + this.getMediaId();
    }

    /**
     * Lets callers locate a media file by id alone, without a MediaElement instance.
     */
    public static String getLocalFilePath(Context context, String mediaElementId){
        return RenderingManager.getAppDataPath(context) + "media/" + mediaElementId;
    }

    public java.util.Date getUpdateDate() {
        return _updateDate;
    }
    public void setUpdateDate(java.util.Date _updateDate) {
        this._updateDate = _updateDate;
    }

}
