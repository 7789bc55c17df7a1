/*
 * Holds the base web API URL and the database names that recognition requests use. The public
 * constructors keep the default URL and take either one name or an array. The protected ones also
 * take a URL. A single name is wrapped in a one-element array.
 */
package com.bradavan.ar.recognition.data;

public class CloudRecognitionInfo {
    private String _webApiUrl = "https://recognition-api.example";
    private String[] _databaseNames;
    
    public CloudRecognitionInfo(String databaseName) {
        _databaseNames = new String[]{databaseName};
    }
    
    protected CloudRecognitionInfo(String webApiUrl, String databaseName) {
        _webApiUrl = webApiUrl;
        _databaseNames = new String[]{databaseName};
    }
    
    protected CloudRecognitionInfo(String webApiUrl, String[] databaseNames) {
        _webApiUrl = webApiUrl;
        _databaseNames = databaseNames;
    }
    
    public CloudRecognitionInfo(String[] databaseNames) {
        _databaseNames = databaseNames;
    }
    
    public String getWebApiUrl() {
        return _webApiUrl;
    }
    
    public String[] getDatabaseNames() {
        return _databaseNames;
    }
}
