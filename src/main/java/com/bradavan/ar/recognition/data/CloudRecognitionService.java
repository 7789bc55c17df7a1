/*
 * Client for the remote marker recognition web API. Each request method builds form parameters,
 * appends a path to the configured base URL and calls getWsApiResponse, which signs the request
 * through getRequestHeaders and parses the JSON reply. A reply counts as successful only when its
 * result object reports success with code 200. Callers then replace the raw JSON data object with
 * typed values: marker id arrays, Marker objects or a MarkerSyncResponse. In the request methods,
 * exceptions are caught and returned as unsuccessful CloudResponse objects carrying a message.
 */
package com.bradavan.ar.recognition.data;

import com.bradavan.ar.recognition.ARNativeWrapper;
import com.bradavan.ar.recognition.data.models.CloudResponse;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.ar.recognition.data.models.MarkerDatabase;
import com.bradavan.ar.recognition.data.models.MarkerSyncRequestData;
import com.bradavan.ar.recognition.data.models.MarkerSyncResponse;
import com.bradavan.commons.StringJoiner;
import com.bradavan.net.DownloadManager;
import com.bradavan.net.DownloadRequestInfo;
import com.bradavan.net.DownloadResponseInfo;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudRecognitionService {
    /**
     * Supplies the base URL and database names, and is read by every request method.
     */
    protected CloudRecognitionInfo _authInfo;
    protected String _deviceId;
    /**
     * Sent as the contextType parameter with each marker request, but not with calibration
     * requests.
     */
    private static final String ANDROID_CONTEXT_REQUEST = "3";
    /**
     * Pattern for the Date header and the signed date string, formatted in US locale and GMT by
     * getRequestHeaders.
     */
    private static final String RFC1123_PATTERN = "EEE, dd MMM yyyy HH:mm:ss z";


    public CloudRecognitionService(CloudRecognitionInfo authInfo, String deviceId)
    {
        _authInfo = authInfo;
        _deviceId = deviceId;
    }

    /**
     * Posts the descriptor with all configured database codes joined by commas, so names a and b
     * give "a,b". On success it replaces the JSON data object with a String array of the ids in
     * the reply's data array, kept in reply order.
     */
    public  CloudResponse findSimilarMarker(String descriptor)
    {
        CloudResponse response;

        HashMap postData = new HashMap();
        postData.put("descriptor", descriptor);
        postData.put("dbCode", StringJoiner.join(",",_authInfo.getDatabaseNames()));
        postData.put("contextType", ANDROID_CONTEXT_REQUEST);
        postData.put("deviceId", _deviceId);

        try
        {
            URL url = new URL(_authInfo.getWebApiUrl() + "/ar/reco/markers/?findsimilar");

            response = getWsApiResponse(url, postData);
            if (response.isSuccess()) {
                JSONArray data = ((JSONObject) response.getDataObject()).getJSONArray("data");
                String [] markersId = new String[data.length()];
                for (int i = 0; i < data.length(); i++) {
                    markersId[i] = data.getString(i);
                }
                response.setDataObject(markersId);
            }
        }
        catch (Exception ee)
        {
            // Any exception, such as a malformed URL or a missing JSON key, becomes a failed
            // response carrying the exception message.
            response = new CloudResponse(false, ee.getMessage(), null);
        }

        return response;
    }

    /**
     * Same parameters as findSimilarMarker, but the reply holds one marker object, which
     * getMarkerFromJSON turns into a Marker. When the service reports success with a null data
     * field, the method returns null instead of a response, so callers must check for null before
     * calling isSuccess.
     */
    public  CloudResponse findMarker(String descriptor)
    {

        CloudResponse response = null;

        Marker marker = new Marker();

        HashMap postData = new HashMap();
        postData.put("descriptor", descriptor);
        postData.put("dbCode", StringJoiner.join(",",_authInfo.getDatabaseNames()));
        postData.put("contextType", ANDROID_CONTEXT_REQUEST);
        postData.put("deviceId", _deviceId);

        try
        {
            URL url = new URL(_authInfo.getWebApiUrl() + "/ar/reco/markers/?find");

            response = getWsApiResponse(url, postData);
            if (response.isSuccess()) {
                JSONObject jsResults = (JSONObject)response.getDataObject();
                // no marker found: no response object
                if (jsResults.isNull("data"))
                    return null;
                JSONObject data = jsResults.getJSONObject("data");
                Marker _marker = getMarkerFromJSON(data);
                response.setDataObject(_marker);

            }
        }
        catch (Exception ee)
        {
            response = new CloudResponse(false, ee.getMessage(), null);
        }

        return response;

    }

    /**
     * Fetches one marker by id, and getDescriptor picks the query key placed after the id. For
     * example, id m1 with false gives the base URL plus "/ar/reco/markers/m1/?deviceInfo".
     */
    public CloudResponse getMarker(String markerId, boolean getDescriptor)
    {
        CloudResponse response;

        Marker marker = new Marker();

        String query;
        if (getDescriptor)
            query = "deviceCompleteInfo";
        else
            query = "deviceInfo";

        // This post data is never empty, so getWsApiResponse signs the request as POST.
        HashMap postData = new HashMap();
        postData.put("contextType", ANDROID_CONTEXT_REQUEST);
        postData.put("deviceId", _deviceId);

        try
        {
            URL url = new URL(_authInfo.getWebApiUrl() + "/ar/reco/markers/" + markerId + "/?" + query);

            response = getWsApiResponse(url, postData);
            if (response.isSuccess()) {
                JSONObject data = ((JSONObject)response.getDataObject()).getJSONObject("data");

                Marker _marker = getMarkerFromJSON(data);

                response.setDataObject(_marker);

            }
        }
        catch (Exception ee)
        {
            response = new CloudResponse(false, ee.getMessage(), null);
        }

        return response;
    }


    /**
     * Reads the id, code, customData and cloud keys, and a missing key throws. Both dates are set
     * to the current time, not read from the reply.
     */
    private static MarkerDatabase getMarkerDatabaseFromJSON(JSONObject markerDatabase) throws Exception {

        MarkerDatabase deserialized = new MarkerDatabase(markerDatabase.getString("id"),
                markerDatabase.getString("code"),
                markerDatabase.getString("customData"),
                markerDatabase.getBoolean("cloud"),
                new Date(),
                new Date()
        );
        return deserialized;
    }

    /**
     * Maps a marker JSON object to a Marker. The keys markerId, markerDescriptor,
     * markerCustomData, markerUpdateDate, cacheEnabled, publishedFrom and publishedTo are
     * required, and a missing one throws. Date strings pass through getDateFromWsDateString, so
     * the literal "null" yields a null date.
     */
    public Marker getMarkerFromJSON(JSONObject data) throws Exception {
        Marker marker = new Marker();
        marker.setMarkerId(data.getString("markerId"));
        marker.setMarkerDescriptor(data.getString("markerDescriptor"));
        marker.setCustomData(data.getString("markerCustomData"));
        marker.setUpdateDate(getDateFromWsDateString(data.getString("markerUpdateDate")));
        marker.setDownloadDate(new Date());  //new marker downloaded
        marker.setCacheEnabled(data.getBoolean("cacheEnabled"));
        // arLogoEnabled is optional and defaults to false.
        if (data.has("arLogoEnabled"))
            marker.setArLogoEnabled(data.getBoolean("arLogoEnabled"));
        else
            marker.setArLogoEnabled(false);
        marker.setPublishedFrom(getDateFromWsDateString(data.getString("publishedFrom")));
        marker.setPublishedTo(getDateFromWsDateString(data.getString("publishedTo")));

        // The database is attached only when the key is present and not JSON null; otherwise it
        // stays unset.
        if (data.has("markerDatabase") && !data.isNull("markerDatabase")) {
            marker.setDatabase(getMarkerDatabaseFromJSON(data.getJSONObject("markerDatabase")));
        }

        return marker;
    }

    public CloudResponse getMarkersToSync(HashMap<String, MarkerSyncRequestData> localMarkers, int maxMarkersCapacity) {

        CloudResponse response;

        HashMap postData = new HashMap();

        // With no local markers, the three list parameters are left out, and only the capacity,
        // context type and device id are sent.
        if (localMarkers != null && localMarkers.size()>0) {

            // Ids go out as one string separated by a comma and a space. Keys a and b give "[a,
            // b]", and the substring drops the brackets to leave "a, b".
            String localMarkersId = Arrays.toString(localMarkers.keySet().toArray(new String[localMarkers.size()]));
            localMarkersId = localMarkersId.substring(1, localMarkersId.length() - 1);

            // Dates are sent as day/month/year with 24-hour time in the default time zone, a
            // different layout from the one getDateFromWsDateString parses.
            final SimpleDateFormat inFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss"); //format to send the dates
            ArrayList<String> localMarkersUpdateDateArray = new ArrayList<String>(localMarkers.size());
            ArrayList<String> localMarkersAccessDateArray = new ArrayList<String>(localMarkers.size());
            // keySet and entrySet of the same HashMap iterate in the same order, so date positions
            // follow the id list. A missing date is sent as "null", as the service writes one.
            for (Map.Entry<String, MarkerSyncRequestData> entry : localMarkers.entrySet()) {
                try {
                    localMarkersUpdateDateArray.add(entry.getValue().getUpdateDate() != null ? inFormat.format(entry.getValue().getUpdateDate()) : "null");
                    localMarkersAccessDateArray.add(entry.getValue().getLastAccessDate() != null ? inFormat.format(entry.getValue().getLastAccessDate()) : "null");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }

            // Same bracket stripping as for the ids, so each date list matches the id list by
            // position.
            String localMarkersUpdateDate = Arrays.toString(localMarkersUpdateDateArray.toArray());
            localMarkersUpdateDate = localMarkersUpdateDate.substring(1, localMarkersUpdateDate.length() - 1);                                     //remove brackets

            String localMarkersAccessDate = Arrays.toString(localMarkersAccessDateArray.toArray());
            localMarkersAccessDate = localMarkersAccessDate.substring(1, localMarkersAccessDate.length() - 1);                                     //remove brackets

            postData.put("ids", localMarkersId);
            postData.put("updateDates",localMarkersUpdateDate);
            postData.put("lastAccessDates", localMarkersAccessDate);
        }
        postData.put("maxCapacity",String.valueOf(maxMarkersCapacity));
        postData.put("contextType", ANDROID_CONTEXT_REQUEST);
        postData.put("deviceId", _deviceId);

        try
        {
            URL url = new URL(_authInfo.getWebApiUrl() + "/ar/reco/markers/?sync");

            response = getWsApiResponse(url, postData);
            if (response.isSuccess()) {
                JSONObject jsResults = (JSONObject) response.getDataObject();

                JSONObject data = jsResults.getJSONObject("data");

                // getJSONArray throws if a key is missing, and the catch below turns that into a
                // failed response.
                JSONArray markersToDeleteArray = data.getJSONArray("toDelete");
                JSONArray markersToDownloadArray = data.getJSONArray("toDownload");
                JSONArray markersToUpdateArray = data.getJSONArray("toUpdate");

                // Empty arrays leave these null, so the MarkerSyncResponse fields can be null
                // rather than zero-length.
                String[] markersToDelete = null;
                String[] markersToDownload = null;
                String[] markersToUpdate = null;

                if (markersToDeleteArray != null && markersToDeleteArray.length()>0) {
                    markersToDelete = new String[markersToDeleteArray.length()];
                    for(int i=0;i<markersToDelete.length;i++) {
                        markersToDelete[i] = markersToDeleteArray.optString(i);
                    }
                }
                if (markersToDownloadArray != null  && markersToDownloadArray.length()>0) {
                    markersToDownload = new String[markersToDownloadArray.length()];
                    for(int i=0;i<markersToDownload.length;i++) {
                        markersToDownload[i] = markersToDownloadArray.optString(i);
                    }
                }
                if (markersToUpdateArray != null && markersToUpdateArray.length()>0) {
                    markersToUpdate = new String[markersToUpdateArray.length()];
                    for(int i=0;i<markersToUpdate.length;i++) {
                        markersToUpdate[i] = markersToUpdateArray.optString(i);
                    }
                }
                // The constructor takes delete, update, download, which differs from the order the
                // arrays are read in.
                response.setDataObject(new MarkerSyncResponse(markersToDelete,markersToUpdate,markersToDownload));

            }
        }
        catch (Exception ee)
        {
            // Unlike the other methods, the failure message here appends the full stack trace to
            // the exception message.
            StringWriter sw = new StringWriter();
            ee.printStackTrace(new PrintWriter(sw));
            response = new CloudResponse(false, ee.getMessage() + sw.toString(), null);
        }

        return response;

    }

    /**
     * Sends the request and interprets the service envelope. The method string is POST when there
     * is any form data and GET otherwise, and here it is used only for the signature. Unparseable
     * JSON, or a missing result, success, code or message key, throws to the caller.
     */
    protected static CloudResponse getWsApiResponse(URL url, HashMap data) throws Exception {
        CloudResponse response;
        String method;

        if (data != null && data.size() > 0)
            method = "POST";
        else {
            method = "GET";
        }

        DownloadManager downloader = new DownloadManager();

        DownloadRequestInfo requestInfo = new DownloadRequestInfo(url, data, DownloadRequestInfo.DownloadFileMode.GetTextFileContent);
        String requestBody = requestInfo.postParametersToString();
        // A null body is signed as the empty string.
        if (requestBody == null)
            requestBody = "";
        requestInfo.setHeaders(getRequestHeaders(url, method, requestBody));


        DownloadResponseInfo downloadResponse = downloader.download(requestInfo);

        if (downloadResponse.isSuccess()) {
            JSONObject jsResponse = new JSONObject(downloadResponse.getDownloadFileTextContent());

            JSONObject responseResult = jsResponse.getJSONObject("result");
            // Success needs both a true success flag and code 200. A true flag with any other code
            // still becomes a failure carrying the reply message.
            if (responseResult.getBoolean("success")) {
                if (responseResult.getInt("code") != 200) {
                    response = new CloudResponse(false, responseResult.getString("message"), null);
                }
                else
                    response = new CloudResponse(true, null, jsResponse);
            } else {
                //success = false
                responseResult.getInt("code");
                response = new CloudResponse(false, responseResult.getString("message"), null);
            }
        } else {
            // Transport failure, with the message taken from the download's inner exception.
            response = new CloudResponse(false, downloadResponse.getInnerException().getMessage(), null);
        }

        return response;
    }

    /**
     * Builds the Date, User-Agent and Authorization headers. Authorization is a native signature
     * over the method, the body, the date string and url.getFile(), which is the path plus query,
     * such as "/ar/reco/markers/?sync". The Date header carries the same string, so the signature
     * and the header match.
     */
    public static synchronized HashMap<String,String> getRequestHeaders(URL url, String requestMethod, String requestBody) {
        HashMap<String, String> headers = new HashMap<String, String>();
        String date;

        SimpleDateFormat dateFormat = new SimpleDateFormat(RFC1123_PATTERN, Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        date = dateFormat.format(new Date().getTime());

        int  timezoneIndex;
        // Removes the text from the first plus sign onward, in case the formatted zone appears as
        // a numeric offset.
        timezoneIndex = date.indexOf("+");
        if (timezoneIndex > 0) {
            date =  date.substring(0,timezoneIndex);
        }


        try {

            headers.put("Authorization", ARNativeWrapper.CreateServerSignature(requestMethod, requestBody, date, url.getFile()));

        } catch (Exception e) {
            // request is sent without the signature header
        }

        headers.put("Date", date);
        headers.put("User-Agent", "PkRs 1.0");
        return headers;

    }

    /**
     * Parses service timestamps with no zone, so they are read in the default time zone. The
     * literal string "null" maps to null, while a null argument or any other layout throws.
     */
    protected static Date getDateFromWsDateString(String wsDate) throws Exception {
        Date date = null;
        if (wsDate.equals("null")) {
            date = null;
        } else {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            date = df.parse(wsDate);
        }

        return date;
    }

    /**
     * Requests calibration data for a device model by GET, with spaces removed from the model
     * name, so "Model X 2" becomes "ModelX2". On success, the data object stays the raw reply
     * JSON.
     */
    public CloudResponse getCalibrationData(String deviceModel) {
        CloudResponse response;

        try {
            String weburl = _authInfo.getWebApiUrl();
            String s = deviceModel.replaceAll(" ","");
            URL url = new URL(weburl + "/ar/camera/" + s);

            response = getWsApiResponse(url, null);
            boolean success = response.isSuccess();
        } catch (Exception ee) {
            response = new CloudResponse(false, ee.getMessage(), null);
        }

        return response;
    }
}
