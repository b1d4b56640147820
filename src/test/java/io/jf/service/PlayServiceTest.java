/*
 * Runs PlayService under Robolectric in three phases that share one service and one vibrator.
 * First, creation must start playback that loops. Next, a Notification_Notify broadcast must post
 * notification 123 with four buttons that each buzz for 150 ms. Last, after destruction the player
 * must be released and a button broadcast must do nothing. Time passes only through idle, which
 * advances the main looper's clock.
 */
package io.jf.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;

import io.jf.notify.AliPlayerNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void loopsItsMusicAndShowsTheNotificationWhoseButtonsVibrate() throws Exception {
        // Every source reports a 1000 ms duration and no preparation delay, so playback starts as
        // soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ServiceController<PlayService> controller = Robolectric.buildService(PlayService.class).create();
        MediaPlayer player = ReflectionHelpers.getField(controller.get(), "mPlayer");
        idle(1500);
        assertTrue(player.isPlaying());
        // At 1500 ms a non-looping 1000 ms clip would have completed, so being at 500 and still
        // playing shows it wrapped once.
        assertEquals(500, player.getCurrentPosition());

        PlayService service = ((PlayService.PlayBinder) controller.get().onBind(new Intent())).getPlayService();
        service.setAliPlayerNotification(new AliPlayerNotification(service));
        app.sendBroadcast(new Intent(PlayService.Notification_Notify));
        idle(0);
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(123);
        assertEquals(4, notification.actions.length);
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        for (Notification.Action button : notification.actions) {
            button.actionIntent.send();
            idle(0);
            assertTrue(vibrator.isVibrating());
            assertEquals(150, vibrator.getMilliseconds());
            // idle(150) lets the 150 ms buzz run out, so the next button starts from a silent
            // vibrator.
            idle(150);
            assertFalse(vibrator.isVibrating());
        }

        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        app.sendBroadcast(new Intent("Broadcast_AliPlayerNotification_Play"));
        idle(0);
        // The vibrator stays silent, so the destroyed service no longer reacts to the Play
        // broadcast.
        assertFalse(vibrator.isVibrating());
    }
}
