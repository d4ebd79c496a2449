package com.zalvonor.documentaries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.request.SingleRequest;
import com.sun.net.httpserver.HttpServer;
import com.zalvonor.App;
import com.zalvonor.R;
import com.zalvonor.player.PlayerActivity;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.media.XmlTemplates;

/** Drives the documentaries, radio and stand-up screens against the stand-in server. */
public final class StandInScreens {
    private static HttpServer server;

    private StandInScreens() {
    }

    /** Starts the stand-in once on a free port and points the app's addresses at it; returns its base. */
    public static String start() {
        if (server == null) {
            server = standin.StandInServer.start(0);
        }
        XmlTemplates.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        App.initDefaults();
        return XmlTemplates.baseUrl;
    }

    public static void stop() {
        server.stop(0);
        server = null;
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.zalvonor", 0);
    }

    /** Runs the main looper until the condition holds (at most 8 s). */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 8000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** The screen's grid once its feed has been shown. */
    public static GridView loaded(Activity activity, int gridId) {
        GridView grid = activity.findViewById(gridId);
        assertTrue("feed shown", waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0));
        return grid;
    }

    public static List<String> titles(Adapter adapter) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((HashMap<?, ?>) adapter.getItem(i)).get("title").toString());
        }
        return titles;
    }

    /** Types into a search box and waits until the grid shows {@code count} items. */
    public static void search(EditText box, GridView grid, String text, int count) {
        box.setText(text);
        assertTrue("search shows " + count, waitFor(() -> grid.getAdapter().getCount() == count));
    }

    /** The address of the image last loaded into the view by Glide. */
    public static Object shown(ImageView view) {
        try {
            Field model = SingleRequest.class.getDeclaredField("model");
            model.setAccessible(true);
            return model.get(view.getTag(R.id.glide_custom_view_target_tag));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Selects the cell at the position as the D-pad does and clicks it; returns the cell. */
    public static View click(GridView grid, int position) {
        grid.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
        grid.performItemClick(cell, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return cell;
    }

    /** First and last select the ends; page forward and back scroll by pages. */
    public static void assertNavigation(Activity activity, GridView grid, int first, int last, int back, int next) {
        activity.findViewById(last).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(grid.getCount() - 1, grid.getSelectedItemPosition());
        activity.findViewById(first).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, grid.getSelectedItemPosition());
        activity.findViewById(next).performClick();
        assertTrue("paged forward", waitFor(() -> scrolled(grid)));
        activity.findViewById(back).performClick();
        assertTrue("paged back", waitFor(() -> !scrolled(grid)));
    }

    private static boolean scrolled(GridView grid) {
        return grid.getFirstVisiblePosition() > 0 || grid.getChildAt(0).getTop() < grid.getPaddingTop();
    }

    /** The dialog opened last, or null. */
    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Whether the button shows that drawable (each icon is one solid colour). */
    public static void assertIcon(int drawable, ImageView button) {
        assertEquals(((GradientDrawable) RuntimeEnvironment.getApplication().getDrawable(drawable)).getColor()
                .getDefaultColor(), ((GradientDrawable) button.getDrawable()).getColor().getDefaultColor());
    }

    /** Checks the player start the screen asked for, and that the stand-in serves its stream. */
    public static void assertPlays(Activity activity, String key, String linkType, String title, String quality)
            throws Exception {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(key, started.getStringExtra("key"));
        assertEquals(linkType, started.getStringExtra("link_type"));
        assertEquals(title, started.getStringExtra("Title"));
        assertEquals(quality, started.getStringExtra("Quality"));
        HttpURLConnection connection = (HttpURLConnection) new URL(key).openConnection();
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }

    /** The favourite entry as the section stores it. */
    public static String entry(String title, String links, String thumb) {
        return XmlTemplates.template.replace("TITLES", title).replace("ARRAYS", links).replace("THUMBS", thumb);
    }
}
