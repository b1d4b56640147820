package io.jf.uniplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import androidx.media.MediaBrowserServiceCompat;

import com.sun.net.httpserver.HttpServer;

import io.dcloud.PandoraEntryActivity;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.jf.service.MediaPlaybackService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Plays the hosts' part for PlayModule: Android creates MediaPlaybackService for a binding client,
 * plays media and hands the service its media-button intents; the uni-app runtime runs the module
 * on a PandoraEntryActivity page whose JS side records every global event.
 */
class PlayModuleHost {
    static final int MEDIA_MS = 5000;

    final Application app = RuntimeEnvironment.getApplication();
    final List<String> events = new ArrayList<>();
    final List<DataSource> mediaSources = new ArrayList<>();
    final List<MediaPlayer> players = new ArrayList<>();
    final ServiceController<MediaPlaybackService> service = Robolectric.buildService(MediaPlaybackService.class).create();
    final PandoraEntryActivity page = Robolectric.buildActivity(PandoraEntryActivity.class).setup().get();
    final PlayModule module = new PlayModule();
    final NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    PlayModuleHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            mediaSources.add(source);
            return new ShadowMediaPlayer.MediaInfo(MEDIA_MS, 100);
        });
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ComponentName component = new ComponentName(app, MediaPlaybackService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(component,
                service.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(component)));
        module.mUniSDKInstance = new UniSDKInstance(page, (name, params) -> events.add(name + " " + params));
    }

    /** Lets this much time pass, running all that falls due. */
    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The media player made last, which plays for the module's newest AliPlayer. */
    MediaPlayer lastPlayer() {
        return players.get(players.size() - 1);
    }

    Notification notification() {
        return shadowOf(notificationManager).getNotification(MediaPlaybackService.NOTIFY_ID);
    }

    int largeIconWidth() {
        return notification().getLargeIcon().getBitmap().getWidth();
    }

    /** Gives the cover download up to 5 s to show a large icon this wide. */
    void awaitLargeIconWidth(int width) throws InterruptedException {
        for (int i = 0; i < 50 && largeIconWidth() != width; i++) Thread.sleep(100);
    }

    /** Presses the notification's button with this title; a media button reaches the service as Android hands it on. */
    void press(String title) throws Exception {
        shadowOf(app).clearStartedServices();
        for (Notification.Action action : notification().actions) {
            if (title.equals(action.title.toString())) action.actionIntent.send();
        }
        idle(0);
        Intent mediaButton = shadowOf(app).getNextStartedService();
        if (mediaButton != null) {
            service.withIntent(mediaButton).startCommand(0, 1);
            idle(0);
        }
    }

    /** Serves a 20x10 PNG cover on this machine at /cover.png. */
    static HttpServer coverServer() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/cover.png", exchange -> {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", png);
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        return server;
    }
}
