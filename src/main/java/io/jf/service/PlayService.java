/*
 * Keeps a MediaPlayer looping a bundled asset, starting playback as soon as the service is created
 * and stopping only when it is destroyed. A receiver registered by the service reposts a
 * notification supplied from outside as the foreground one when asked to. For each of the four
 * notification button broadcasts it gives a short vibration instead. Binding returns a PlayBinder
 * whose getPlayService lets the client reach the service and hand in that notification object.
 */
package io.jf.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

import io.jf.notify.AliPlayerNotification;

import java.io.IOException;

public class PlayService extends Service {
    /**
     * Action that makes the receiver repost the foreground notification; it is public so senders
     * can use the same string.
     */
    public static String Notification_Notify = "PlayService-Notification";
    private MediaPlayer mPlayer;
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only this action reposts; the four button actions registered in onCreate fall to the
            // 150 millisecond vibration.
            if (Notification_Notify.equals(intent.getAction())) {
                setNotification();
            } else {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(150);
            }
        }
    };
    private AliPlayerNotification aliPlayerNotification;

    @Override
    public void onCreate() {
        super.onCreate();
        mPlayer = new MediaPlayer();
        // All four callbacks use the same listener class, which holds no state, so a separate
        // instance per setter behaves the same as one shared instance.
        mPlayer.setOnPreparedListener(new MediaPlayerListener());
        mPlayer.setOnCompletionListener(new MediaPlayerListener());
        mPlayer.setOnInfoListener(new MediaPlayerListener());
        mPlayer.setOnErrorListener(new MediaPlayerListener());
        IntentFilter filter = new IntentFilter();
        filter.addAction(Notification_Notify);
        filter.addAction("Broadcast_AliPlayerNotification_Pre");
        filter.addAction("Broadcast_AliPlayerNotification_Play");
        filter.addAction("Broadcast_AliPlayerNotification_Nex");
        filter.addAction("Broadcast_AliPlayerNotification_Collect");
        registerReceiver(broadcastReceiver, filter);
        // Playback starts as soon as the service is created, whether or not anyone binds.
        play();
    }

    private void play() {
        try {
            AssetManager am = getResources().getAssets();
            AssetFileDescriptor afd = am.openFd("bgm.mp3");
            // reset returns the player to the idle state that setDataSource requires, so play can
            // run again on a player that was already used.
            mPlayer.reset();
            // Offset and length select the asset's bytes within the file descriptor that openFd
            // returns.
            mPlayer.setDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength());
            afd.close();
            // prepare blocks until the source is ready, and onPrepared then starts playback; an
            // IOException leaves the player silent and is only printed.
            mPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void setNotification() {
        // Does nothing until setAliPlayerNotification supplies a notification; id 123 is separate
        // from the 126 used by MediaPlaybackService.
        if (aliPlayerNotification == null) return;
        startForeground(123, aliPlayerNotification.getNotification());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is created for each bind; clients reach the service itself through
        // getPlayService.
        return new PlayBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);
        // The null check and the reset to null make a second teardown harmless.
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }

    public void setAliPlayerNotification(AliPlayerNotification aliPlayerNotification) {
        this.aliPlayerNotification = aliPlayerNotification;
    }

    public class MediaPlayerListener implements MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
            MediaPlayer.OnInfoListener {
        @Override
        public void onPrepared(MediaPlayer mp) {

            //准备完成,
            Log.i("MediaPlayer--", "onPrepared");
            mp.start();
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            Log.i("MediaPlayer--", "onCompletion");
            //播放完成，继续播放
            mp.start();
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.i("MediaPlayer--", "onError");
            // Returning false tells MediaPlayer that the error was not handled here.
            return false;
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            Log.i("MediaPlayer--", "onInfo--" + what);
            return false;
        }
    }

    public class PlayBinder extends Binder implements PlayController {


        @Override
        public void playMusic(String url, String title) {

        }

        public PlayService getPlayService() {
            return PlayService.this;
        }

        @Override
        public void updateMusicNotification() {

        }

        @Override
        public void playLocalMusic(String url, String title) {

        }

        @Override
        public void playMusic(int index) {

        }

        @Override
        public void start() {

        }

        @Override
        public void pause() {

        }

        @Override
        public void stop() {
        }

        @Override
        public void playNext() {
        }

        @Override
        public void playPrevious() {
        }

        @Override
        public void changePlayModel() {

        }

        @Override
        public int getPlayModel() {
            return 0;
        }

        @Override
        public boolean getPlayState() {
            return false;
        }

        @Override
        public int getCurrentMusicPosition() {
            return 0;
        }

        @Override
        public boolean isPrepare() {
            return false;
        }

        @Override
        public int getProgress() {
            return 0;
        }

        @Override
        public int getDuration() {
            return 0;
        }

        @Override
        public void setProgress(int position) {
        }

        @Override
        public void deleteMusic(int index) {
        }

        @Override
        public void deleteMusicAll() {
        }


    }
}
