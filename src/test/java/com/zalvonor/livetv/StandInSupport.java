package com.zalvonor.livetv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.sun.net.httpserver.HttpServer;
import com.zalvonor.App;

import java.util.function.BooleanSupplier;

import app.media.XmlTemplates;

/** The stand-in server on a free port (the app's config pointed at it), and main-looper waits. */
public final class StandInSupport {
    private static HttpServer server;

    private StandInSupport() {
    }

    /** Starts the stand-in once and returns its address, which the app's config then holds. */
    public static String startStandIn() {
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

    /** Clicks a grid cell as the user would (the cell view comes from the grid's adapter). */
    public static void click(GridView grid, int position) {
        View cell = grid.getAdapter().getView(position, null, grid);
        grid.performItemClick(cell, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
