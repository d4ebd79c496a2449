package com.zalvonor.tvshows;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zalvonor.App;

import java.util.function.BooleanSupplier;

import app.media.XmlTemplates;

/**
 * Starts the stand-in server once per test class on a free port (other runs on this machine may hold
 * 8089), points the config at it, and waits for main-thread answers.
 */
public final class ShowsTestSupport {
    private static HttpServer server;

    private ShowsTestSupport() {
    }

    public static void startStandIn() {
        if (server == null) {
            server = standin.StandInServer.start(0);
        }
        XmlTemplates.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        App.initDefaults();
    }

    public static void stopStandIn() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        XmlTemplates.baseUrl = "http://127.0.0.1:8089";
        App.initDefaults();
    }

    /** Runs the main looper until the condition holds (at most 8 s). */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }
}
