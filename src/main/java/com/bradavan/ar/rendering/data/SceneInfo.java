/*
 * Holds one scene's metadata in a mutable bean whose setters for the two string fields turn null
 * into an empty string. isObsolete tells the data provider whether cached scene and media data
 * must be rechecked with the cloud.
 */
package com.bradavan.ar.rendering.data;

import java.util.Date;

public class SceneInfo {

    private String _sceneId;
    private String _sceneScriptContent = "";
    private int _recognitionLinkedContentId;
    private String _recognitionLinkedContentTable = "";
    /**
     * Starts as GENERIC, but the setter accepts null.
     */
    private SceneInfoLinkedContentType _recognitionLinkedContentType = SceneInfoLinkedContentType.GENERIC;
    private boolean _recognitionOnly;
    private int _engineVersion;
    private boolean _cacheEnabled;
    /**
     * Must be set whenever cache is enabled, since isObsolete reads it without a null check.
     */
    private Date _downloadDate;

    public String getSceneId() {
        return _sceneId;
    }

    public void setSceneId(String _sceneId) {
        this._sceneId = _sceneId;
    }

    public String getSceneScriptContent() {
        return _sceneScriptContent;
    }

    public void setSceneScriptContent(String _sceneScriptContent) {
        this._sceneScriptContent = _sceneScriptContent == null ? "" : _sceneScriptContent;
    }

    public int getRecognitionLinkedContentId() {
        return _recognitionLinkedContentId;
    }

    public void setRecognitionLinkedContentId(int _recognitionLinkedContentId) {
        this._recognitionLinkedContentId = _recognitionLinkedContentId;
    }

    public String getRecognitionLinkedContentTable() {
        return _recognitionLinkedContentTable;
    }

    public void setRecognitionLinkedContentTable(String _recognitionLinkedContentTable) {
        this._recognitionLinkedContentTable = _recognitionLinkedContentTable == null ? "" : _recognitionLinkedContentTable;
    }

    public SceneInfoLinkedContentType getRecognitionLinkedContentType() {
        return _recognitionLinkedContentType;
    }

    public void setRecognitionLinkedContentType(SceneInfoLinkedContentType _recognitionLinkedContentType) {
        this._recognitionLinkedContentType = _recognitionLinkedContentType;
    }

    public boolean isRecognitionOnly() {
        return _recognitionOnly;
    }

    public void setRecognitionOnly(boolean _recognitionOnly) {
        this._recognitionOnly = _recognitionOnly;
    }

    public int getEngineVersion() {
        return _engineVersion;
    }

    public void setEngineVersion(int _engineVersion) {
        this._engineVersion = _engineVersion;
    }

    public boolean isCacheEnabled() {
        return _cacheEnabled;
    }

    public void setCacheEnabled(boolean _cacheEnabled) {
        this._cacheEnabled = _cacheEnabled;
    }

    public Date getDownloadDate() {
        return _downloadDate;
    }

    public void setDownloadDate(Date downloadDate) {
        this._downloadDate = downloadDate;
    }

    /**
     * Example: with cache enabled and a download 25 hours ago, the age is 90,000,000 ms, above
     * 86,400,000 (24 × 60 × 60 × 1000), so it is obsolete; exactly 24 hours is not, because the
     * test is strictly greater.
     */
    public boolean isObsolete()
    {
        boolean ret = false;
        long timeNow = new Date().getTime();
        if (this.isCacheEnabled())
        {
            if ((timeNow - this.getDownloadDate().getTime())>86400000l) //more than a day old demands a new check on the cloud
                ret = true;
        }
        else
        {
            // With caching off, every check counts as obsolete, so callers always go to the cloud
            // when online.
            ret = true; //if cache is not enabled we go to the cloud
        }
        return ret;
    }

    public enum SceneInfoLinkedContentType
    {
        GENERIC,
        ECARD,
        BUSINESSCARD
    }
}
