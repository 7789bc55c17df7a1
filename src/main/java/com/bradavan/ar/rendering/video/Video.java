/*
 * Drives one TexturePlayback helper for a scene video and keeps the state needed to rebuild it:
 * seek position, whether it was playing, and a pending-load flag. init creates the helper and only
 * flags a load, which createVideoSurface (once a GL texture is known) or checkReload then
 * performs. pause and pause_activity unload the helper and flag the load again, so the next
 * createVideoSurface or checkReload restores the saved position and play state. close destroys the
 * helper, after which the methods that check for a helper do nothing until init runs again.
 */
package com.bradavan.ar.rendering.video;

import android.app.Activity;

public class Video {

	private TexturePlayback mVideoPlayerHelper = null;
    /**
     * Position handed to load and to play on texture; -1 is its value before any position is saved
     * and after close.
     */
    private int mSeekPosition = -1;
    public boolean mWasPlaying;
    public boolean mPlayOnStart;
    public String mMediaId = "";
    public String mMediaUrl = "";
    public String mMediaSource = "";
    /**
     * GL texture name given to setupSurfaceTexture; init and setGLTexture set it, and reset reuses
     * it.
     */
    private int glTexture = -1;
    /**
     * Playback mode passed to load; createVideoSurface drops it to FULLSCREEN when the surface
     * texture cannot be set up.
     */
    public TexturePlayback.MEDIA_TYPE mCanRequestType = TexturePlayback.MEDIA_TYPE.ON_TEXTURE_FULLSCREEN;
    public boolean mActive = false;
    public boolean isPlaying = false;
    public Activity mActivity = null;
    /**
     * Delegates directly to the helper, so init must have run first.
     */
    public boolean isPlayableFullscreen() { return  mVideoPlayerHelper.isPlayableFullscreen(); }
    /**
     * True while a load is owed to the helper. It is set by init, pause, pause_activity and the
     * error path of play, and cleared once load is called.
     */
    public boolean mLoadRequested = false;
    public String mVideoID = "";
    public String mSceneID = "";

    public boolean isPlayingMovie(String moviename)
    {
        if (mMediaSource.compareTo(moviename) == 0)
            return true;
        return false;
    }

    /**
     * mPlayOnStart keeps the play intent across reset, because close clears mWasPlaying.
     */
    public void setData(int seek, boolean wasplaying)
    {
        mSeekPosition = seek;
        mWasPlaying = wasplaying;
        mPlayOnStart = wasplaying;
    }

    /**
     * Rebuilds the helper with the stored activity and texture, rewinds to 0 and restores the play
     * state from mPlayOnStart. The new media is loaded only by the next createVideoSurface or
     * checkReload.
     */
    public void reset(String mediaId,String mediaUrl)
    {
        close();
        init(mediaId,mediaUrl,mActivity,glTexture);
        setData(0, mPlayOnStart);
    }

    public void init(String mediaId,String mediaUrl, Activity act, int gltxt)
    {
        mVideoPlayerHelper = new TexturePlayback();
        mVideoPlayerHelper.init(act);
        mActivity = act;
        glTexture = gltxt;
        mMediaId = mediaId;
        mMediaUrl = mediaUrl;
        mActive = true;
        mLoadRequested = true;
    }

    public void setGLTexture(int gltxt)
    {
        glTexture =  gltxt;
    }

    /**
     * Acts only when isPlaying is set, which within this class happens only through a fullscreen
     * play(true). It saves position and playing state from on-texture playback, then unloads the
     * helper and flags a reload.
     */
    public void pause_activity()
    {
        if (isPlaying)
        {
            if (mVideoPlayerHelper != null && mVideoPlayerHelper.isPlayableOnTexture())
            {
                mSeekPosition = mVideoPlayerHelper.getCurrentPosition();
                mWasPlaying = mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING;
            }
            if (mVideoPlayerHelper != null)
            {
                mVideoPlayerHelper.unload();
                mLoadRequested = true;
            }
            isPlaying = false;
        }
    }

    /**
     * Each call sets up the surface texture again and reselects the mode. The load happens only
     * when one is pending, so repeated calls do not reload.
     */
    public void createVideoSurface()
    {
        if (mVideoPlayerHelper != null)
        {
            // Tell the video player to play on a texture
            if (!mVideoPlayerHelper.setupSurfaceTexture(glTexture))
                mCanRequestType = TexturePlayback.MEDIA_TYPE.FULLSCREEN;
            else
                mCanRequestType = TexturePlayback.MEDIA_TYPE.ON_TEXTURE_FULLSCREEN;

            if (mLoadRequested)
            {
                mVideoPlayerHelper.load(mMediaId, mMediaUrl, mCanRequestType, mWasPlaying, mSeekPosition);
                mLoadRequested = false;
            }
        }
    }

    /**
     * Performs a pending load with the last chosen mode, without touching the surface texture.
     */
    public void checkReload()
    {
        if ((mVideoPlayerHelper != null))
        {
            if (mLoadRequested)
            {
                mVideoPlayerHelper.load(mMediaId, mMediaUrl, mCanRequestType, mWasPlaying, mSeekPosition);
                mLoadRequested = false;
            }
        }
    }

    public void pause_video()
    {
        if ((mVideoPlayerHelper != null) && mVideoPlayerHelper.isPlayableOnTexture())
        {
            // If the movie is playing on texture, pause it
            if (mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING)
                mVideoPlayerHelper.pause();
        }
    }

    public boolean isVideoPlaying()
    {
        if ((mVideoPlayerHelper != null) && mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING)
            return true;
        else
            return false;
    }

    public boolean isVideoPlayingorNotReady()
    {
        if ((mVideoPlayerHelper != null) && (mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING || mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.NOT_READY))
            return true;
        else
            return false;
    }


    /**
     * Fullscreen starts from -1 and records the result in isPlaying. On texture this toggles: a
     * paused, ready, stopped or finished video plays, and a playing one pauses. If texture
     * playback is unavailable it falls back to fullscreen, and on ERROR it requests a reload and
     * attempts it immediately.
     */
    public void play(boolean fullscreen)
    {
        if (mVideoPlayerHelper != null)
        {
            if (fullscreen)
            {
                if (mVideoPlayerHelper.isPlayableFullscreen())
                    isPlaying = mVideoPlayerHelper.play(true, -1);
            }
            else
            {
                // Here we try to play the video on the ImageTarget
                // If the path is incorrect or the video cannot be loaded,
                // we revert to fullscreen playback

                if (mVideoPlayerHelper.isPlayableOnTexture())
                {
                    // If the movie is ready to start playing or it has reached the end
                    // of playback we start movie playback from the current position
                    if ((mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PAUSED)
                            || (mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.READY)
                            || (mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.STOPPED)
                            || (mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.REACHED_END))
                    {
                        // If the video had reached the end then rewind to beginning and play
                        if (mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.REACHED_END)
                        {
                            mSeekPosition = 0;
                        }
                        else
                        {
                            // Resumes slightly before the current position: at 5000 the seek is
                            // 4900.
                            mSeekPosition = mVideoPlayerHelper.getCurrentPosition()-100;
                        }
                        mVideoPlayerHelper.play(false, mSeekPosition);
                    }
                    // If the movie is playing, pause it
                    else if (mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING)
                    {
                        mVideoPlayerHelper.pause();

                    }
                }
                else if (mVideoPlayerHelper.isPlayableFullscreen())
                {
                    mVideoPlayerHelper.play(true, -1);

                }
                else if (mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.ERROR)
                {
                    mLoadRequested = true;
                    checkReload();
                }
            }
        }
    }


    /**
     * Returns true whenever texture playback is possible, and pulls new video data only while
     * playing. False means there is no helper or no texture playback.
     */
    public boolean update()
    {

        if (mVideoPlayerHelper != null)
        {
            if (mVideoPlayerHelper.isPlayableOnTexture())
            {
                if (mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING)
                {
                    mVideoPlayerHelper.updateVideoData();
                }
                return true;
            }
        }
        return false;
    }

    public TexturePlayback getVideo()
    {
        return mVideoPlayerHelper;
    }

    /**
     * Only the seek position and was-playing flag are reset; mLoadRequested, mActive and isPlaying
     * keep their values.
     */
    public void close()
    {
        if (mVideoPlayerHelper != null) {
            mVideoPlayerHelper.deinit();
        }
        mVideoPlayerHelper = null;
        mSeekPosition = -1;
        mWasPlaying = false;

    }


    /**
     * Only stores values used by the next load; nothing is loaded here.
     */
    public void resume(int seek, boolean play)
    {
        mSeekPosition = seek;
        mWasPlaying = play;
    }

    public void pause()
    {
        if (mVideoPlayerHelper != null)
        {

            // Position and status are read before pause() so that mWasPlaying records whether the
            // video was playing beforehand.
            if (mVideoPlayerHelper.isPlayableOnTexture())
            {
                mSeekPosition = mVideoPlayerHelper.getCurrentPosition();
                mWasPlaying = (mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING);
            }

            mVideoPlayerHelper.pause();

            // We also need to release the resources used by the helper, though
            // we don't need to destroy the whole object:
            mVideoPlayerHelper.unload();
            mLoadRequested = true;
            isPlaying = false;
        }
    }

    public void stop()
    {
        if (mVideoPlayerHelper != null)
        {

            // Unlike pause, this keeps the helper loaded and does not flag a reload. Position and
            // status are read after stopping.
            mVideoPlayerHelper.stop();

            if (mVideoPlayerHelper.isPlayableOnTexture())
            {
                mSeekPosition = mVideoPlayerHelper.getCurrentPosition();
                mWasPlaying = (mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING);
            }
            isPlaying = false;
        }
    }



    /**
     * Delegates directly to the helper, so init must have run first.
     */
    public boolean ReachedEnd()
    {
        return  mVideoPlayerHelper.ReachedEnd();
    }

}
