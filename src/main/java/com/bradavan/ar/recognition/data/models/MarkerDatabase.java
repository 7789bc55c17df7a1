/*
 * Holds one stored marker database record: an id, a code, custom data, a cloud flag and two dates.
 * Each field is set once by the constructor and only read back through the getters, since the
 * class has no setters.
 */
package com.bradavan.ar.recognition.data.models;

import java.util.Date;

/**
 * Stored marker database record. Markers of a cloud database are checked for staleness and
 * publishing.
 */
public class MarkerDatabase {

    private String _id;
    private String _code;
    private String _customData;
    private boolean _cloud;
    private Date _updateDate;
    private Date _downloadDate;

    /**
     * Keeps each argument as given, with no check, so any field may be null.
     */
    public MarkerDatabase(String id, String code, String customData, boolean cloud, Date updateDate, Date downloadDate) {
        _id = id;
        _code = code;
        _customData = customData;
        _cloud = cloud;
        _updateDate = updateDate;
        _downloadDate = downloadDate;
    }

    public String getId() {
        return _id;
    }

    public String getCode() {
        return _code;
    }

    public String getCustomData() {
        return _customData;
    }

    public boolean getCloud() {
        return _cloud;
    }

    public Date getUpdateDate() {
        return _updateDate;
    }

    public Date getDownloadDate() {
        return _downloadDate;
    }
}
