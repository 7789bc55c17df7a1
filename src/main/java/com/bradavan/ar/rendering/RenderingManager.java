/*
 * Extends the recognition manager so each found marker also loads a scene description and media
 * files for the native renderer. Marker callbacks call GetSceneInfo, which asks the
 * RenderingDataProvider for the scene, then pass the key markerId_patternCode to
 * RenderingNativeWrapper.MarkerFound. The answer reaches getSceneInfoCallback, which checks the
 * engine version and reports to the listener. Calls such as SceneRenderReady, TooMuchRAM and
 * arEventHandler are passed on to the listener, which must implement IRenderingListener.
 */
package com.bradavan.ar.rendering;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.bradavan.ar.recognition.IRecognitionListener;
import com.bradavan.ar.recognition.RecognitionManager;
import com.bradavan.ar.recognition.RecognitionOptions;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.ar.rendering.data.IRenderingDataProviderListener;
import com.bradavan.ar.rendering.data.RenderingDataProvider;
import com.bradavan.ar.rendering.data.SceneInfo;
import com.bradavan.ar.rendering.data.models.MarkerScene;
import com.bradavan.ar.rendering.data.models.MediaElement;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

public class RenderingManager extends RecognitionManager implements IRenderingDataProviderListener {

    public enum ArEventType {
        Click,
        DoubleClick
    }

    private static int _getSceneInfoEventMinIntervalMillisecs=500;

    /**
     * Highest accepted scene engine version; scenes above it, or at 0 or below, are replaced by an
     * empty scene.
     */
    public static int SCENE_ENGINE_VERSION=1;

    private SceneInfo _sceneInfo;
    /**
     * Marker id and pattern code of the last requested scene; an empty id means none, as
     * startRecognition restores.
     */
    private String _sceneMarkerId="";
    private int _scenePatternCode=-1;
    /**
     * Media elements of the current scene keyed by media id, cleared when GetSceneInfo switches
     * scenes.
     */
    private HashMap<String,MediaElement> _mediaElements=new HashMap<String, MediaElement>();
    /**
     * max RAM passed to SetupRendering
     */
    long maxRAM = Long.MAX_VALUE;

    protected HashSet<String> _logoIds = new HashSet<String>();
    /**
     * Blocks overlapping GetSceneInfo calls; cleared at the end of GetSceneInfo and of
     * getSceneInfoCallback.
     */
    private boolean _sceneInfoRequestRunning=false;


    public RenderingManager(Context context, AssetManager amngr) {
        super(context,amngr);
        _dataProvider=new RenderingDataProvider(context,null,this,getDeviceId(context));
        MediaElement.checkMediaFileDirectory(context);
        // The context must be an Activity or the cast throws ClassCastException; both
        // registrations come before SetupRendering.
        RenderingNativeWrapper.SetRenderingManager(this);
        RenderingNativeWrapper.SetPointerToMainActivity((Activity)context);
        RenderingNativeWrapper.SetupRendering(_getSceneInfoEventMinIntervalMillisecs,getAppDataPath(context),maxRAM);

    }

    public void setFreeRAM(long freeRam) {
        RenderingNativeWrapper.SetFreeRAM(freeRam);
    }

    @Override
    public void startRecognition(RecognitionOptions recognitionOptions,IRecognitionListener recognitionListener) {
        super.startRecognition(recognitionOptions,recognitionListener);
        _dataProvider=new RenderingDataProvider(_context,recognitionOptions.getCloudInfo(),this,_deviceId);
        _sceneMarkerId="";
        _scenePatternCode=-1;
    }

    @Override
    public void getMarkerCallback(com.bradavan.ar.recognition.data.models.Marker marker) {
        if (marker != null) {
            // Read before the base callback, so it tells whether the id was already known; only a
            // first-seen marker without AR logo triggers a scene request here.
            boolean has_id=super._markerIds.contains(marker.getMarkerId());
            super.getMarkerCallback(marker);
            if(!has_id) {
                    if (!marker.isArLogoEnabled()) {

                    // Pattern code -1 means no logo code, so the native key becomes e.g. "m1_-1";
                    // GetSceneInfo returns the cached scene only when this marker and code are
                    // already loaded, otherwise null.
                    _sceneInfo=GetSceneInfo(marker.getMarkerId(),-1);
                    String m_id=marker.getMarkerId()+"_"+Integer.toString(-1);
                    RenderingNativeWrapper.MarkerFound(m_id);
                }
            }

        }
    }

    @Override
    public void pMarkCodeFound(String markerId, int code) {
        Log.e("BradavanARSdk", "ARLogo found: " + code);

        // Same key format with the found code, e.g. marker "m1" with code 7 gives "m1_7".
        String m_id=markerId+"_"+Integer.toString(code);
        super.pMarkCodeFound(markerId, code);
        /**
         * check if there is a scene information in the cloud
         */
        _sceneInfo=GetSceneInfo(markerId,code);
        RenderingNativeWrapper.MarkerFound(m_id);
    }

    @Override
    public void findMarkerCallback(com.bradavan.ar.recognition.data.models.Marker marker) {
        super.findMarkerCallback(marker);
        if(marker!=null) {
            // The marker must be the rendering subclass or the cast throws; only the first scene
            // is used, its JSON built locally and passed straight to getSceneInfoCallback without
            // a request.
            List<MarkerScene> scenes=((com.bradavan.ar.rendering.data.models.Marker)marker).getMarkerScenes();
            if(scenes.size()>0)
                getSceneInfoCallback(scenes.get(0),RenderingDataProvider.sceneJSONFromMarkerScenes(scenes.get(0)));
        }
    }

    public SceneInfo GetSceneInfo(String markerId,int patternCode) {
        Log.e("RenderingManager","GetSceneInfo("+markerId+","+patternCode+")");
        SceneInfo ret=null;
        // Returns null without doing anything while this manager or the data provider has a scene
        // request running.
        if(!_sceneInfoRequestRunning && !((RenderingDataProvider)_dataProvider).isGetSceneInfoRequestRunning()) {
            _sceneInfoRequestRunning=true;
            if(!_sceneMarkerId.equals("")) {
                //same scene already loaded, no new request
                if(_sceneMarkerId.equals(markerId) && _scenePatternCode==patternCode && _sceneInfo!=null) {
                    _sceneInfoRequestRunning=false;
                    return _sceneInfo;
                }
                //different scene, drop the previous one
                if(!_sceneMarkerId.equals(markerId) || _scenePatternCode!=patternCode) {
                    _sceneInfo=null;
                    _mediaElements.clear();
                }
            }
            /**
                then store scene ids for further GetSceneInfo requests
             */
            _sceneMarkerId=markerId;
            _scenePatternCode=patternCode;
            ((RenderingDataProvider)_dataProvider).executeSceneInfoRequest(markerId,patternCode,"");
            // Cleared right after issuing, so from here on the provider's own running flag is what
            // the guard above checks.
            _sceneInfoRequestRunning=false;
        }
        return ret;
    }

    public String getMediaFilePath(String mediaElementId) {
        Log.e("RenderingManager","getMediaFilePath("+mediaElementId+")");
        String ret=null;
        // An uncached id starts a fetch and returns null, so callers must ask again once
        // getMediaElementCallback has stored the element; that callback keeps the first element
        // per id and ignores duplicates.
        if(!_mediaElements.containsKey(mediaElementId)) {
            ((RenderingDataProvider)_dataProvider).executeGetMediaElement(mediaElementId,_sceneMarkerId,_sceneInfo);
        } else {
            MediaElement mElem=_mediaElements.get(mediaElementId);
            ret=mElem.getLocalFilePath(_context);
        }
        return ret;
    }

    @Override
    public void getMediaElementCallback(MediaElement mediaElement) {
        if(mediaElement!=null && !_mediaElements.containsKey(mediaElement.getMediaId())) {
            _mediaElements.put(mediaElement.getMediaId(),mediaElement);
        }
    }

    @Override
    public void getSceneInfoCallback(MarkerScene scene, JSONObject sceneJSON) {
        SceneInfo sceneInfo=new SceneInfo();
        if(sceneJSON==null) {
         // The empty scene carries SCENE_ENGINE_VERSION, so it passes the check below and is
         // reported through sceneInfoLoaded.
         sceneInfo=createEmptyScene();
        } else {
            sceneInfo.setSceneId(sceneJSON.optString("id"));
            sceneInfo.setRecognitionOnly(sceneJSON.optBoolean("noMediaElements"));
            sceneInfo.setEngineVersion(sceneJSON.optInt("engineVersion"));
            sceneInfo.setSceneScriptContent(sceneJSON.optString("scriptContent"));
            sceneInfo.setDownloadDate(scene.getDownloadDate());
            sceneInfo.setCacheEnabled(scene.isCacheEnabled());

            JSONObject jsLinkedContent = null;
            try {
                if (!sceneJSON.isNull("linkedContent")) {
                    jsLinkedContent = sceneJSON.getJSONObject("linkedContent");
                }
            } catch (Exception ex) {
                Log.e("getSceneInfoCallback","Impossible fare il parse di linkedContent");
            }
            if (jsLinkedContent!=null)
            try {
                // A missing tableName makes getString throw; the catch below swallows it, leaving
                // the id set but no type.
                sceneInfo.setRecognitionLinkedContentId(jsLinkedContent.optInt("id"));
                sceneInfo.setRecognitionLinkedContentTable(jsLinkedContent.getString("tableName"));
                int type = jsLinkedContent.optInt("typeCode");

                // Only typeCode 2, 3 and 4 map to a type; any other value, including the 0 that
                // optInt gives when absent, leaves it unset.
                if (type == 2)
                    sceneInfo.setRecognitionLinkedContentType(SceneInfo.SceneInfoLinkedContentType.GENERIC);
                else if (type == 3) {
                    sceneInfo.setRecognitionLinkedContentType(SceneInfo.SceneInfoLinkedContentType.BUSINESSCARD);
                } else if (type == 4) {
                    sceneInfo.setRecognitionLinkedContentType(SceneInfo.SceneInfoLinkedContentType.ECARD);
                }
            } catch (Exception ex) {
            }
        }
        //check engine version and give feedback to the user
        if(sceneInfo.getEngineVersion()<=0 || sceneInfo.getEngineVersion()>SCENE_ENGINE_VERSION) {
            // A missing engineVersion reads as 0 and fails too; e.g. version 2 against
            // SCENE_ENGINE_VERSION 1 yields an empty scene and sceneEngineToUpdate.
            _sceneInfo=createEmptyScene();
            ((IRenderingListener)_recognitionListener).sceneEngineToUpdate();
        } else {
            _sceneInfo=sceneInfo;
            ((IRenderingListener)_recognitionListener).sceneInfoLoaded(_sceneInfo);
        }
        _sceneInfoRequestRunning=false;
    }

    private SceneInfo createEmptyScene() {
        SceneInfo sceneInfo=new SceneInfo();
        sceneInfo.setSceneId("");
        sceneInfo.setRecognitionOnly(true);
        sceneInfo.setEngineVersion(SCENE_ENGINE_VERSION);
        sceneInfo.setCacheEnabled(true);
        sceneInfo.setDownloadDate(new Date());
        return sceneInfo;
    }

    @Override
    public void mediaElementFileReady(MediaElement mediaElement, String filePath) {
        if(mediaElement!=null)
            Log.e("!mediaElementFileReady","mediaElementId="+mediaElement.getMediaId()+" filePath="+filePath);
        else
            Log.e("!mediaElementFileReady","mediaElement is null!");
    }

    @Override
    public void downloadMediaElementFileError(MediaElement mediaElement, String errorMessage) {
        if(mediaElement!=null)
            Log.e("!!downloadFileError!!","mediaElementId="+mediaElement.getMediaId()+" errorMessage="+errorMessage);
        else
            Log.e("downloadMediaElement","downloadMediaElementFileError mediaElement is null!");
    }

    /**
     * Each of these forwarders casts the listener, throwing ClassCastException if it does not
     * implement IRenderingListener.
     */
    public void SceneRenderReady() {
        ((IRenderingListener)_recognitionListener).sceneRenderReady();
    }

    public void TooMuchRAM(String sceneId) {
        ((IRenderingListener)_recognitionListener).tooMuchRAM(sceneId);
    }


    @Override
    public boolean isConnectionAvailable(Context context) {
        return _recognitionListener.isConnectionAvailable(context);
    }

    public void arEventHandler(String senderId, ArEventType eventType, String eventArgument) {
        ((IRenderingListener)_recognitionListener).arEventHandler(senderId,eventType,eventArgument);
    }

}
