package com.bradavan.ar.recognition.data.models;

import java.util.Date;

/**
 * Dates of a local cloud marker sent to the web API when the local markers are synced.
 */
public class MarkerSyncRequestData {

    private Date _updateDate;
    private Date _lastAccessDate;

    public MarkerSyncRequestData(Date updateDate, Date lastAccessDate) {
        _updateDate = updateDate;
        _lastAccessDate = lastAccessDate;
    }

    public Date getUpdateDate() {
        return _updateDate;
    }

    public Date getLastAccessDate() {
        return _lastAccessDate;
    }
}
