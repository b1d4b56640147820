/*
 * Calls each stored listener with no null check, so the state listener must be set before
 * setDataSource, and the others before playback can reach them. A state is reported only when it
 * differs from the last one, so repeating a call such as pause reports nothing.
 */
package com.aliyun.player;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.bean.InfoCode;
import com.aliyun.player.source.UrlSource;
import com.aliyun.player.source.VidAuth;

import java.io.IOException;

/**
 * Stand-in for the AliPlayer SDK's player, which no registry here serves. It hands the playing on
 * to android.media.MediaPlayer and reports each state (0 idle, 1 initialized, 2 prepared,
 * 3 started, 4 paused, 5 stopped, 6 completion, 7 error), the position once a second while
 * started, the buffered position, the completion and errors. The VOD service can't be had here:
 * a VidAuth plays from the URL in the system property aliplayer.vod.url, followed by its vid.
 */
public class AliPlayer {
    private static final int INITIALIZED = 1, PREPARED = 2, STARTED = 3, PAUSED = 4, STOPPED = 5, COMPLETION = 6, ERROR = 7;

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable positionUpdate = new Runnable() {
        @Override
        public void run() {
            onInfoListener.onInfo(new InfoBean(InfoCode.CurrentPosition, mediaPlayer.getCurrentPosition()));
            handler.postDelayed(this, 1000);
        }
    };
    private IPlayer.OnErrorListener onErrorListener;
    private IPlayer.OnCompletionListener onCompletionListener;
    private IPlayer.OnPreparedListener onPreparedListener;
    private IPlayer.OnInfoListener onInfoListener;
    private IPlayer.OnStateChangedListener onStateChangedListener;
    private String url;
    private boolean prepared;
    private boolean loop;
    private int state;

    AliPlayer() {
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            setState(PREPARED);
            onPreparedListener.onPrepared();
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            handler.removeCallbacks(positionUpdate);
            setState(COMPLETION);
            onCompletionListener.onCompletion();
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            error(what, "MediaPlayer error " + what + ", " + extra);
            return true;
        });
        mediaPlayer.setOnBufferingUpdateListener((mp, percent) ->
                onInfoListener.onInfo(new InfoBean(InfoCode.BufferedPosition, getDuration() * percent / 100)));
    }

    public void setDataSource(UrlSource source) {
        url = source.getUri();
        setState(INITIALIZED);
    }

    public void setDataSource(VidAuth source) {
        boolean authorized = !TextUtils.isEmpty(source.getVid()) && !TextUtils.isEmpty(source.getPlayAuth());
        url = authorized ? System.getProperty("aliplayer.vod.url", "http://localhost:8080/vod/") + source.getVid() : null;
        setState(INITIALIZED);
    }

    /** Prepares asynchronously; onPrepared follows. */
    public void prepare() {
        handler.removeCallbacks(positionUpdate);
        prepared = false;
        if (url == null) {
            error(MediaPlayer.MEDIA_ERROR_UNSUPPORTED, "no playable source");
            return;
        }
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(url);
            mediaPlayer.setLooping(loop);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            error(MediaPlayer.MEDIA_ERROR_UNSUPPORTED, e.toString());
        }
    }

    /** A player that is not prepared, a stopped one among them, is prepared first. */
    public void start() {
        if (!prepared) {
            prepare();
            return;
        }
        mediaPlayer.start();
        setState(STARTED);
        handler.removeCallbacks(positionUpdate);
        handler.postDelayed(positionUpdate, 1000);
    }

    public void pause() {
        mediaPlayer.pause();
        handler.removeCallbacks(positionUpdate);
        setState(PAUSED);
    }

    public void stop() {
        if (prepared) mediaPlayer.stop();
        prepared = false;
        handler.removeCallbacks(positionUpdate);
        setState(STOPPED);
    }

    /** Accurate, the only mode, seeks to the closest frame. */
    public void seekTo(long msec, IPlayer.SeekMode mode) {
        // This stub ignores the mode, and every seek goes to the closest frame. The SDK's player
        // also takes an inaccurate mode, which seeks to a nearby key frame instead.
        mediaPlayer.seekTo(msec, MediaPlayer.SEEK_CLOSEST);
    }

    /** Accurate seeks already go to the closest frame, so there is no delay to bound. */
    public void setMaxAccurateSeekDelta(int delta) {
    }

    public void setSpeed(float speed) {
        mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
        mediaPlayer.setLooping(loop);
    }

    public boolean isLoop() {
        return loop;
    }

    /** 0 until prepared. */
    public long getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public void release() {
        handler.removeCallbacks(positionUpdate);
        mediaPlayer.release();
    }

    public void setOnErrorListener(IPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnCompletionListener(IPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnPreparedListener(IPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnInfoListener(IPlayer.OnInfoListener listener) {
        onInfoListener = listener;
    }

    public void setOnStateChangedListener(IPlayer.OnStateChangedListener listener) {
        onStateChangedListener = listener;
    }

    private void setState(int newState) {
        if (state == newState) return;
        state = newState;
        onStateChangedListener.onStateChanged(newState);
    }

    private void error(int code, String msg) {
        handler.removeCallbacks(positionUpdate);
        setState(ERROR);
        onErrorListener.onError(new ErrorInfo(code, msg));
    }
}
