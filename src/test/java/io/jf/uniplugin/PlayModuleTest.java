/*
 * Checks PlayModule against the hosts that PlayModuleHost imitates. The module binds to
 * MediaPlaybackService, sends events to a JS side that records them as strings, and drives the
 * service's media session and notification. setUp gives each test a fresh host, and simulated time
 * moves only through idle. The assertions read the recorded events, the posted notification, the
 * session's metadata and playback state, and the sources the media player was asked to open.
 */
package io.jf.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import io.jf.service.MediaPlaybackService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import uni.dcloud.io.uniplugin_module.R;

@RunWith(RobolectricTestRunner.class)
public class PlayModuleTest {
    private static final String URL = "http://localhost/song.mp3";
    private PlayModuleHost host;

    @Before
    public void setUp() {
        host = new PlayModuleHost();
    }

    /** initPlayer, then playWithUrl until the player has played for one second. */
    private void playing() {
        host.module.initPlayer(new JSONObject());
        host.idle(0);
        host.module.playWithUrl(URL);
        // The host gives each source a 100 ms preparation delay, so playback starts at 100 ms and
        // reaches position 1000 at 1100 ms, just after the first once-a-second position report.
        // Clearing the events then leaves each test only the events it causes itself.
        host.idle(1100);
        host.events.clear();
    }

    private static String state(int state) {
        // Builds the string the recording JS side stores for a state event, such as aliPayerEvent
        // {msg=3, code=state} for started.
        return "aliPayerEvent {msg=" + state + ", code=state}";
    }

    private MediaControllerCompat sessionController() throws Exception {
        return new MediaControllerCompat(host.app, host.service.get().getSessionToken());
    }

    private String playButton() {
        // Index 2 is the play button, whose title reads start while not playing and pause while
        // playing.
        return host.notification().actions[2].title.toString();
    }

    @Test
    public void initPlayerConnectsToTheServiceWhoseNotificationShowsStart() {
        host.module.initPlayer(new JSONObject());
        host.idle(0);

        assertNotNull(ReflectionHelpers.getField(host.module, "mediaController"));
        assertEquals("start", playButton());
        // With notifications enabled, initPlayer opens no settings screen.
        assertNull(shadowOf(host.page).getNextStartedActivity());
    }

    @Test
    public void initPlayerWithNotificationsDisabledOpensTheirSettings() {
        shadowOf(host.notificationManager).setNotificationsEnabled(false);
        // No idle comes before the check, so the settings activity must be started within
        // initPlayer itself.
        host.module.initPlayer(new JSONObject());

        Intent settings = shadowOf(host.page).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        // The test expects both the older app_package and app_uid extras and the EXTRA_APP_PACKAGE
        // key.
        assertEquals(host.app.getPackageName(), settings.getStringExtra("app_package"));
        assertEquals(host.app.getApplicationInfo().uid, settings.getIntExtra("app_uid", -1));
        assertEquals(host.app.getPackageName(), settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }

    @Test
    public void playWithUrlPlaysAndTellsTheServiceStateDurationAndInfo() throws Exception {
        host.module.initPlayer(new JSONObject());
        host.idle(0);
        host.module.playWithUrl(URL);
        host.idle(500);

        // Initialized, prepared and started arrive in that order within 500 ms, the 100 ms
        // preparation delay included.
        assertEquals(Arrays.asList(state(1), state(2), state(3)), host.events);
        assertEquals(DataSource.toDataSource(URL), host.mediaSources.get(0));
        assertEquals("pause", playButton());
        MediaMetadataCompat metadata = sessionController().getMetadata();
        assertEquals(PlayModuleHost.MEDIA_MS, metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        assertNotNull(metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE));
        // The notification title must match the session's display title, whatever that title is.
        assertEquals(metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE), host.notification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void playWithVidAuthPlaysTheVideoId() {
        host.module.initPlayer(new JSONObject());
        host.idle(0);
        host.module.play("vid1", "auth");
        host.idle(500);

        assertTrue(host.events.contains(state(3)));
        // With the aliplayer.vod.url property unset, the vid is appended to the default base URL.
        assertEquals(DataSource.toDataSource("http://localhost:8080/vod/vid1"), host.mediaSources.get(0));
    }

    @Test
    public void aSourceThatCannotPlayReachesJsAsAnErrorWithThePlayerStoppedAndTheNotificationUntouched() {
        host.module.initPlayer(new JSONObject());
        host.idle(0);
        // Cancelling first means any notification found at the end was posted by the failed play.
        host.notificationManager.cancelAll();
        host.module.play("vid1", "");
        host.idle(500);

        assertEquals(state(5), host.events.get(host.events.size() - 2));
        String error = host.events.get(host.events.size() - 1);
        // The error event nests the player's message and an integer code that may be negative.
        assertTrue(error, error.matches("aliPayerEvent \\{msg=\\{msg=.+, code=-?\\d+}, code=error}"));
        // Only a change between playing (3) and anything else re-posts the notification.
        assertNull(host.notification());
    }

    @Test
    public void playerControlsFromJs() {
        playing();
        host.module.pause();
        host.module.seekTo(3000);
        host.module.setSpeed(1.5f);
        host.module.setLoop(true);
        host.idle(0);
        assertTrue(host.module.isLoop());
        assertEquals("start", playButton());
        host.module.start();
        host.idle(1000);
        host.module.stop();
        host.module.prepare();
        host.idle(200);
        host.module.release();
        host.idle(2000);

        // seekTo(3000) while paused, plus one second of playing, gives current=4000. stop gives
        // state 5, and prepare gives 2 and then 3. Nothing follows release over 2 s, so the
        // position reports ended with it. setSpeed and setLoop add no events.
        assertEquals(Arrays.asList(state(4), state(3), "aliPayerDurationEvent {duration=5000, current=4000}",
                state(5), state(2), state(3)), host.events);
    }

    @Test
    public void startReShowsTheNotification() {
        playing();
        // The notification is cancelled while playing, so only start can bring it back.
        host.notificationManager.cancelAll();
        host.module.start();
        host.idle(0);

        assertEquals("pause", playButton());
    }

    @Test
    public void progressBufferingAndCompletionReachJsAndTheSession() throws Exception {
        playing();
        host.idle(1000);
        MediaPlayer player = host.lastPlayer();
        // Calls the media player's buffering listener directly at 50 percent: 5000 * 50 / 100
        // gives buffered=2500.
        ReflectionHelpers.<MediaPlayer.OnBufferingUpdateListener>getField(player, "mOnBufferingUpdateListener").onBufferingUpdate(player, 50);

        // Position 1000 at 1100 ms plus one more second gives current=2000.
        assertEquals(Arrays.asList("aliPayerDurationEvent {duration=5000, current=2000}",
                "aliPayerBufferedEvent {duration=5000, buffered=2500}"), host.events);
        assertEquals(2000, sessionController().getPlaybackState().getPosition());
        // Three more seconds take position 2000 to the 5000 ms end, so completion is the last
        // event.
        host.idle(3000);
        assertEquals("aliPayerEvent {msg=null, code=completion}", host.events.get(host.events.size() - 1));
    }

    @Test
    public void setInfoShowsTitleNumCollectAndCover() throws Exception {
        HttpServer server = PlayModuleHost.coverServer();
        String covers = "http://localhost:" + server.getAddress().getPort();
        host.module.initPlayer(new JSONObject());
        host.idle(0);
        // The icon is 48 px wide before any cover is set, so a width of 20 later shows the
        // downloaded cover replaced it.
        assertEquals(48, host.largeIconWidth());

        // fastjson's parseObject accepts this lenient form with unquoted keys and single quotes.
        host.module.setInfo(JSONObject.parseObject("{title:'Song', num:'No. 7', collect:'1', cover:'" + covers + "/cover.png'}"));
        host.idle(0);
        Notification notification = host.notification();
        assertEquals("Song", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("No. 7", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.collect2, notification.actions[0].getIcon().getResId());
        // The download runs outside the simulated clock, so this waits in real time.
        host.awaitLargeIconWidth(20);
        assertEquals(20, host.largeIconWidth());

        // Any collect but "1" shows collect1; a cover that can't be fetched keeps the last one.
        host.module.setInfo(JSONObject.parseObject("{title:'Song', num:'No. 7', collect:'0', cover:'" + covers + "/missing.png'}"));
        host.idle(0);
        // Half a second of real time lets the failed download finish before the server stops and
        // the width is checked.
        Thread.sleep(500);
        server.stop(0);
        assertEquals(R.drawable.collect1, host.notification().actions[0].getIcon().getResId());
        assertEquals(20, host.largeIconWidth());
    }

    @Test
    public void notificationButtonsAndSessionSeekReachThePlayerAndJs() throws Exception {
        playing();
        host.press("pause");
        host.press("pre");
        host.press("next");
        host.press("collect");
        sessionController().getTransportControls().seekTo(3000);
        host.idle(0);
        // The session seek moved the paused player to 3000 without sending an event, so one second
        // after start gives current=4000.
        host.press("start");
        host.idle(1000);

        assertEquals(Arrays.asList(state(4), "aliPayerEvent {msg=null, code=prev}", "aliPayerEvent {msg=null, code=next}",
                "aliPayerEvent {msg=null, code=collect}", state(3), "aliPayerDurationEvent {duration=5000, current=4000}"), host.events);
    }

    @Test
    public void sessionPlayPreparesAPlayerThatIsNeitherPausedNorStopped() throws Exception {
        playing();
        // Another 5000 ms runs the 5000 ms clip to its end, so the player has completed and is
        // neither paused nor stopped. Pressing start must then prepare it again, giving prepared
        // (2) and then started (3), with no initialized (1).
        host.idle(PlayModuleHost.MEDIA_MS);
        host.events.clear();
        host.press("start");
        host.idle(200);

        assertEquals(Arrays.asList(state(2), state(3)), host.events);
    }

    @Test
    public void sessionPauseReachesThePlayerOnlyWhilePlaying() {
        playing();
        // Stopping turns the session to paused, which must not pause the stopped player.
        host.module.stop();
        host.idle(0);

        // A pause that reached the stopped player would add state 4 after state 5.
        assertEquals(Arrays.asList(state(5)), host.events);
    }

    @Test
    public void destroyingThePageDisconnectsFromTheServiceAndReleasesThePlayer() {
        playing();
        host.module.onActivityDestroy();

        assertFalse(ReflectionHelpers.<MediaBrowserCompat>getField(host.module, "mediaBrowser").isConnected());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(host.lastPlayer()).getState());
    }

    @Test
    public void vibrateBuzzesFor150ms() {
        host.module.vibrate();

        assertEquals(150, shadowOf((Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void logWritesToLogcat() {
        host.module.log("hello");

        assertEquals("log--hello", ShadowLog.getLogsForTag("PlayModule--").get(0).msg);
    }

    @Test
    public void anyBrowserClientGetsTheMediaRootAndNoChildren() {
        MediaBrowserCompat browser = new MediaBrowserCompat(host.app, new ComponentName(host.app, MediaPlaybackService.class),
                new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        host.idle(0);
        // An AtomicReference carries the children out of the callback, which can only capture
        // effectively final locals.
        AtomicReference<List<MediaBrowserCompat.MediaItem>> children = new AtomicReference<>();
        browser.subscribe(browser.getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> loaded) {
                children.set(loaded);
            }
        });
        // Subscription results arrive through the main looper, so the children are set only after
        // this idle.
        host.idle(0);

        // Any client gets the root media_root_id, and subscribing to it yields an empty list, not
        // null.
        assertEquals("media_root_id", browser.getRoot());
        assertEquals(Collections.emptyList(), children.get());
    }
}
