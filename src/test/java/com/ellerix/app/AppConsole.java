/*
 * Runs as one Robolectric test. A daemon thread reads command lines while the test thread alone
 * drives AppHost. Between commands, and for the length of a wait, the test thread drains the host
 * and prints only output it has not printed before. The shown-notification set and the broadcast
 * index carry that state from one call of listen to the next.
 */
package com.ellerix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start as a user runs it here (README): Robolectric is the Android host and this class
 * plays the page's JavaScript, one command a line from standard input:
 * SERVICE ACTION [JSON array], wait SECONDS, tap, grant, deny, pause, resume, destroy, quit.
 * Every plugin result, posted notification and sent broadcast is printed when it comes.
 */
@RunWith(RobolectricTestRunner.class)
public class AppConsole {
    private AppHost host;
    /**
     * Ids already printed. A notification stays listed until it is cancelled, so this set keeps it
     * from being printed twice.
     */
    private final Set<Integer> shownNotifications = new HashSet<>();
    /**
     * The shadow's broadcast list only grows, so printing resumes at this index.
     */
    private int shownBroadcasts = 0;

    @Test
    public void run() throws Exception {
        host = new AppHost();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // Reading happens on its own thread so the test thread keeps draining output while no line
        // is typed. End of input or a read error queues quit.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line.trim());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add("quit");
        });
        // Daemon, so a blocked read of standard input never keeps the JVM alive after the test
        // ends.
        reader.setDaemon(true);
        reader.start();
        System.out.println("ready");
        // Wakes every 50 ms. A null means no line came, and listen(0) then prints whatever arrived
        // meanwhile.
        for (String line; !"quit".equals(line = lines.poll(50, TimeUnit.MILLISECONDS)); ) {
            if (line == null) {
                listen(0);
                continue;
            }
            // The limit of 3 keeps a JSON argument with spaces whole: "ServiceController setBadge
            // [3]" splits into the service, the action and "[3]". A line with no action throws and
            // is printed as an error.
            String[] words = line.split("\\s+", 3);
            try {
                switch (words[0]) {
                    case "": break;
                    case "wait": listen(Double.parseDouble(words[1])); break;
                    case "tap": host.tap(); break;
                    case "grant": host.answerPermissions(true); break;
                    case "deny": host.answerPermissions(false); break;
                    case "pause": host.activity.pause(); break;
                    case "resume": host.activity.resume(); break;
                    case "destroy": host.activity.pause().stop().destroy(); break;
                    default:
                        // A command given without arguments sends an empty array.
                        System.out.println("sent as " + host.exec(words[0], words[1], words.length > 2 ? words[2] : "[]"));
                }
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
        // Prints what arrived after the last command before the test ends.
        listen(0);
    }

    /** Prints what comes back during that many seconds. */
    private void listen(double seconds) throws Exception {
        // The body always runs at least once, so a zero wait still drains. "wait 1.5" stops after
        // about 1500 ms, checked after each pass.
        for (long end = System.currentTimeMillis() + (long) (seconds * 1000); ; Thread.sleep(50)) {
            for (AppHost.Result result : host.poll()) {
                System.out.println("result " + result);
            }
            for (StatusBarNotification notification : host.notifications()) {
                if (shownNotifications.add(notification.getId())) {
                    System.out.println("notification " + notification.getId() + ": "
                            + notification.getNotification().extras.get(Notification.EXTRA_TITLE) + " / "
                            + notification.getNotification().extras.get(Notification.EXTRA_TEXT));
                }
            }
            List<Intent> broadcasts = shadowOf(host.app).getBroadcastIntents();
            for (; shownBroadcasts < broadcasts.size(); shownBroadcasts++) {
                Intent intent = broadcasts.get(shownBroadcasts);
                StringBuilder line = new StringBuilder("broadcast " + intent.getAction());
                if (intent.getExtras() != null) {
                    for (String key : intent.getExtras().keySet()) {
                        line.append(' ').append(key).append('=').append(intent.getExtras().get(key));
                    }
                }
                System.out.println(line);
            }
            if (System.currentTimeMillis() >= end) {
                return;
            }
        }
    }
}
