package com.bradavan.ar.recognition.items;

/**
 * Database of a runtime marker passed to recognition clients: its code and custom data.
 */
public class MarkerDatabase {

    private String _code;
    private String _customData;

    public MarkerDatabase(String code, String customData) {
        _code = code;
        _customData = customData;
    }

    public String getCode() {
        return _code;
    }

    public String getCustomData() {
        return _customData;
    }
}
