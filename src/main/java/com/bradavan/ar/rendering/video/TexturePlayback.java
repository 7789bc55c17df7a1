package com.bradavan.ar.rendering.video;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.widget.VideoView;

/**
 * Plays one media file with an android.media.MediaPlayer, drawing into a SurfaceTexture on the
 * renderer's GL texture, or fullscreen in a dialog.
 */
public class TexturePlayback implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, SurfaceTexture.OnFrameAvailableListener {

    public enum MEDIA_TYPE {
        FULLSCREEN,
        ON_TEXTURE_FULLSCREEN
    }

    /**
     * The numeric types are sent to the renderer. NOT_READY (5) is also what it gets for a video
     * that has no player yet.
     */
    public enum MEDIA_STATE {
        REACHED_END(0),
        PAUSED(1),
        STOPPED(2),
        PLAYING(3),
        READY(4),
        NOT_READY(5),
        ERROR(6);

        private int _type;

        MEDIA_STATE(int type) {
            _type = type;
        }

        public int getNumericType() {
            return _type;
        }
    }

    private Activity _activity = null;
    private MediaPlayer _mediaPlayer = null;
    private SurfaceTexture _surfaceTexture = null;
    private MEDIA_STATE _status = MEDIA_STATE.NOT_READY;
    private MEDIA_TYPE _type = MEDIA_TYPE.ON_TEXTURE_FULLSCREEN;
    private String _mediaPath = "";
    private boolean _playOnStart = false;
    private int _seekPosition = -1;
    private boolean _frameAvailable = false;

    public void init(Activity activity) {
        _activity = activity;
        _status = MEDIA_STATE.NOT_READY;
    }

    /**
     * Creates the SurfaceTexture the player draws into, on the given GL texture. Returns false
     * when it cannot be created.
     */
    public synchronized boolean setupSurfaceTexture(int textureId) {
        try {
            _surfaceTexture = new SurfaceTexture(textureId);
            _surfaceTexture.setOnFrameAvailableListener(this);
        } catch (Exception e) {
            _surfaceTexture = null;
            return false;
        }
        return true;
    }

    /**
     * Prepares the player on the media file at url. Once prepared the state is READY, and
     * playback starts at seekPosition when playOnStart is set.
     */
    public synchronized boolean load(String mediaId, String url, MEDIA_TYPE type, boolean playOnStart, int seekPosition) {
        unload();
        _mediaPath = url;
        _type = type;
        _playOnStart = playOnStart;
        _seekPosition = seekPosition;
        try {
            _mediaPlayer = new MediaPlayer();
            _mediaPlayer.setOnPreparedListener(this);
            _mediaPlayer.setOnCompletionListener(this);
            _mediaPlayer.setOnErrorListener(this);
            _mediaPlayer.setDataSource(url);
            if (type == MEDIA_TYPE.ON_TEXTURE_FULLSCREEN && _surfaceTexture != null)
                _mediaPlayer.setSurface(new Surface(_surfaceTexture));
            _mediaPlayer.prepareAsync();
        } catch (Exception e) {
            _status = MEDIA_STATE.ERROR;
            return false;
        }
        return true;
    }

    @Override
    public synchronized void onPrepared(MediaPlayer mediaPlayer) {
        if (mediaPlayer != _mediaPlayer)
            return;
        _status = MEDIA_STATE.READY;
        if (_playOnStart)
            play(false, _seekPosition);
        else if (_seekPosition > 0)
            _mediaPlayer.seekTo(_seekPosition);
    }

    @Override
    public synchronized void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer == _mediaPlayer)
            _status = MEDIA_STATE.REACHED_END;
    }

    @Override
    public synchronized boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer == _mediaPlayer)
            _status = MEDIA_STATE.ERROR;
        return true;
    }

    @Override
    public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
        _frameAvailable = true;
    }

    /**
     * Fullscreen shows the file in a fullscreen dialog. Otherwise playback on the texture starts
     * at seekPosition, or where it is for a negative one.
     */
    public synchronized boolean play(boolean fullscreen, int seekPosition) {
        if (fullscreen) {
            if (!isPlayableFullscreen())
                return false;
            final String mediaPath = _mediaPath;
            final int seek = seekPosition;
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Dialog dialog = new Dialog(_activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                    VideoView videoView = new VideoView(_activity);
                    videoView.setVideoPath(mediaPath);
                    if (seek > 0)
                        videoView.seekTo(seek);
                    dialog.setContentView(videoView);
                    dialog.show();
                    videoView.start();
                }
            });
            return true;
        }
        if (!isPlayableOnTexture())
            return false;
        if (seekPosition >= 0)
            _mediaPlayer.seekTo(seekPosition);
        _mediaPlayer.start();
        _status = MEDIA_STATE.PLAYING;
        return true;
    }

    public synchronized boolean pause() {
        if (_status != MEDIA_STATE.PLAYING)
            return false;
        _mediaPlayer.pause();
        _status = MEDIA_STATE.PAUSED;
        return true;
    }

    /**
     * Stops playback and rewinds to the start; the media stays loaded.
     */
    public synchronized boolean stop() {
        if (!isLoaded())
            return false;
        if (_status == MEDIA_STATE.PLAYING)
            _mediaPlayer.pause();
        _mediaPlayer.seekTo(0);
        _status = MEDIA_STATE.STOPPED;
        return true;
    }

    /**
     * Releases the player; the SurfaceTexture stays for the next load.
     */
    public synchronized boolean unload() {
        if (_mediaPlayer != null) {
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
        _status = MEDIA_STATE.NOT_READY;
        return true;
    }

    public synchronized boolean deinit() {
        unload();
        if (_surfaceTexture != null) {
            _surfaceTexture.release();
            _surfaceTexture = null;
        }
        return true;
    }

    /**
     * Latches the newest video frame into the GL texture; runs on the renderer's GL thread.
     */
    public synchronized void updateVideoData() {
        if (_surfaceTexture != null && _frameAvailable) {
            _surfaceTexture.updateTexImage();
            _frameAvailable = false;
        }
    }

    public synchronized MEDIA_STATE getStatus() {
        return _status;
    }

    public synchronized int getCurrentPosition() {
        if (!isLoaded())
            return -1;
        return _mediaPlayer.getCurrentPosition();
    }

    public synchronized int getVideoWidth() {
        if (!isLoaded())
            return 0;
        return _mediaPlayer.getVideoWidth();
    }

    public synchronized int getVideoHeight() {
        if (!isLoaded())
            return 0;
        return _mediaPlayer.getVideoHeight();
    }

    public synchronized boolean isPlayableOnTexture() {
        return _type == MEDIA_TYPE.ON_TEXTURE_FULLSCREEN && _surfaceTexture != null && isLoaded();
    }

    public synchronized boolean isPlayableFullscreen() {
        return isLoaded();
    }

    public synchronized boolean ReachedEnd() {
        return _status == MEDIA_STATE.REACHED_END;
    }

    private boolean isLoaded() {
        return _mediaPlayer != null && _status != MEDIA_STATE.NOT_READY && _status != MEDIA_STATE.ERROR;
    }
}
