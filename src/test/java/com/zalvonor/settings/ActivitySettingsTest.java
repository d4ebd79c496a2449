/*
 * Robolectric tests for ActivitySettings and the debrid login screen it opens, covering the page
 * count, sort order, adult PIN, sign-in and sign-out, the player list and the update check. Each
 * test sets preferences or static globals (XmlTemplates, ApiConstants, AppGlobals,
 * ActivitySettings.gridView) before it builds the activity, because the screen reads them during
 * setup. The globals outlive each test, so tearDown clears the login flag and calls
 * App.initDefaults(), and the debrid URL tests point the endpoints at an address where nothing is
 * expected to answer. Feeds for the player list and the update check come from a MockWebServer
 * scoped to one test.
 */
package com.zalvonor.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.ScreenTest.assertClosesWithError;
import static testsupport.ScreenTest.prefs;
import static testsupport.ScreenTest.text;
import static testsupport.ScreenTest.waitFor;

import android.app.Dialog;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.zalvonor.R;
import com.zalvonor.realdebrid.Rd_Login;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import api.ApiConstants;
import app.media.XmlTemplates;
import common.AppGlobals;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import testsupport.ScreenTest;

@RunWith(RobolectricTestRunner.class)
public class ActivitySettingsTest {
    /**
     * Parallel arrays: ROWS[i] and CHECKS[i] are the row and checkbox for the same count, 5
     * through 25.
     */
    private static final int[] ROWS = {R.id.pagecount5, R.id.pagecount10, R.id.pagecount15, R.id.pagecount20, R.id.pagecount25};
    private static final int[] CHECKS = {R.id.pagecountcheck5, R.id.pagecountcheck10, R.id.pagecountcheck15,
            R.id.pagecountcheck20, R.id.pagecountcheck25};

    @After
    public void tearDown() {
        // The login flag is static and would leak into later tests.
        XmlTemplates.isLoggedIn = false;
        com.zalvonor.App.initDefaults();
    }

    private ActivitySettings start() {
        return Robolectric.buildActivity(ActivitySettings.class).setup().get();
    }

    private static boolean checked(ActivitySettings activity, int id) {
        return ((CheckBox) activity.findViewById(id)).isChecked();
    }

    @Test
    public void pageCountIsOneOfFiveAndShownChecked() {
        // Written before start() because the stored count is read when the screen is set up.
        prefs().edit().putInt("PAGECOUNT", 20).commit();
        ActivitySettings activity = start();
        assertTrue(checked(activity, R.id.pagecountcheck20));

        activity.findViewById(R.id.pagecount10).performClick();
        assertEquals(10, prefs().getInt("PAGECOUNT", 0));
        // Exactly one box is ticked, the one for 10.
        for (int i = 0; i < ROWS.length; i++) {
            assertEquals(CHECKS[i] == R.id.pagecountcheck10, checked(activity, CHECKS[i]));
        }
    }

    @Test
    public void alphabeticalAndDescendingExcludeEachOther() {
        ActivitySettings activity = start();
        // Alphabetical on sets ATOZ to "true" and BACKWARDS to "false"; the two are stored as
        // strings, not booleans.
        activity.findViewById(R.id.auto_layout).performClick();
        assertEquals("true", prefs().getString("ATOZ", null));
        assertEquals("false", prefs().getString("BACKWARDS", null));
        assertTrue(checked(activity, R.id.alwaysshow));

        // Turning descending on clears alphabetical and both checkboxes follow.
        activity.findViewById(R.id.backwards_layout).performClick();
        assertEquals("false", prefs().getString("ATOZ", null));
        assertEquals("true", prefs().getString("BACKWARDS", null));
        assertTrue(checked(activity, R.id.chk_bkwd));
        assertFalse(checked(activity, R.id.alwaysshow));

        // A second click only turns descending off again; ATOZ stays "false".
        activity.findViewById(R.id.backwards_layout).performClick();
        assertEquals("false", prefs().getString("BACKWARDS", null));
        assertFalse(checked(activity, R.id.chk_bkwd));
    }

    @Test
    public void adultContentNeedsAFourDigitPinSetThenEntered() {
        ActivitySettings activity = start();
        // With no PIN saved, the first click opens the dialog that sets one.
        activity.findViewById(R.id.adult_layout).performClick();
        Dialog setPin = ShadowDialog.getLatestDialog();
        ((EditText) setPin.findViewById(R.id.pin_input)).setText("12");
        setPin.findViewById(R.id.confirm_button).performClick();
        assertEquals("PIN MUST BE 4 DIGITS", ShadowToast.getTextOfLatestToast());
        ((EditText) setPin.findViewById(R.id.pin_input)).setText("4321");
        setPin.findViewById(R.id.confirm_button).performClick();
        assertEquals("4321", prefs().getString("ADULTPIN", null));
        assertFalse(setPin.isShowing());

        // With a PIN saved, the same row now asks for it before enabling.
        activity.findViewById(R.id.adult_layout).performClick();
        Dialog enterPin = ShadowDialog.getLatestDialog();
        ((EditText) enterPin.findViewById(R.id.pin_input)).setText("1111");
        enterPin.findViewById(R.id.confirm_button).performClick();
        assertEquals("Whoops Wrong Pin!!!!", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("ADULTENABLED", false));
        ((EditText) enterPin.findViewById(R.id.pin_input)).setText("4321");
        enterPin.findViewById(R.id.confirm_button).performClick();
        assertTrue(prefs().getBoolean("ADULTENABLED", false));
        assertEquals("Disable XXX Content", text(activity.findViewById(R.id.xmsxxx)));

        // Disabling asks for no PIN.
        activity.findViewById(R.id.adult_layout).performClick();
        assertFalse(prefs().getBoolean("ADULTENABLED", true));
        assertEquals("Enable XXX Content", text(activity.findViewById(R.id.xmsxxx)));
    }

    @Test
    public void debridRowSignsOutWhenSignedInAndOpensLoginOtherwise() {
        // Both the static flag and the saved preferences are set, since the label is read when the
        // screen starts.
        XmlTemplates.isLoggedIn = true;
        prefs().edit().putBoolean("IS_RD_LOGGED_IN", true).putString("ACCESS_TOKEN", "tok").commit();
        ActivitySettings activity = start();
        TextView status = activity.findViewById(R.id.rd_status_text);
        assertEquals("Real Debrid : Logout", status.getText().toString());

        // Sign-out clears the flag and the preference, and the token is set to an empty string
        // rather than removed.
        activity.findViewById(R.id.rdaccount_layout).performClick();
        assertFalse(XmlTemplates.isLoggedIn);
        assertFalse(prefs().getBoolean("IS_RD_LOGGED_IN", true));
        assertEquals("", prefs().getString("ACCESS_TOKEN", null));
        assertEquals("Real Debrid : Login", status.getText().toString());

        // Now signed out, the same row opens Rd_Login.
        activity.findViewById(R.id.rdaccount_layout).performClick();
        assertEquals(Rd_Login.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void debridLoginClosesWithTheErrorWhenItsServerCannotBeReached() {
        // A loopback address where no server is expected to answer, so the device-code request
        // fails.
        ApiConstants.DEVICE_CODE_URL = "http://127.0.0.1:9/rd/oauth/v2/device/code";
        assertClosesWithError(Robolectric.buildActivity(Rd_Login.class).setup().get());
    }

    @Test
    public void debridLoginPollsOnAfterAConnectionDrop() {
        // Starts the test backend; its base address is not needed here.
        ScreenTest.start();
        // The working address is kept so it can be restored after the first poll has failed.
        String credentials = ApiConstants.CREDENTIALS_URL;
        ApiConstants.CREDENTIALS_URL = "http://127.0.0.1:9/rd/oauth/v2/device/credentials?code=";
        Rd_Login login = Robolectric.buildActivity(Rd_Login.class).setup().get();
        // A user code on screen shows that the device-code step succeeded and polling has started.
        assertTrue(waitFor(() -> text(login.findViewById(R.id.rdio_user_code)).length() > 0));
        // The first poll goes out while the connection is down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // With the address restored, a later poll must succeed and start the next screen within
        // five seconds.
        ApiConstants.CREDENTIALS_URL = credentials;
        assertTrue("signed in", waitFor(() -> shadowOf(login).peekNextStartedActivity() != null, Duration.ofSeconds(5)));
    }

    @Test
    public void backingOutOfTheDebridLoginStopsItsPolls() {
        ScreenTest.start();
        ActivityController<Rd_Login> controller = Robolectric.buildActivity(Rd_Login.class).setup();
        Rd_Login login = controller.get();
        assertTrue(waitFor(() -> text(login.findViewById(R.id.rdio_user_code)).length() > 0));
        // Backing out and destroying the screen must stop the polls, so no screen is started in
        // the five seconds that follow.
        login.onBackPressed();
        controller.pause().stop().destroy();
        assertFalse(waitFor(() -> shadowOf(login).peekNextStartedActivity() != null, Duration.ofSeconds(5)));
    }

    @Test
    public void playerListComesFromTheFeedAndSetsThePlayer() throws Exception {
        // try-with-resources shuts the server down even when an assertion fails.
        try (MockWebServer server = new MockWebServer()) {
            // A single queued response holding two items; the thumbnails point where nothing is
            // expected to answer.
            server.enqueue(new MockResponse().setBody("<items>"
                    + "<item><title>Internal Player</title><link>internal</link><thumbnail>http://127.0.0.1:9/a.png</thumbnail></item>"
                    + "<item><title>VLC Player</title><link>vlc</link><thumbnail>http://127.0.0.1:9/b.png</thumbnail></item>"
                    + "</items>"));
            server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
            AppGlobals.feedUrl = server.url("/api/players.xml").toString();
            // The static grid is cleared so the wait below sees only the grid this click creates.
            ActivitySettings.gridView = null;
            ActivitySettings activity = start();
            activity.findViewById(R.id.player_layout).performClick();
            assertTrue(waitFor(() -> ActivitySettings.gridView != null));
            GridView grid = ActivitySettings.gridView;
            assertEquals(2, grid.getAdapter().getCount());
            assertEquals("/api/players.xml", server.takeRequest().getPath());

            grid.performItemClick(null, 0, 0);
            // Choosing the item whose link is "internal" stores the package "com.internal.player"
            // under PLAYER.
            assertEquals("com.internal.player", prefs().getString("PLAYER", null));
        }
    }

    @Test
    public void updateCheckShowsTheUpdateScreenForAnotherVersion() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // The version in the JSON differs from the app's, so the update screen is expected.
            server.enqueue(new MockResponse().setBody("{\"update_url\":\"http://127.0.0.1:9/u.apk\",\"app_version\":\"9.9.9\"}"));
            server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
            XmlTemplates.remoteConfigUrl = server.url("/config/remote.json").toString();
            ActivitySettings activity = start();
            activity.findViewById(R.id.update_layout).performClick();
            // The updateurl view exists only once the update layout is shown.
            assertTrue(waitFor(() -> activity.findViewById(R.id.updateurl) != null));
            String text = text(activity.findViewById(R.id.updateurl));
            assertTrue(text.contains("9.9.9"));
            assertEquals("http://127.0.0.1:9/u.apk", AppGlobals.updateUrl);
        }
    }

    @Test
    public void updateCheckWithoutValuesFetchesOnceMoreThenSaysSo() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // Two empty JSON objects: the first fetch has no values, so the check fetches once
            // more before showing the error toast.
            server.enqueue(new MockResponse().setBody("{}"));
            server.enqueue(new MockResponse().setBody("{}"));
            server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
            XmlTemplates.remoteConfigUrl = server.url("/config/remote.json").toString();
            ActivitySettings activity = start();
            activity.findViewById(R.id.update_layout).performClick();
            assertTrue(waitFor(() -> "There was an error checking for updates!".equals(ShadowToast.getTextOfLatestToast())));
            // Exactly two requests: the first fetch and a single repeat.
            assertEquals(2, server.getRequestCount());
        }
    }
}
