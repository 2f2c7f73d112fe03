/*
 * Drives the app from the command line under Robolectric. Each intent parsed from pq.intents is
 * broadcast, the main looper runs until nothing is left while started services are created by
 * hand, and the app's new broadcasts are printed. The static services list is shared with
 * SmartPqServiceTest, which adds its bound services to it and clears it through destroyServices
 * after each test.
 */
package com.norletor.pq.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the app in Robolectric as a device would, doing only the host's part. Each intent of the
 * system property pq.intents, written as am broadcast writes it ("-a ACTION --es KEY TEXT --ei KEY
 * INT", several separated by ";"), is sent as a broadcast; each broadcast that the app sends is
 * printed with its extras. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartPqServiceStart {
    /**
     * Every service controller created here or by the tests; destroyServices empties it.
     */
    static final List<ServiceController<? extends Service>> services = new ArrayList<>();

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // An unset property gives a single empty string, which the isBlank check skips, so nothing
        // is sent.
        for (String text : System.getProperty("pq.intents", "").split(";")) {
            if (!text.isBlank()) {
                System.out.println("broadcast: " + text.trim());
                int sent = shadowOf(app).getBroadcastIntents().size();
                app.sendBroadcast(parse(text));
                runHost(app);
                List<Intent> all = shadowOf(app).getBroadcastIntents();
                // The list also records the host's own broadcast at index sent, so starting at
                // sent + 1 begins at the app's first reply.
                for (Intent reply : all.subList(sent + 1, all.size())) {
                    System.out.println("app broadcast: " + reply.getAction() + " " + reply.getExtras());
                }
            }
        }
        destroyServices();
    }

    static Intent parse(String text) {
        // Each option consumes the words that follow it through ++i. A missing argument throws
        // ArrayIndexOutOfBoundsException, and a non-numeric --ei value throws
        // NumberFormatException. For example, "-a X --ei VALUE 2" sets action X and the int extra
        // VALUE = 2.
        String[] words = text.trim().split("\\s+");
        Intent intent = new Intent();
        for (int i = 0; i < words.length; ++i) {
            switch (words[i]) {
                case "-a":
                    intent.setAction(words[++i]);
                    break;
                case "--es":
                    intent.putExtra(words[++i], words[++i]);
                    break;
                case "--ei":
                    intent.putExtra(words[++i], Integer.parseInt(words[++i]));
                    break;
                default:
                    throw new IllegalArgumentException("unknown option: " + words[i]);
            }
        }
        return intent;
    }

    /**
     * Runs the main looper until no task is left, creating each service that the app asks Android
     * to start and handing it the start intent.
     */
    @SuppressWarnings("unchecked")
    static void runHost(Application app) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (true) {
            looper.idle();
            // Starting a service only records the intent in Robolectric. The host therefore builds
            // each service by class name, runs onCreate and onStartCommand, and passes a start id
            // one above the count of services so far.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                try {
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                    services.add(Robolectric.buildService(type, intent).create().startCommand(0, services.size() + 1));
                } catch (ClassNotFoundException x) {
                    throw new IllegalStateException(x);
                }
            }
            // A zero Duration means nothing is scheduled. Otherwise runOneTask advances the clock
            // to the next delayed task and the loop idles again.
            if (looper.getNextScheduledTaskTime().isZero()) {
                return;
            }
            looper.runOneTask();
        }
    }

    /** Destroys the services that the host created; Robolectric then terminates the app. */
    static void destroyServices() {
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
        services.clear();
    }
}
