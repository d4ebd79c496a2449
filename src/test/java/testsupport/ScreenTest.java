package testsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.SingleRequest;
import com.sun.net.httpserver.HttpServer;
import com.zalvonor.App;
import com.zalvonor.R;
import com.zalvonor.player.PlayerActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.media.XmlTemplates;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Base of the screen tests: before each test the stand-in server (started once per JVM on a free port,
 * as 8089 may be taken) is what the app's config points at. The static helpers drive the screens:
 * main-looper waits, grid clicks, dialogs, the player start.
 */
public abstract class ScreenTest {
    private static HttpServer server;
    /** The stand-in's address. */
    protected String base;

    @Before
    public void startStandIn() {
        base = start();
    }

    /** Starts the stand-in once and points every app address at it; returns its address. */
    public static String start() {
        if (server == null) {
            server = standin.StandInServer.start(0);
        }
        XmlTemplates.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        App.initDefaults();
        return XmlTemplates.baseUrl;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (at most 8 s). */
    public static boolean waitFor(BooleanSupplier condition) {
        return waitFor(condition, Duration.ZERO);
    }

    /** Runs the main looper, moving its clock by step each round, until the condition holds (at most 8 s). */
    public static boolean waitFor(BooleanSupplier condition, Duration step) {
        long end = System.currentTimeMillis() + 8000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(step);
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

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.zalvonor", 0);
    }

    /** Starts the screen with the string extras given as name, value pairs. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> screen, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(screen, intent).setup();
    }

    public static <T extends Activity> T open(Class<T> screen, String... extras) {
        return launch(screen, extras).get();
    }

    /** The screen's grid once its feed has been shown. */
    public static GridView loaded(Activity activity, int gridId) {
        GridView grid = activity.findViewById(gridId);
        assertTrue("feed shown", waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0));
        return grid;
    }

    /** Clicks a grid cell as the user does, with the cell view the grid's adapter draws; returns that view. */
    public static View click(GridView grid, int position) {
        View cell = grid.getAdapter().getView(position, null, grid);
        grid.performItemClick(cell, position, position);
        idle();
        return cell;
    }

    /** Selects the cell as the D-pad does and clicks the cell shown; returns it. */
    public static View press(GridView grid, int position) {
        grid.setSelection(position);
        idle();
        View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
        grid.performItemClick(cell, position, position);
        idle();
        return cell;
    }

    /** The text a TextView shows. */
    public static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    public static String title(GridView grid, int position) {
        return (String) ((Map<?, ?>) grid.getAdapter().getItem(position)).get("title");
    }

    public static List<String> titles(Adapter adapter) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((Map<?, ?>) adapter.getItem(i)).get("title").toString());
        }
        return titles;
    }

    /** Types into a search box and waits until the grid shows {@code count} items. */
    public static void search(EditText box, GridView grid, String text, int count) {
        box.setText(text);
        assertTrue("search shows " + count, waitFor(() -> grid.getAdapter().getCount() == count));
    }

    /** The dialog opened last, or null. */
    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for the last dialog to show and returns it. */
    public static Dialog dialogShown() {
        assertTrue("dialog", waitFor(() -> dialog() != null && dialog().isShowing()));
        return dialog();
    }

    /** Whether the button shows that drawable (each icon is one solid colour). */
    public static void assertIcon(int drawable, ImageView button) {
        assertEquals(((GradientDrawable) RuntimeEnvironment.getApplication().getDrawable(drawable)).getColor()
                .getDefaultColor(), ((GradientDrawable) button.getDrawable()).getColor().getDefaultColor());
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

    /** The favourite entry as the sections store it. */
    public static String entry(String title, String links, String thumb) {
        return XmlTemplates.template.replace("TITLES", title).replace("ARRAYS", links).replace("THUMBS", thumb);
    }

    /** A click stores entry under key and a second one takes it out; with icons given, the button shows on, then off. */
    public static void assertToggles(View button, String key, String entry, int... icons) {
        for (int i = 0; i < 2; i++) {
            button.performClick();
            assertEquals(i == 0 ? entry : "", prefs().getString(key, null));
            if (icons.length > 0) {
                assertIcon(icons[i], (ImageView) button);
            }
        }
    }

    /** With saved stored under key, the button shows off; a click stores entry after saved and a second takes only entry out. */
    public static void assertKeptBeside(ImageView button, String key, String saved, String entry, int off) {
        assertIcon(off, button);
        button.performClick();
        assertEquals(saved + entry, prefs().getString(key, null));
        button.performClick();
        assertEquals(saved, prefs().getString(key, null));
    }

    /** A catch-up site for catchUpHost: firstPath answers first a second late, /srstop/new-shows/2 answers second, else "[]". */
    public static MockWebServer lateCatchUpSite(String firstPath, String first, String second) throws Exception {
        MockWebServer site = new MockWebServer();
        site.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                return path.equals(firstPath) ? new MockResponse().setBody(first).setHeadersDelay(1, TimeUnit.SECONDS)
                        : new MockResponse().setBody(path.equals("/srstop/new-shows/2") ? second : "[]");
            }
        });
        site.start();
        XmlTemplates.catchUpHost = site.url("/srstop").toString();
        return site;
    }

    /** The watched box adds the title to WATCHED and marks the cell; on return both follow WATCHED again. */
    public static void assertWatched(ActivityController<?> screen, CheckBox watched, View cell, String title) {
        watched.performClick();
        assertEquals("the_watched_listz\n" + title + "\n", prefs().getString("WATCHED", null));
        assertEquals(View.VISIBLE, cell.findViewById(R.id.listblock).getVisibility());
        prefs().edit().putString("WATCHED", "the_watched_listz\n").commit();
        screen.pause().resume();
        assertFalse("the box follows WATCHED on return", watched.isChecked());
        assertEquals(View.INVISIBLE, cell.findViewById(R.id.listblock).getVisibility());
    }

    /** The screen closes with the error toast (its feed failed). */
    public static void assertClosesWithError(Activity screen) {
        assertTrue(waitFor(screen::isFinishing));
        assertEquals("There was an error please try again later!", ShadowToast.getTextOfLatestToast());
    }

    /** First and last select the ends; page forward and back scroll by pages. */
    public static void assertNavigation(Activity activity, GridView grid, int first, int last, int back, int next) {
        activity.findViewById(last).performClick();
        idle();
        assertEquals(grid.getCount() - 1, grid.getSelectedItemPosition());
        activity.findViewById(first).performClick();
        idle();
        assertEquals(0, grid.getSelectedItemPosition());
        activity.findViewById(next).performClick();
        assertTrue("paged forward", waitFor(() -> scrolled(grid)));
        activity.findViewById(back).performClick();
        assertTrue("paged back", waitFor(() -> !scrolled(grid)));
    }

    private static boolean scrolled(GridView grid) {
        return grid.getFirstVisiblePosition() > 0 || grid.getChildAt(0).getTop() < grid.getPaddingTop();
    }

    /** Checks the last screen started is that screen with these URI and CAT_THUMB extras; returns the start. */
    public static Intent assertOpened(Activity from, Class<?> screen, String uri, String thumb) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        assertEquals(uri, started.getStringExtra("URI"));
        assertEquals(thumb, started.getStringExtra("CAT_THUMB"));
        return started;
    }

    /** Checks the last screen started is the player with these extras and that its stream is served; returns the start. */
    public static Intent assertPlayer(Activity from, String key, String linkType, String title, String quality) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(key, started.getStringExtra("key"));
        assertEquals(linkType, started.getStringExtra("link_type"));
        assertEquals(title, started.getStringExtra("Title"));
        assertEquals(quality, started.getStringExtra("Quality"));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(key).openConnection();
            assertEquals(200, connection.getResponseCode());
            connection.disconnect();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        return started;
    }
}
