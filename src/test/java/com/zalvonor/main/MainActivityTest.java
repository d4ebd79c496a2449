/*
 * Robolectric tests cover the home screen MainActivity: its tiles and where each leads, the adult
 * PIN dialog, the exit dialog, and a changelog shown once per app version. They also cover
 * restoring a stored debrid session and loading the remote player configuration. Every test goes
 * through start(), which grants the notification permission, records the changelog as seen or
 * unseen under the version-name key, builds the activity and idles the main looper. Tests change
 * static fields shared with the app (XmlTemplates.baseUrl and isLoggedIn, AppData.debridHosts,
 * AppGlobals.apiUrls); tearDown restores the base URL and login flag and calls App.initDefaults.
 * Two tests run their own MockWebServer on loopback and point XmlTemplates.baseUrl at it.
 */
package com.zalvonor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.ScreenTest.idle;
import static testsupport.ScreenTest.prefs;
import static testsupport.ScreenTest.text;
import static testsupport.ScreenTest.waitFor;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.zalvonor.ProxyService;
import com.zalvonor.R;
import com.zalvonor.adult.AdultMainCategory;
import com.zalvonor.cartoons.ToonsMainCategory;
import com.zalvonor.concerts.ConcertsMainCategory;
import com.zalvonor.documentaries.DocsMainCategory;
import com.zalvonor.favourites.FavesMainCategory;
import com.zalvonor.livetv.LiveMainCategory;
import com.zalvonor.movies.MoviesMainCategory;
import com.zalvonor.radio.RadioMainCategory;
import com.zalvonor.settings.ActivitySettings;
import com.zalvonor.standup.StandUpListings;
import com.zalvonor.tvshows.ShowsMainCategory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import api.ApiConstants;
import app.media.AppConfig;
import app.media.XmlTemplates;
import common.AppGlobals;
import common.AppData;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * TILES and SECTIONS are parallel arrays: the tile at index i must start the activity at index
     * i, so adding or moving a tile means changing both in the same order.
     */
    private static final int[] TILES = {R.id.liveTile, R.id.showsTile, R.id.moviesTile, R.id.docsTile, R.id.toonsTile,
            R.id.concertsTile, R.id.radioTile, R.id.favesTile, R.id.standUpTile, R.id.settingsTile};
    private static final Class<?>[] SECTIONS = {LiveMainCategory.class, ShowsMainCategory.class, MoviesMainCategory.class,
            DocsMainCategory.class, ToonsMainCategory.class, ConcertsMainCategory.class, RadioMainCategory.class,
            FavesMainCategory.class, StandUpListings.class, ActivitySettings.class};

    private String version;
    /**
     * JUnit creates a fresh instance for each test, so this field captures the base URL before the
     * test changes it, and tearDown puts it back.
     */
    private final String savedBase = XmlTemplates.baseUrl;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The changelog flag is stored under the version name; concatenating with "" yields the
        // text "null" rather than a null key if versionName is missing.
        version = "" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    @After
    public void tearDown() {
        XmlTemplates.baseUrl = savedBase;
        XmlTemplates.isLoggedIn = false;
        com.zalvonor.App.initDefaults();
    }

    private MainActivity start(boolean changelogSeen) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // Passing false leaves the changelog unseen for this version, so startup shows its dialog.
        prefs().edit().putBoolean(version, changelogSeen).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work posted to the main looper during setup, so dialogs and service starts queued
        // there are visible to the assertions.
        idle();
        return activity;
    }

    /**
     * Walks the view tree depth first and treats every clickable RelativeLayout with an id as a
     * tile, named by the text of its first child. A tile's own children are not searched, so names
     * come out in layout order, which here matches TILES.
     */
    private static List<String> tileNames(View view, List<String> names) {
        if (view instanceof RelativeLayout && view.isClickable() && view.getId() != View.NO_ID) {
            names.add(((TextView) ((ViewGroup) view).getChildAt(0)).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                tileNames(((ViewGroup) view).getChildAt(i), names);
            }
        }
        return names;
    }

    @Test
    public void startShowsTenNamedTilesAndStartsTheForegroundService() {
        MainActivity activity = start(true);
        assertEquals(Arrays.asList("Live TV", "TV Shows", "Movies", "Documentaries", "Cartoons",
                        "Concerts", "Radio", "Favourites", "Stand-Up", "Settings"),
                tileNames(activity.findViewById(R.id.homeListContainer), new ArrayList<>()));
        // Without the ADULTENABLED preference the adult tile is not in the layout at all.
        assertNull(activity.findViewById(R.id.adultTile));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ProxyService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void adultEnabledAddsTheEleventhTile() {
        prefs().edit().putBoolean("ADULTENABLED", true).commit();
        MainActivity activity = start(true);
        List<String> names = tileNames(activity.findViewById(R.id.homeListContainer), new ArrayList<>());
        assertEquals(11, names.size());
        assertTrue(names.contains("Adult (XXX)"));
    }

    @Test
    public void eachTileOpensItsSection() {
        MainActivity activity = start(true);
        for (int i = 0; i < TILES.length; i++) {
            // getNextStartedActivity removes the intent it returns, so each click's intent is
            // checked before the next tile is clicked.
            activity.findViewById(TILES[i]).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(SECTIONS[i].getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void adultTileAsksForThePin() {
        prefs().edit().putBoolean("ADULTENABLED", true).putString("ADULTPIN", "2468").commit();
        MainActivity activity = start(true);
        activity.findViewById(R.id.adultTile).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText pin = dialog.findViewById(R.id.pinOne);

        // A too-short PIN and a wrong four-digit PIN both give the same toast, leave the dialog
        // open and start nothing.
        for (String wrong : new String[]{"24", "1357"}) {
            pin.setText(wrong);
            dialog.findViewById(R.id.saveBtn).performClick();
            assertEquals("Whoops Wrong Pin!!!!", ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }

        pin.setText("2468");
        dialog.findViewById(R.id.saveBtn).performClick();
        assertEquals(AdultMainCategory.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backShowsTheExitDialogWhereStayStaysAndExitFinishes() {
        MainActivity activity = start(true);
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // In this dialog btn_confirm stays on the screen and btn_cancel finishes the activity.
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertFalse("Stay closes the dialog", dialog.isShowing());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void changelogShowsOncePerVersion() throws Exception {
        start(false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title is "Example Player" followed by AppConfig.titleSuffix, and the message must
        // contain the text of each entry under "results" in AppConfig.messagesJson.
        assertEquals("Example Player " + AppConfig.titleSuffix, text(dialog.findViewById(R.id.title)));
        String message = text(dialog.findViewById(R.id.message));
        org.json.JSONArray results = new org.json.JSONObject(AppConfig.messagesJson).getJSONArray("results");
        for (int i = 0; i < results.length(); i++) {
            assertTrue(message.contains(results.getJSONObject(i).getString("text")));
        }
        assertTrue(prefs().getBoolean(version, false));

        // A second MainActivity starts with the version flag now true, so the shown-dialog count
        // must not grow.
        int shown = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void storedDebridLoginIsRestoredAndHostsAreFetched() throws Exception {
        List<String> tokenBodies = new ArrayList<>();
        try (MockWebServer server = new MockWebServer()) {
            // The dispatcher answers only the hosts path and the token path, records every token
            // request body, and returns 404 for anything else.
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    if (request.getPath().equals("/rd/rest/1.0/hosts")) {
                        return new MockResponse().setBody("{\"1fichier.com\":{\"id\":\"1f\",\"name\":\"1fichier\"},"
                                + "\"rapidgator.net\":{\"id\":\"rg\",\"name\":\"Rapidgator\"}}");
                    }
                    if (request.getPath().equals("/rd/oauth/v2/token")) {
                        tokenBodies.add(request.getBody().readUtf8());
                        return new MockResponse().setBody("{\"access_token\":\"fresh\",\"refresh_token\":\"r2\","
                                + "\"token_type\":\"Bearer\",\"expires_in\":3600}");
                    }
                    return new MockResponse().setResponseCode(404);
                }
            });
            // Port 0 lets the system pick a free port, and the app's base URL is pointed at it.
            server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
            XmlTemplates.baseUrl = "http://127.0.0.1:" + server.getPort();
            AppData.debridHosts = new ArrayList<>();
            // A complete stored session consists of the login flag, the client id and secret, and
            // the access, refresh and type values for the token.
            prefs().edit().putBoolean("IS_RD_LOGGED_IN", true).putString("CLIENT_ID", "cid").putString("CLIENT_SECRET", "secret")
                    .putString("ACCESS_TOKEN", "old").putString("REFRESH_TOKEN", "r1").putString("TOKEN_TYPE", "Bearer").commit();

            start(true);
            assertTrue(XmlTemplates.isLoggedIn);
            // The host list and the token refresh arrive in the background, so the test waits for
            // both; the hosts are the keys of the JSON object, in order.
            assertTrue(waitFor(() -> AppData.debridHosts.size() == 2 && "fresh".equals(ApiConstants.accessToken)));
            assertEquals(Arrays.asList("1fichier.com", "rapidgator.net"), AppData.debridHosts);
            assertEquals("r2", ApiConstants.refreshToken);
            // The refresh request sends the stored refresh token r1 as the code parameter, and the
            // new tokens replace the old ones in ApiConstants and, later, in the preferences.
            assertTrue(tokenBodies.get(0).contains("code=r1"));
            assertTrue(waitFor(() -> "fresh".equals(prefs().getString("ACCESS_TOKEN", null))));
        }
    }

    @Test
    public void startKeepsTheRemoteConfigsLivePlayersAndABadValueToasts() throws Exception {
        // ScreenTest.start() brings up the shared test server and returns its base URL, whose
        // remote configuration lists one dlhd player.
        String base = testsupport.ScreenTest.start();
        AppGlobals.apiUrls = new ArrayList<>();
        start(true);
        assertTrue(waitFor(() -> !AppGlobals.apiUrls.isEmpty()));
        assertEquals(Arrays.asList(base + "/dlhd/"), AppGlobals.apiUrls);
        assertEquals(Collections.singletonMap("dlhd", base + "/dlhd/embed/"), AppGlobals.referers);

        try (MockWebServer server = new MockWebServer()) {
            // A second server answers the configuration with this dlhd_players value, which
            // produces the parsing-error toast; apiUrls keeps the list loaded from the first
            // server.
            server.enqueue(new MockResponse().setBody("{\"dlhd_players\":\"[]\"}"));
            server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
            XmlTemplates.baseUrl = "http://127.0.0.1:" + server.getPort();
            start(true);
            assertTrue(waitFor(() -> "Error parsing configuration".equals(ShadowToast.getTextOfLatestToast())));
            assertEquals(Arrays.asList(base + "/dlhd/"), AppGlobals.apiUrls);
        }
    }

    @Test
    public void loginFlagWithoutStoredSessionSignsOut() {
        // The login flag is set with no stored tokens, so startup signs out: isLoggedIn stays
        // false and the flag itself is cleared.
        prefs().edit().putBoolean("IS_RD_LOGGED_IN", true).commit();
        start(true);
        assertFalse(XmlTemplates.isLoggedIn);
        assertFalse(prefs().getBoolean("IS_RD_LOGGED_IN", true));
    }
}
