/*
 * Runs one fixed script of module calls and notification presses against a single host and a local
 * cover server. After each step it drains the main looper and prints, then clears, the events
 * collected so far. It also prints the notification's title, text, cover width and button titles,
 * so each block of output shows only what that step changed.
 */
package io.jf.uniplugin;

import android.app.Notification;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: PlayModuleHost plays the hosts' part while this drives PlayModule as a page would,
 * printing after each step the events that JS received and what the notification shows.
 * Run it with: mvn -B -q test -Dtest=PlayModuleExample
 */
@RunWith(RobolectricTestRunner.class)
public class PlayModuleExample {
    private final PlayModuleHost host = new PlayModuleHost();

    private interface Step {
        void run() throws Exception;
    }

    @Test
    public void run() throws Exception {
        HttpServer covers = PlayModuleHost.coverServer();
        JSONObject info = new JSONObject();
        info.put("title", "Example song");
        info.put("num", "No. 1");
        info.put("collect", "1");
        // The server listens on a free port picked at creation, so the cover URL must read that
        // port back.
        info.put("cover", "http://localhost:" + covers.getAddress().getPort() + "/cover.png");

        step("initPlayer", () -> host.module.initPlayer(new JSONObject()));
        step("setInfo", () -> {
            host.module.setInfo(info);
            host.idle(0);
            // The cover arrives over real HTTP outside the simulated clock, so this waits in real
            // time until the 20 px cover has replaced the earlier icon.
            host.awaitLargeIconWidth(20);
        });
        step("playWithUrl, then 2.5 s", () -> {
            host.module.playWithUrl("http://localhost/example.mp3");
            // 2.5 s of simulated time lets the player prepare, start and send its first position
            // reports.
            host.idle(2500);
        });
        step("notification: pause", () -> host.press("pause"));
        step("notification: next", () -> host.press("next"));
        step("notification: collect", () -> host.press("collect"));
        step("seekTo 4000", () -> host.module.seekTo(4000));
        step("pause", () -> host.module.pause());
        step("start, then 1.5 s", () -> {
            host.module.start();
            host.idle(1500);
        });
        step("release", () -> host.module.release());
        covers.stop(0);
    }

    private void step(String name, Step step) throws Exception {
        step.run();
        // Draining again after the step makes posted callbacks run before anything is printed.
        host.idle(0);
        System.out.println("== " + name);
        host.events.forEach(event -> System.out.println("JS " + event));
        host.events.clear();
        Notification notification = host.notification();
        StringBuilder buttons = new StringBuilder();
        for (Notification.Action action : notification.actions) buttons.append(" [").append(action.title).append(']');
        System.out.println("notification: " + notification.extras.get(Notification.EXTRA_TITLE) + " | "
                + notification.extras.get(Notification.EXTRA_TEXT) + " | cover "
                + host.largeIconWidth() + " px wide |" + buttons);
    }
}
