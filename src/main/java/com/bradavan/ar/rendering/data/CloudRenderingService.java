/*
 * Fetches marker scenes and media elements from the web API through the inherited
 * getWsApiResponse, and on success replaces the response's JSON payload with model objects. One
 * shared parser turns scene JSON into MarkerScene lists. It serves both the scenes endpoint and
 * the markerScenes array nested in marker JSON, and it maps the service's pattern code 0 to the
 * local -1. Any exception, including a missing JSON key or a bad URL, becomes a failed
 * CloudResponse that carries the exception message.
 */
package com.bradavan.ar.rendering.data;

import android.util.Log;

import com.bradavan.ar.recognition.data.CloudRecognitionInfo;
import com.bradavan.ar.recognition.data.CloudRecognitionService;
import com.bradavan.ar.recognition.data.models.CloudResponse;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.ar.rendering.data.models.MarkerScene;
import com.bradavan.ar.rendering.data.models.MediaElement;
import com.bradavan.commons.StringJoiner;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudRenderingService extends CloudRecognitionService {

    public CloudRenderingService(CloudRecognitionInfo authInfo, String deviceId) {
        super(authInfo, deviceId);
    }

    /**
     * Builds the query from three slots joined with & while null slots are skipped, so the slot
     * order fixes the parameter order. For markerId "A", patternCode -1 and sceneId "" the URL
     * ends in /ar/scenes/?mfId=A&pCode=0. pCode is only sent together with mfId.
     */
    public CloudResponse getMarkerScenes(String markerId, int patternCode, String sceneId){
        Log.e("CloudRenderingService", "getMarkerScenes(" + markerId + "," + patternCode + ","+ sceneId + ")");
        CloudResponse response;
        // -1 is the local "no pattern" value and is sent as 0, the reverse of the mapping in
        // getMarkerScenesFromJSONArray.
        if(patternCode == -1)
            patternCode = 0;
        String[] parms = new String[3];
        if(!"".equals(markerId)) {
            parms[0] = "mfId="+markerId;
            if(patternCode != -1)
                parms[2] = "pCode="+Integer.toString(patternCode);
        }
        if(!"".equals(sceneId)){
            parms[1] = "sceneId="+sceneId;
        }
        try {
            response = this.getWsApiResponse(new URL(_authInfo.getWebApiUrl() + "/ar/scenes/?" +
                    StringJoiner.join("&",parms, StringJoiner.StringJoinOption.IgnoreNullValues)), null);

            if(response.isSuccess()){
                // On success the payload is a JSONObject whose "data" array is parsed here, so the
                // caller gets a List<MarkerScene> from getDataObject instead of JSON.
                JSONArray data = ((JSONObject) response.getDataObject()).getJSONArray("data");
                List<MarkerScene> scenes = getMarkerScenesFromJSONArray(data, markerId);
                response.setDataObject(scenes);
            }
        } catch (Exception e) {
            response = new CloudResponse(false, e.getMessage(), null);
        }
        return response;
    }

    /**
     * get marker data from a json object
     *
     * @param data the json object representing a marker
     * @return a rendering marker object, with its marker scenes if the json object contains them
     */
    @Override
    public Marker getMarkerFromJSON(JSONObject data) throws Exception {
        com.bradavan.ar.rendering.data.models.Marker marker = new com.bradavan.ar.rendering.data.models.Marker(super.getMarkerFromJSON(data));

        // Both checks are needed, because a key that is present but JSON null would make
        // getJSONArray throw. Without the key, no scenes are set on the marker here.
        if (data.has("markerScenes") && !data.isNull("markerScenes")) {
            marker.setMarkerScenes(getMarkerScenesFromJSONArray(data.getJSONArray("markerScenes"), marker.getMarkerId()));
        }

        return marker;
    }

    /**
     * The result is never empty: an empty array yields one placeholder scene for markerId. Each
     * parsed entry gets the parse time as its download date rather than a value from the JSON.
     */
    private static List<MarkerScene> getMarkerScenesFromJSONArray(JSONArray data, String markerId) throws Exception{
        List<MarkerScene> markerScenes = new ArrayList<>(1);
        if(data.length() > 0) {
            for (int i = 0; i < data.length(); i++) {
                JSONObject jsMarkerScene = data.getJSONObject(i);
                int pcode = jsMarkerScene.getInt("patternCode");
                // Maps the service's 0 back to the local -1, so a scene fetched with pCode=0 is
                // stored with patternCode -1.
                if(pcode == 0)
                    pcode = -1;
                MarkerScene m = new MarkerScene(jsMarkerScene.getString("markerId"), pcode, jsMarkerScene.getString("sceneId"),
                        jsMarkerScene.getString("sceneJSON"), CloudRecognitionService.getDateFromWsDateString(jsMarkerScene.getString("updateDate")),
                        new Date(), jsMarkerScene.getBoolean("cacheEnabled"));
                markerScenes.add(m);
            }
        }
        else{
            // The placeholder has pattern -1, an empty sceneId, a null sceneJSON and caching off.
            markerScenes.add(new MarkerScene(markerId, -1, "", null, new Date(), new Date(),false));
        }
        return markerScenes;
    }

    /**
     * get a media element from web service
     *
     * @param mediaId the id of the media element
     * @return response object with a MediaElement object as dataobject if successful, or with the error message if an error occurred
     * @see CloudResponse
     * @see MediaElement
     */
    public CloudResponse getMediaElement(String mediaId){
        Log.e("CloudRenderingService", "getMediaElement(" + mediaId + ")");
        CloudResponse response;

        try {
            response = this.getWsApiResponse(new URL(_authInfo.getWebApiUrl() + "/ar/media/" +
                    mediaId), null);

            if(response.isSuccess()){
                JSONObject jsData = ((JSONObject)response.getDataObject()).getJSONObject("data");
                // optString gives "" for missing keys instead of throwing. Both dates are set to
                // now, so updateDate holds the fetch time, not a server value.
                MediaElement m = new MediaElement(jsData.optString("id"), jsData.optString("fileUrl"), jsData.optString("fileHash"), new Date(), new Date());
                response.setDataObject(m);
            }
        } catch (Exception e) {
            response = new CloudResponse(false, e.getMessage(), null);
        }
        return response;
    }
}
