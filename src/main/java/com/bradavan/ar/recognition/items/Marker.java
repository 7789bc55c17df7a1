/*
 * Runtime record of a marker known to the recognizer: string id, internal integer id, custom data,
 * owning database, physical width and height, AR logo flag, tracking state and the latest pattern
 * code.
 */
package com.bradavan.ar.recognition.items;

public class Marker {

    private String _id;
    private int _internal_id;
    private String _customData;
    private MarkerDatabase _database;
    private boolean _arLogoEnabled;
    private boolean is_tracking;
    /**
     * Width, height and both ids are fixed at construction, as no setters exist for them.
     */
    private float _width;
    private float _height;
    private int _latestPatternCode;

    public Marker(String id, int internal_id, String customData, MarkerDatabase db,float width, float height) {
        _id=id;
        _internal_id=internal_id;
        _customData=customData;
        _database=db;
        _width = width;
        _height = height;
        is_tracking=false;
        // -1 marks that no pattern code has been stored yet; tracking also starts false until
        // setTracking is called.
        setPatternCode(-1);
    }

    public boolean isArLogoEnabled() {
        return _arLogoEnabled;
    }

    public void setArLogoEnabled(boolean arLogoEnabled) {
        this._arLogoEnabled = arLogoEnabled;
    }

    public boolean isTracking() { return is_tracking; }

    public void setTracking(boolean value) { is_tracking = value; }

    public String getId() { return _id; }

    public int getInternalId(){ return _internal_id; }

    public String getCustomData() {
        return _customData;
    }

    public MarkerDatabase getDatabase() {
        return _database;
    }

    public float getWidth() {
        return _width;
    }

    public float getHeight() {
        return _height;
    }

    public void setCustomData(String customData) {
        this._customData = customData;
    }

    public void setDatabase(MarkerDatabase database) {
        this._database = database;
    }

    public int getPatternCode() {
        return _latestPatternCode;
    }

    public void setPatternCode(int latestPatternCode) {
        this._latestPatternCode = latestPatternCode;
    }

}
