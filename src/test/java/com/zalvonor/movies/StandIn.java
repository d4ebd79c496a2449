package com.zalvonor.movies;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.GridView;

import com.sun.net.httpserver.HttpServer;
import com.zalvonor.App;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import app.media.XmlTemplates;

/** Test helpers of the movies, cartoons and concerts tests: the stand-in server and main-looper waits. */
public final class StandIn {
    private static HttpServer server;

    private StandIn() {
    }

    /** Starts the stand-in (once) on a free port and points the app's config at it. */
    public static String start() {
        if (server == null) {
            server = standin.StandInServer.start(0);
        }
        XmlTemplates.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        App.initDefaults();
        return XmlTemplates.baseUrl;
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

    /** Clicks a grid cell as the user would. */
    public static void click(GridView grid, int position) {
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String title(GridView grid, int position) {
        return (String) ((HashMap<?, ?>) grid.getAdapter().getItem(position)).get("title");
    }

    public static SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }
}
