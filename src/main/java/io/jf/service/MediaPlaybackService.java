/*
 * Runs a media session behind a browser service so that system media controls and a foreground
 * notification can drive a player that lives outside this service. The player side sends session
 * commands (stateChanged, current, duration, setInfo, notification), which
 * MySessionCallback.onCommand handles. These update the shared stateBuilder and metadataBuilder
 * and rebuild the notification. User actions go back out as session events such as play, seekTo,
 * skipToNext, skipToPrevious and collect. getNotificationBuilder reads its title, text, favourite
 * flag and play state back from the session's own controller, so the session must be set up before
 * any notification is posted.
 */
package io.jf.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import uni.dcloud.io.uniplugin_module.R;

public class MediaPlaybackService extends MediaBrowserServiceCompat {
    /**
     * Used both as the log tag and as the media session tag in onCreate.
     */
    private final String LOG_TAG = "MediaPlaybackService";
    /**
     * Created in onCreate and released in onDestroy; every other member uses it, so none of them
     * may run before onCreate.
     */
    private MediaSessionCompat mediaSession;
    /**
     * Kept across updates so that each setState call carries over the action mask set in onCreate;
     * later calls change only the state, position and speed.
     */
    private PlaybackStateCompat.Builder stateBuilder;
    /**
     * Accumulates metadata: each command adds or overwrites keys and republishes the whole set, so
     * keys from an earlier setInfo or duration command persist.
     */
    private MediaMetadataCompat.Builder metadataBuilder;

    //广播接收
    private BroadcastReceiver mediaButtonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(LOG_TAG, "mediaButtonReceiver--" + intent.getAction());
            // The notification's collect button fires this broadcast, and it is relayed to session
            // clients as a collect event with no extras; the favourite icon changes only when a
            // later setInfo reports the new flag.
            if (intent.getAction().equals("media-play-collect")) {
                mediaSession.sendSessionEvent("collect", null);
            }
        }
    };

    private static final String MY_EMPTY_MEDIA_ROOT_ID = "empty_root_id";
    /**
     * Every caller of onGetRoot gets this root, but it has no children.
     */
    private static final String MY_MEDIA_ROOT_ID = "media_root_id";

    /**
     * Starts as the bundled logo and is replaced from a background thread by loadNotifyLargeIcon.
     */
    private Bitmap notifyLargeIcon;
    /**
     * Every startForeground call here uses this id, so each rebuild replaces the single
     * notification instead of adding another.
     */
    public static final int NOTIFY_ID = 126;
    /**
     * A new builder is created on each getNotificationBuilder call; this field only holds the
     * latest one.
     */
    private NotificationCompat.Builder mBuilder;

    @Override
    public void onCreate() {
        super.onCreate();
        mediaSession = new MediaSessionCompat(this, LOG_TAG);
        // These flags let the session receive media buttons and transport controls, which the
        // callback set below handles.
        mediaSession.setFlags(

                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS

                        | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS

        );
        stateBuilder = new PlaybackStateCompat.Builder().setActions(

                PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_PAUSE);
        // Starts paused at position 0 with speed 0, so the first notification shows the play
        // button.
        stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, 0, 0.0f);

        metadataBuilder = new MediaMetadataCompat.Builder();
        // Metadata and playback state are published here, before notificationInit, because
        // getNotificationBuilder reads both back from the session controller.
        mediaSession.setMetadata(metadataBuilder.build());
        mediaSession.setPlaybackState(stateBuilder.build());
        mediaSession.setCallback(new MySessionCallback());
        mediaSession.setActive(true);
        // Publishing the token lets browser clients connect to this session.
        setSessionToken(mediaSession.getSessionToken());

        IntentFilter filter = new IntentFilter();
        filter.addAction("media-play-collect");
        // Registered at runtime for the same implicit action that the collect button's intent
        // carries.
        registerReceiver(mediaButtonReceiver, filter);

        // Must come after the session setup above, because building the notification reads the
        // session's metadata and state.
        notificationInit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mediaButtonReceiver);
        mediaSession.release();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Media button intents from the notification's buttons arrive here and are dispatched to
        // the session callback.
        MediaButtonReceiver.handleIntent(mediaSession, intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Returns the same root for every caller.
        return new BrowserRoot(MY_MEDIA_ROOT_ID, null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        // The browse tree is always empty; playback is driven entirely through the session.
        result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());
    }

    protected void notificationInit() {
        notifyLargeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.player_logo);//初始封面
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; on older versions NotificationCompat
        // ignores the channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This id must match the one passed to the builder in getNotificationBuilder; low
            // importance keeps each repost from alerting.
            NotificationChannel channel = new NotificationChannel("channelId", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            channel.canBypassDnd();//可否绕过，请勿打扰模式
            channel.enableLights(true);//闪光
            channel.setSound(null, null);//设置无消息提示声
            channel.setBypassDnd(true);//设置可以绕过，请勿打扰模式
            notificationManager.createNotificationChannel(channel);
        }
        // Puts the service in the foreground with the initial notification as soon as it is
        // created.
        startForeground(NOTIFY_ID, getNotificationBuilder().build());
    }

    /**
     * Rebuilds the notification from the current session data and reposts it under the same id.
     */
    private void notification() {
        startForeground(NOTIFY_ID, getNotificationBuilder().build());
    }

    /**
     * Builds the whole notification from what the session controller reports right now, so a
     * change to metadata or state shows only after notification() runs.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        MediaControllerCompat controller = mediaSession.getController();
        MediaMetadataCompat mediaMetadata = controller.getMetadata();
        PlaybackStateCompat playbackState = controller.getPlaybackState();

        // Implicit broadcast received by mediaButtonReceiver; the button uses the collect2 icon
        // when the customer-collect metadata is the string 1, and collect1 otherwise.
        Intent collectIntent = new Intent();
        collectIntent.setAction("media-play-collect");

        mBuilder = new NotificationCompat.Builder(this, "channelId");
        // The launch activity is looked up by class name; if the lookup fails, the error is only
        // printed.
        Class<?> activity = null;
        try {
            activity = Class.forName("io.dcloud.PandoraEntryActivity");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // Title and text come from the custom keys filled by setInfo, so they are null until the
        // first setInfo.
        mBuilder.setContentTitle(mediaMetadata.getString("customer-title"))
                .setContentText(mediaMetadata.getString("customer-num"))
                .setLargeIcon(notifyLargeIcon)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, activity), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.player_logo)
                .setColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));

        // 添加一个按钮
        mBuilder.addAction(new NotificationCompat.Action(("1".equals(mediaMetadata.getString("customer-collect")) ? R.drawable.collect2 : R.drawable.collect1), "collect",
                PendingIntent.getBroadcast(this, 0, collectIntent, PendingIntent.FLAG_IMMUTABLE)))
                .addAction(new NotificationCompat.Action(R.drawable.pre, "pre", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)));

        // The middle button shows pause while playing and play otherwise, so it always offers the
        // opposite action.
        if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            mBuilder.addAction(new NotificationCompat.Action(R.drawable.pause, "pause", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PAUSE)));
        } else {
            mBuilder.addAction(new NotificationCompat.Action(R.drawable.start, "start", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY)));

        }

        // Buttons are added in the order collect (0), previous (1), play or pause (2), next (3);
        // setShowActionsInCompactView(1, 2, 3) depends on that order, so inserting a button would
        // change which buttons the compact view shows.
        mBuilder.addAction(new NotificationCompat.Action(R.drawable.next, "next", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)))
                // 添加样式
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken())
                        .setShowActionsInCompactView(1, 2, 3)
                        .setShowCancelButton(false)
                );

        return mBuilder;
    }

    /**
     * Changes only the state, keeping position and speed, then reposts the notification; when the
     * state is unchanged it does nothing, which avoids a redundant repost.
     */
    private void notifyPlayState(int state) {
        MediaControllerCompat controller = mediaSession.getController();
        PlaybackStateCompat playbackState = controller.getPlaybackState();
        if (state != playbackState.getState()) {
            stateBuilder.setState(state, playbackState.getPosition(), playbackState.getPlaybackSpeed());
            mediaSession.setPlaybackState(stateBuilder.build());
            notification();
        }
    }

    /**
     * Starts a new thread on each call, fetches the cover and reposts the notification with it; a
     * malformed URL stops before connecting, and other exceptions are printed while the previous
     * icon stays.
     */
    public void loadNotifyLargeIcon(String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                URL fileUrl = null;
                try {
                    fileUrl = new URL(url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    HttpURLConnection conn = (HttpURLConnection) fileUrl.openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    notifyLargeIcon = BitmapFactory.decodeStream(is);
                    is.close();
                    // Runs on this worker thread, after the icon field has been replaced.
                    notification();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Handles both the player side's commands and the transport controls coming from buttons and
     * controllers.
     */
    class MySessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            super.onCommand(command, extras, cb);
            Log.i(LOG_TAG, "onCommand--" + command);
            if ("stateChanged".equals(command)) {
                // A value of 3 maps to playing; any other value, including a missing key, which
                // reads as 0, maps to paused.
                int state = extras.getInt("state") == 3 ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
                notifyPlayState(state);
            } else if ("current".equals(command)) {
                long current = extras.getLong("current");
                MediaControllerCompat controller = mediaSession.getController();
                PlaybackStateCompat playbackState = controller.getPlaybackState();
                // Only the position moves; state and speed are kept, and the notification is not
                // rebuilt.
                stateBuilder.setState(playbackState.getState(), current, playbackState.getPlaybackSpeed());
                mediaSession.setPlaybackState(stateBuilder.build());
            } else if ("duration".equals(command)) {
                long duration = extras.getLong("duration");
                // Goes into the standard duration key only; the notification is not reposted.
                metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
                mediaSession.setMetadata(metadataBuilder.build());
            } else if ("setInfo".equals(command)) {
                // Expects a serialized HashMap under info; if it is absent, nothing changes.
                HashMap<String, Object> info = (HashMap<String, Object>) extras.getSerializable("info");
                if (info != null) {
                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, (String) info.get("title"));
                    // Concatenating with an empty string turns a missing value into the text null,
                    // for example a map without num shows "null", whereas the display title above
                    // keeps a real null.
                    metadataBuilder.putString("customer-title", info.get("title") + "");
                    metadataBuilder.putString("customer-num", info.get("num") + "");
                    metadataBuilder.putString("customer-collect", info.get("collect") + "");
                    mediaSession.setMetadata(metadataBuilder.build());
                    // The text is posted first, and the cover download reposts again once the
                    // image arrives.
                    notification();
                    if (info.get("cover") != null)
                        loadNotifyLargeIcon(info.get("cover").toString());
                }
            } else if ("notification".equals(command)) {
                // Lets the player side force a repost without changing any data.
                notification();
            }
        }

        @Override
        public void onSeekTo(long pos) {
            super.onSeekTo(pos);
            Bundle bundle = new Bundle();
            bundle.putLong("pos", pos);
            // The seek is not applied here; the position goes out as pos in a seekTo event, and
            // the session position changes only when a current command reports it.
            mediaSession.sendSessionEvent("seekTo", bundle);
            Log.i(LOG_TAG, "onSeekTo--" + pos);
        }

        @Override
        public void onPlay() {
            super.onPlay();
            Log.i(LOG_TAG, "onPlay");
            // The playback state is not changed here; it stays paused until a stateChanged command
            // arrives.
            mediaSession.sendSessionEvent("play", null);
        }

        @Override
        public void onPause() {
            super.onPause();
            Log.i(LOG_TAG, "onPause");
            // Unlike play, pause sends no event to clients; it only marks the session paused and
            // refreshes the notification.
            notifyPlayState(PlaybackStateCompat.STATE_PAUSED);
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            Log.i(LOG_TAG, "onSkipToNext");
            mediaSession.sendSessionEvent("skipToNext", null);
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            Log.i(LOG_TAG, "onSkipToPrevious");
            mediaSession.sendSessionEvent("skipToPrevious", null);
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            // Custom actions are only logged.
            super.onCustomAction(action, extras);
            Log.i(LOG_TAG, "onCustomAction");
        }
    }
}
