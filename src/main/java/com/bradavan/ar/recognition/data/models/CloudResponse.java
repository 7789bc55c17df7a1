/*
 * Result of a cloud call: a success flag, an error message and an untyped payload, all fixed at
 * construction except the payload, which setDataObject can replace.
 */
package com.bradavan.ar.recognition.data.models;

public class CloudResponse {
    private boolean _success;
    private String _errorMessage;
    private Object _dataObject;

    public CloudResponse(boolean success,String errorMessage,Object dataObject) {
        _success=success;
        _errorMessage=errorMessage;
        setDataObject(dataObject);
    }

    public boolean isSuccess() { return _success; }

    public String getErrorMessage() { return _errorMessage; }

    public Object getDataObject() { return _dataObject; }

    public void setDataObject(Object dataObject) { this._dataObject = dataObject; }
}
