package com.fenlerel.connect.client.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.fenlerel.connect.client.utils.MatrixUtils;

/**
 * Дополнительно поверх MediaPlayer
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * Возможные состояния MediaPlayer
     */
    public enum PlayerState {
        UNINITIALIZED, PLAY, STOP, PAUSE, END
    }

    /**
     * Описанная точка принудительного центрирования видео
     */
    private static class TimedCue {
        /**
         * Время, в мсек., от начала воспроизведения, с которого применяется точка
         */
        protected int timeMs;
        /**
         * Координаты нового центра видео
         */
        protected PointF position;

        public TimedCue(int timeMs, PointF position) {
            this.timeMs = timeMs;
            this.position = position;
        }
    }

    /**
     * Эвент при изменении размеров видео
     */
    public interface VideoSizeListener {
        void onVideoSizeChanged(TextureVideoView player, float width, float height);
    }

    /**
     * Эвенты состояния MediaPlayer
     */
    public interface MediaPlayerListener {

    }

    /**
     * Playback starts only when dataSourceSet, ready and surfaceReady are all true and
     * playRequested is set. Whichever of these arrives last calls play().
     */
    private PlayerState playerState;

    private boolean playRequested;

    private boolean ready;
    private boolean surfaceReady;
    private boolean dataSourceSet;

    private MediaPlayer mediaPlayer;
    private Surface surface;
    /**
     * Index of the next cue to apply. Only this cue is checked, so cues must be added in ascending
     * timeMs order, or a later-time cue will hold back the ones after it.
     */
    private int cueIndex;
    private float videoWidth, videoHeight;
    private List cues = new ArrayList<>();

    private VideoSizeListener videoSizeListener;

    /**
     * constructors
     *
     * @param context
     * @param attrs
     */
    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextureVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    /**
     * if the time is right, perform one cue and increase the cue index
     */
    private void applyDueCue() {
        // At most one cue is applied per call. With cues at 0 and 500 ms and the position at 600
        // ms, one frame applies the first cue and the next frame applies the second.
        if (cueIndex < cues.size()) {
            TimedCue timedCue = (TimedCue) cues.get(cueIndex);
            if (timedCue.timeMs <= getPosition()) {
                cueIndex++;
                setCenter(timedCue.position);
            }
        }
    }

    // recreate the player
    private void resetPlayer() {
        // The same MediaPlayer instance is reused. reset() returns it to the idle state, so a new
        // data source can be set. The cues and cueIndex are kept.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        } else {
            mediaPlayer.reset();
        }
        ready = false;
        playRequested = false;
        playerState = PlayerState.UNINITIALIZED;
    }

    /**
     * video view common initialization
     */
    private void init() {

        resetPlayer();

        // Surface availability is one of the conditions for starting playback, so this view
        // listens for it itself.
        setSurfaceTextureListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mediaPlayer == null) {
            resetPlayer();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        dataSourceSet = false;
        ready = false;
    }

    /**
     * player can be set up when the video is known
     */
    private void setupPlayer() {

        try {
            // for fitting the texture with the video proportions
            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    // Stored for setCenter. These stay 0 until the first size callback arrives.
                    videoWidth = width;
                    videoHeight = height;
                    if (null != videoSizeListener) {
                        videoSizeListener.onVideoSizeChanged(TextureVideoView.this, videoWidth, videoHeight);
                    }

                    // A size change also tries the next due cue, because the centering depends on
                    // the video size.
                    advanceCues();
                }
            });

            // indicate the player has reached its end
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // END makes the next play() seek back to 0 before starting.
                    playerState = PlayerState.END;
                }
            });

            // start preparing the player
            mediaPlayer.prepareAsync();

            // start playback when prepared, if it was requested
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    ready = true;
                    // If the surface is not ready yet, onSurfaceTextureAvailable starts the
                    // requested playback instead.
                    if (playRequested && surfaceReady) {
                        play();
                    }
                }
            });
        } catch (IllegalArgumentException e) {
            e.getMessage();
        } catch (SecurityException e) {
            e.getMessage();
        } catch (IllegalStateException e) {
            e.toString();
        }
    }

    /**
     * advance the matrix if it's time
     */
    private void advanceCues() {
        applyDueCue();
    }

    /**
     * computes and sends a matrix for shifting the center of a texture
     *
     * @param center the new center coordinates
     */
    private void setCenter(PointF center) {
        // RectF- floating point Rect
        RectF bounds = new RectF(0, 0, getWidth(), getHeight());
        // The center is given in video pixel coordinates, that is, within 0..videoWidth by
        // 0..videoHeight.
        Matrix fittingDisplayToMedia = MatrixUtils.rectToRect(bounds, MatrixUtils.fitRect(bounds, getVideoWidth(), getVideoHeight()));
        Matrix fittingMediaToDisplay = MatrixUtils.rectToRect(new RectF(0.0f, 0.0f, getVideoWidth(), getVideoHeight()), bounds);
        PointF point = MatrixUtils.mapPoint(center, MatrixUtils.concat(new Matrix[]{fittingMediaToDisplay, fittingDisplayToMedia}));
        // The target is the view center, using integer halves. A width of 1081 gives 540.
        setTransform(MatrixUtils.concat(new Matrix[]{fittingDisplayToMedia, MatrixUtils.translate(point.x, point.y, getWidth() / 2, getHeight() / 2)}));

    }

    /**
     * Returns the duration of the file in milliseconds.
     *
     * @return the duration in milliseconds.
     */
    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    /**
     * Returns the current position of the video being played.
     *
     * @return current playback position in milliseconds.
     */
    protected int getPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public float getVideoHeight() {
        return videoHeight;
    }

    public float getVideoWidth() {
        return videoWidth;
    }

    /**
     * Adds an adjusting rectangle in the instant after a defined time
     *
     * @param timeMs the ms offset from the beginning
     * @param center the new center point
     * @return true
     */
    public boolean addCue(int timeMs, PointF center) {
        // ArrayList.add always returns true. Cues are expected in ascending time order.
        return cues.add(new TimedCue(timeMs, center));
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
        surface = new Surface(st);
        mediaPlayer.setSurface(surface);
        surfaceReady = true;

        // Playback starts here only if a source is set, play was requested and preparation has
        // finished.
        if (dataSourceSet) {
            if (playRequested) {
                if (ready) {
                    play();
                }
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        // With true, TextureView releases the SurfaceTexture itself.
        surfaceReady = false;
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(null);
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture st) {
        // The cue check runs once per rendered frame.
        applyDueCue();
    }

    /**
     * Start the video's playback.
     */
    public void play() {
        // A call to play() before a data source is set is ignored and is not remembered. Once a
        // source is set, the request is kept until the player is prepared and the surface exists.
        if (dataSourceSet) {
            playRequested = true;
            if (ready && surfaceReady) {
                if (playerState != PlayerState.PLAY) {
                    if (playerState == PlayerState.PAUSE) {
                        playerState = PlayerState.PLAY;
                        mediaPlayer.start();
                    } else if (playerState == PlayerState.END || playerState == PlayerState.STOP) {
                        playerState = PlayerState.PLAY;
                        // END and STOP restart the video from the beginning.
                        mediaPlayer.seekTo(0);
                        mediaPlayer.start();
                    } else {
                        playerState = PlayerState.PLAY;
                        mediaPlayer.start();
                    }
                }
            }

        }
    }

    /**
     * @param stringPath sets up the MediaPlayer with a video source
     */

    public void setDataSource(String stringPath) {

        // The reset clears ready and playRequested, so play() has to be called again for the new
        // source.
        resetPlayer();

        try {
            mediaPlayer.setDataSource(stringPath);
            dataSourceSet = true;
            setupPlayer();
        } catch (IOException e) {
            e.getMessage();
        }
    }

    /**
     * @param afd sets up the MediaPlayer with a video source
     */
    public void setDataSource(AssetFileDescriptor afd) {

        resetPlayer();

        try {
            // Offset and length select the asset's range inside a shared file descriptor.
            long startOffset = afd.getStartOffset();
            long length = afd.getLength();
            mediaPlayer.setDataSource(afd.getFileDescriptor(), startOffset, length);
            dataSourceSet = true;
            setupPlayer();
        } catch (IOException e) {
            e.getMessage();
        }
    }


    /**
     * Sets the player to be looping or non-looping.
     *
     * @param looping true to loop the playback
     * @see android.media.MediaPlayer
     */
    public void setLooping(boolean looping) {
        // While looping, MediaPlayer does not report completion, so the state never becomes END.
        mediaPlayer.setLooping(looping);
    }

    /**
     * @param mediaPlayerListener see MediaPlayerListener for details
     */
    public void setMediaPlayerListener(MediaPlayerListener mediaPlayerListener) {
        // the listener is not stored
    }

    /**
     * @param videoSizeListener see videoSizeListener
     */
    public void setVideoSizeListener(VideoSizeListener videoSizeListener) {
        // Passing null stops the size notifications.
        this.videoSizeListener = videoSizeListener;
    }
}
