/*
 * Bean for one stored recognition marker, with the publishing window, cache flag and download time
 * used to decide whether its local copy must be fetched again. isObsolete and isPublished first
 * read the owning MarkerDatabase's getCloud flag: when it is false the marker is never obsolete
 * and always published, so needToSync returns false. For cloud markers needToSync is true when
 * caching is off, the current time is outside the publishing window, or the download is more than
 * a day old.
 */
package com.bradavan.ar.recognition.data.models;

import java.util.Date;

public class Marker {

    private MarkerDatabase _database;
    private String _markerId;
    private String _markerDescriptor;
    private String _customData;
    private Date _updateDate;
    private Date _downloadDate;
    private Date _publishedFrom;
    private Date _publishedTo;
    private boolean _arLogoEnabled;
    private boolean _cacheEnabled;

    public Marker() { }

    public Marker(String id, boolean arlogoEnabled, String descr, String customData, Date publishedFrom, Date publishedTo,
                  boolean enableCache, Date updateDate,Date downloadDate,MarkerDatabase db) {
        _markerId=id;
        _markerDescriptor=descr;
        _customData=customData;
        _updateDate=updateDate;
        _downloadDate=downloadDate;
        setArLogoEnabled(arlogoEnabled);
        setPublishedFrom(publishedFrom);
        setPublishedTo(publishedTo);
        setCacheEnabled(enableCache);
        setDatabase(db);
    }

    public String getMarkerId() {
        return _markerId;
    }

    public void setMarkerId(String markerId) {
        this._markerId = markerId;
    }

    public String getMarkerDescriptor() {
        return _markerDescriptor;
    }

    public void setMarkerDescriptor(String markerDescriptor) {
        this._markerDescriptor = markerDescriptor;
    }

    public String getCustomData() {
        return _customData;
    }

    public void setCustomData(String customData) {
        this._customData = customData;
    }

    public Date getUpdateDate() {
        return _updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this._updateDate = updateDate;
    }

    public Date getDownloadDate() {
        return _downloadDate;
    }

    public void setDownloadDate(Date downloadDate) {
        this._downloadDate = downloadDate;
    }

    public boolean isObsolete() {
        //calculate from dates and cache timeout policy if it's obsolete
        boolean ret=false;
        // _database must be set before this call or it throws NullPointerException; for a cloud
        // database the publishing dates and the download date must also be non-null.
        if(!_database.getCloud()) return false;
        long timeNow=(new Date()).getTime();
        // Outside the window counts as obsolete; otherwise the else branch treats a download older
        // than 24*60*60*1000 ms (86,400,000, one day) as stale, e.g. downloaded 25 hours ago gives
        // true, 23 hours ago false.
        if(!isCacheEnabled() || timeNow < getPublishedFrom().getTime() || timeNow > getPublishedTo().getTime()) ret=true;
        else if((timeNow - getDownloadDate().getTime())>24*60*60*1000)
            ret=true;
        return ret;
    }

    public boolean isPublished() {
        //calculate from dates if it's published
        boolean ret=false;
        if(!_database.getCloud()) return true;
        long timeNow=(new Date()).getTime();
        // Both bounds are inclusive, matching the strict comparisons in isObsolete, so at exactly
        // publishedTo the marker is still published and not obsolete.
        if(timeNow >= getPublishedFrom().getTime() && timeNow <= getPublishedTo().getTime())
            ret=true;
        return ret;
    }

    public boolean needToSync() {
        boolean obsolete=isObsolete();
        boolean published=isPublished();
        // For a cloud marker outside its window both parts are true; for a non-cloud database both
        // are false and no sync is requested.
        return obsolete || !published;
    }

    public MarkerDatabase getDatabase() {
        return _database;
    }

    public void setDatabase(MarkerDatabase database) {
        this._database = database;
    }

    public Date getPublishedFrom() {
        return _publishedFrom;
    }

    public Date getPublishedTo() {
        return _publishedTo;
    }

    public boolean isCacheEnabled() {
        return _cacheEnabled;
    }

    public void setPublishedFrom(Date publishedFrom) {
        this._publishedFrom=publishedFrom;
    }

    public void setPublishedTo(Date publishedTo) {
        this._publishedTo=publishedTo;
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        this._cacheEnabled=cacheEnabled;
    }

    public boolean isArLogoEnabled() {
        return _arLogoEnabled;
    }

    public void setArLogoEnabled(boolean arLogoEnabled) {
        this._arLogoEnabled = arLogoEnabled;
    }
}
