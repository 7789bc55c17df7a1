/*
 * Recognition fragment that installs a RenderingManager and overlays a BradavanTextureView while
 * resumed. The texture view is created and attached in onResume, then removed and dropped in
 * onPause, where all videos are also stopped; image processing calls and configuration changes
 * reach it only while it exists.
 */
package com.bradavan.ar.rendering;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.bradavan.ar.recognition.Commons;
import com.bradavan.ar.recognition.RecognitionFragment;

public class RenderingFragment extends RecognitionFragment {

    private BradavanTextureView _textureView;

    public RenderingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The asset manager and rendering manager are set before super.onCreate runs, so the base
        // class's onCreate finds them already set.
        asset_manager=getActivity().getAssets();
        _recognitionManager=new RenderingManager(getActivity(),asset_manager);
        super.onCreate(savedInstanceState);

        /**
         * Extract files from asset dir
         */
        Commons.copyFolderFromAssets("assets",getActivity());
        Commons.copyFolderFromAssets("media",getActivity());
        Commons.copyFolderRecursivelyFromAssets("files",getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        _textureView=new BradavanTextureView(getActivity());
        // A fresh view is made on each resume and also receives the fragment view's touch events.
        _fragmentView.setOnTouchListener(_textureView);
        ((ViewGroup) getView()).addView(_textureView);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((ViewGroup) getView()).removeView(_textureView);
        _textureView.setVisibility(View.INVISIBLE);
        // With the reference null, the guarded forwarders below do nothing until the next
        // onResume.
        _textureView=null;
        /**
         * Stop all videos
         */
        RenderingNativeWrapper.StopAllVideos2();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(_textureView!=null) _textureView.onConfigurationChanged(newConfig);
    }

    /**
     * The cast needs _recognitionManager to still hold the RenderingManager set in onCreate.
     */
    public void SetFreeRAM(long freeRam) {
        ((RenderingManager)_recognitionManager).setFreeRAM(freeRam);
    }

    public void StartImageProcessing()
    {
        if(_textureView!=null) _textureView.StartImageProcessing();
    }

    public void StopImageProcessing()
    {
        if(_textureView!=null) _textureView.StopImageProcessing();
    }


}
