/*
 * Holds one scene's definition for a marker as JSON text, together with its pattern code and
 * download metadata. isObsolete uses the cache flag and download date to decide whether a stored
 * copy is still fresh enough to reuse.
 */
package com.bradavan.ar.rendering.data.models;

import java.util.Date;

public class MarkerScene {

    private String _markerId;
    private String _sceneId;
    private String _sceneJSON;
    private Date _updateDate;
    private Date _downloadDate;
    private int _patternCode;
    private boolean _cacheEnabled;



    public String getMarkerId() {
        return _markerId;
    }
    /**
     * Writes the same field that getMarkerId reads.
     */
    public void setMarkerPhysicalId(String markerId) { this._markerId = markerId;  }

    public String getSceneId() { return _sceneId;   }
    public void setSceneId(String _sceneId) { this._sceneId = _sceneId;    }

    public String getSceneJSON() { return _sceneJSON;    }
    public void setSceneJSON(String _sceneJSON) {  this._sceneJSON = _sceneJSON;   }

    public Date getDownloadDate() {
        return _downloadDate;
    }

    public MarkerScene(String markerId, int patternCode, String sceneId, String sceneJSON, Date updateDate,
                       Date downloadDate, boolean cacheEnabled) {
        this._markerId = markerId;
        this._sceneId = sceneId;
        this._sceneJSON = sceneJSON;
        this._updateDate = updateDate;
        this._downloadDate = downloadDate;
        this._patternCode = patternCode;
        this._cacheEnabled = cacheEnabled;
    }

    public java.util.Date getUpdateDate() {
        return _updateDate;
    }
    public void setUpdateDate(java.util.Date _updateDate) {
        this._updateDate = _updateDate;
    }

    public int getPatternCode() {
        return _patternCode;
    }
    public void setPatternCode(int _patternCode) {
        this._patternCode = _patternCode;
    }
    public boolean isCacheEnabled() {
        return _cacheEnabled;
    }
    public void setCacheEnabled(boolean _cacheEnabled) {
        this._cacheEnabled = _cacheEnabled;
    }
    /**
     * A scene with caching disabled is always obsolete. With caching enabled it becomes obsolete
     * once more than 24 hours have passed since its download date, which must then be non-null.
     */
    public boolean isObsolete() {
        boolean ret;
        java.util.Date dateNow = new java.util.Date();
        long timeNow = dateNow.getTime();
        if(isCacheEnabled()){
            // 24*3600*1000 is 86,400,000 ms and fits in an int. For example, a scene downloaded 25
            // hours ago gives a difference of 90,000,000 ms and counts as obsolete, while one
            // downloaded 23 hours ago does not.
            if(timeNow - getDownloadDate().getTime() > 24*3600*1000)
                ret = true;
            else
                ret = false;
        } else {
            ret = true;
        }
        return ret;
    }

}
