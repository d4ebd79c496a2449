/*
 * Robolectric tests that drive the player screens end to end against a MockWebServer started fresh
 * for every test. Each PlayerActivity test builds an intent with the key, link_type, Title,
 * Quality and optional referer extras, then waits for the next started intent to see where the
 * link went: WebViewActivity, I4Player or an outside app. I4Player is then built from that intent,
 * and the server's recorded requests are checked for path and headers. State shared between tests
 * lives in the app preferences read through prefs(). Controllers are torn down with pause, stop
 * and destroy so the position-saving path runs before the preferences are checked.
 */
package com.zalvonor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.ScreenTest.idle;
import static testsupport.ScreenTest.prefs;
import static testsupport.ScreenTest.waitFor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.zalvonor.App;
import com.zalvonor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import app.media.XmlTemplates;
import bridge.JavaScriptBridge;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import testsupport.ScreenTest;

/**
 * The player chain: PlayerActivity resolves the link (hoster pages from the stand-in, through the
 * stand-in browser engine) or hands it over, I4Player fetches the stream from a local server
 * (127.0.0.1) with its headers, keeps the position, and retries "dlhd".
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerChainTest {
    /**
     * One 100-second segment with no end tag, so by the HLS rules this reads as a live playlist;
     * the dispatcher appends the end tag for paths containing "movie", which turns the same text
     * into a finished video that can be sought and resumed.
     */
    private static final String PLAYLIST = "#EXTM3U\n#EXT-X-TARGETDURATION:100\n#EXTINF:100.0,\nseg0.ts\n";
    private MockWebServer server;

    @Before
    public void startServer() throws Exception {
        server = new MockWebServer();
        // Responses are chosen by path rather than taken from a queue, so retries and repeated
        // fetches in any order all get an answer.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // A playlist path containing "missing" falls through to the 404 below, which is
                // what makes the dlhd retry test fail its load.
                if (path.endsWith(".m3u8") && !path.contains("missing")) {
                    return new MockResponse().setBody(path.contains("movie") ? PLAYLIST + "#EXT-X-ENDLIST\n" : PLAYLIST);
                }
                if (path.endsWith(".ts") || path.endsWith(".mp4")) {
                    // Trickles in, so the player stays buffering while a test looks at it.
                    return new MockResponse().setBody(new Buffer().write(new byte[8192])).throttleBody(64, 1, TimeUnit.SECONDS);
                }
                // Any other path, including a failed playlist, ends here.
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void pageWithoutVideoOpensInWebViewWhereAStartedVideoPlays() throws Exception {
        // ScreenTest.start() returns the base address that the hoster pages are served from,
        // separate from this test's own server.
        String pageUrl = ScreenTest.start() + "/hoster/novideo.html";
        PlayerActivity resolver = startPlayerActivity(pageUrl, "resolve", "Lost Film", null);
        // A page with no video is not resolved; the link is handed to WebViewActivity with the
        // same page address.
        Intent web = nextStarted(resolver);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(pageUrl, web.getStringExtra(XmlTemplates.EXTRA_URL));

        WebViewActivity webActivity = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        // The overlay going GONE is the signal that the page finished loading; only then is the
        // blocked ad request expected in the log under the WebViewActivity tag.
        assertTrue("page loaded", waitFor(() -> webActivity.loadingOverlay.getVisibility() == View.GONE));
        assertTrue(ShadowLog.getLogsForTag("WebViewActivity").stream()
                .anyMatch(log -> log.msg.equals("Blocked Ad URL: https://ad.doubleclick.net/banner.gif")));
        // Reaches the object registered on the WebView as "JSInterface" through its shadow and
        // calls it as page script would.
        JavaScriptBridge bridge = (JavaScriptBridge) shadowOf((WebView) webActivity.findViewById(R.id.web_view)).getJavascriptInterface("JSInterface");
        bridge.startVideo(server.url("/media/clip.mp4").toString());
        Intent player = nextStarted(webActivity);
        // The title from the first intent has to survive the hop through the WebView screen.
        assertEquals("Lost Film", player.getStringExtra(I4Player.TITLE_KEY));
        ActivityController<I4Player> controller = play(player);
        assertEquals("/media/clip.mp4", takeRequest().getPath());
        controller.pause().stop().destroy();
    }

    @Test
    public void backingOutWhileResolvingLetsTheNextLinkPlay() throws Exception {
        String base = ScreenTest.start();
        // Only onCreate runs before the first screen is finished and destroyed, so its page is
        // still being resolved while it goes away.
        ActivityController<PlayerActivity> first = Robolectric.buildActivity(PlayerActivity.class,
                intent(base + "/hoster/mp4.html", "resolve", "First", null)).create();
        first.get().finish();
        first.destroy();
        // Its page arrives after the user has backed out, while the next link is loading.
        Thread.sleep(500);
        // The second screen asks for the same page under another title, so the check below tells
        // the two results apart by title.
        PlayerActivity second = startPlayerActivity(base + "/hoster/mp4.html", "resolve", "Second", null);
        Intent player = nextStarted(second);
        assertEquals(base + "/media/clip.mp4", player.getStringExtra(I4Player.URL_KEY));
        assertEquals("Second", player.getStringExtra(I4Player.TITLE_KEY));
        // The destroyed first screen must start nothing, so a result arriving late is neither
        // delivered to it nor mixed into the second launch.
        assertNull(shadowOf(first.get()).peekNextStartedActivity());
    }

    @Test
    public void xPlayerPlaysTheSampleFromTheConfiguredServer() throws Exception {
        XmlTemplates.baseUrl = server.url("").toString().replaceAll("/$", "");
        App.initDefaults();
        ActivityController<XPlayerActivity> controller = Robolectric.buildActivity(XPlayerActivity.class).setup();
        assertEquals("/media/sample.mp4", takeRequest().getPath());
        controller.pause().stop().destroy();
    }

    @Test
    public void tmdbLinkIsFetchedWithItsRefererAndOrigin() throws Exception {
        PlayerActivity activity = startPlayerActivity(server.url("/media/movie.m3u8").toString(), "tmdb", "Heat", "https://embed.stand.in/");
        ActivityController<I4Player> controller = play(nextStarted(activity));
        RecordedRequest request = takeRequest();
        assertEquals("/media/movie.m3u8", request.getPath());
        assertEquals("https://embed.stand.in/", request.getHeader("Referer"));
        assertEquals("https://embed.stand.in", request.getHeader("Origin"));
        // The player library's own user agent is kept while the two extra headers are added.
        assertTrue(request.getHeader("User-Agent").contains("ExoPlayerLib"));
        controller.pause().stop().destroy();
    }

    @Test
    public void liveTvPlaysAtOnceAndStoresNoPosition() throws Exception {
        PlayerActivity activity = startPlayerActivity(server.url("/media/live.m3u8").toString(), "live_tv", "News 24", null);
        ActivityController<I4Player> controller = play(nextStarted(activity));
        RecordedRequest request = takeRequest();
        // No referer was passed, yet live_tv links still carry this fixed Origin.
        assertEquals("https://claplivehdplay.ru", request.getHeader("Origin"));
        assertNull(controller.get().resumeDialog);
        assertTrue(controller.get().getPlayer().getPlayWhenReady());
        controller.pause().stop().destroy();
        // Positions are saved under the title with spaces and punctuation removed, as the next
        // test shows ("My Show: S1" becomes "MyShowS1"), so this checks that nothing was saved for
        // "News 24".
        assertFalse(prefs().contains("News24"));
    }

    @Test
    public void leavingStoresThePositionAndTheNextStartOffersToResume() throws Exception {
        PlayerActivity activity = startPlayerActivity(server.url("/media/movie.m3u8").toString(), "tmdb", "My Show: S1", null);
        Intent intent = nextStarted(activity);
        ActivityController<I4Player> first = play(intent);
        assertNull(first.get().resumeDialog);
        // 42000 ms; the stored value below is the key, a colon, and this position.
        first.get().getPlayer().seekTo(42000);
        first.pause().stop().destroy();
        assertEquals("MyShowS1:42000", prefs().getString("MyShowS1", null));

        // Reuses the very same intent, so the same title key is looked up and the saved position
        // is found.
        ActivityController<I4Player> second = play(intent);
        I4Player player = second.get();
        assertTrue(player.resumeDialog.isShowing());
        // Nothing plays behind the "Continue Watching?" question.
        assertFalse(player.getPlayer().getPlayWhenReady());
        player.resumeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work queued by the click, so that the seek and play are applied
        // before they are checked.
        idle();
        assertEquals(42000, player.getPlayer().getCurrentPosition());
        assertTrue(player.getPlayer().getPlayWhenReady());
        second.pause().stop().destroy();
    }

    @Test
    public void linkWithoutATitlePlaysAtOnce() {
        // No title extra, so there is no key to save or look up and no resume question.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), I4Player.class)
                .putExtra(I4Player.URL_KEY, server.url("/media/movie.m3u8").toString());
        ActivityController<I4Player> controller = play(intent);
        assertNull(controller.get().resumeDialog);
        assertTrue(controller.get().getPlayer().getPlayWhenReady());
        controller.pause().stop().destroy();
    }

    @Test
    public void startWithoutALinkClosesTheScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), I4Player.class).putExtra(I4Player.TITLE_KEY, "Heat");
        // Finished in onCreate, the screen goes straight to onDestroy, as Android skips its start.
        ActivityController<I4Player> controller = Robolectric.buildActivity(I4Player.class, intent).create();
        // A start with no URL finishes the screen during onCreate.
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }

    @Test
    public void externalPlayerChosenInSettingsGetsTheStream() {
        // commit() writes synchronously, so PlayerActivity sees the chosen package when it is set
        // up on the next line.
        prefs().edit().putString("PLAYER", "org.videolan.vlc").commit();
        String stream = server.url("/media/movie.m3u8").toString();
        Intent intent = nextStarted(startPlayerActivity(stream, "tmdb", "Heat", null));
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("org.videolan.vlc", intent.getPackage());
        // The outside app gets the stream address unchanged as the intent data.
        assertEquals(Uri.parse(stream), intent.getData());
    }

    @Test
    public void dlhdLoadErrorRelaunchesUntilMaxRetries() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), I4Player.class)
                .putExtra(I4Player.URL_KEY, server.url("/media/missing.m3u8").toString())
                .putExtra(I4Player.TITLE_KEY, "Channel 1").putExtra(I4Player.TYPE_KEY, "dlhd");
        I4Player first = play(intent).get();
        // The player retries the playlist a few times (on the clock) before it reports the error.
        assertTrue(waitFor(first::isFinishing, Duration.ofSeconds(1)));
        // A failed dlhd load relaunches I4Player with retryCount raised from 0 to 1 and shows no
        // toast.
        Intent retry = shadowOf(first).getNextStartedActivity();
        assertEquals(1, retry.getIntExtra("retryCount", 0));
        assertNull(ShadowToast.getLatestToast());

        // putExtra changes the same intent; with retryCount already 3 the player does not relaunch
        // and shows the error toast instead.
        I4Player last = play(intent.putExtra("retryCount", 3)).get();
        assertTrue(waitFor(last::isFinishing, Duration.ofSeconds(1)));
        assertNull(shadowOf(last).getNextStartedActivity());
        assertEquals("Video not found or Playback failed! Please Choose another Link", ShadowToast.getTextOfLatestToast());
    }

    private PlayerActivity startPlayerActivity(String key, String linkType, String title, String referer) {
        return Robolectric.buildActivity(PlayerActivity.class, intent(key, linkType, title, referer)).setup().get();
    }

    private static Intent intent(String key, String linkType, String title, String referer) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("key", key).putExtra("link_type", linkType).putExtra("Title", title).putExtra("Quality", "720p");
        // The referer extra is left out entirely when null, so tests without one check behaviour
        // when it is absent, not when it is empty.
        if (referer != null) {
            intent.putExtra("referer", referer);
        }
        return intent;
    }

    private static ActivityController<I4Player> play(Intent intent) {
        // setup() runs create, start and resume, so the player is built and loading before this
        // returns.
        return Robolectric.buildActivity(I4Player.class, intent).setup();
    }

    private static Intent nextStarted(Activity activity) {
        // Peek first so the wait does not consume the intent; getNextStartedActivity then removes
        // it, and a later call sees only intents started after it.
        assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        return shadowOf(activity).getNextStartedActivity();
    }

    private RecordedRequest takeRequest() throws InterruptedException {
        RecordedRequest request = null;
        // Up to 50 rounds of idling the main looper and then waiting 100 ms, about five seconds in
        // all; idling lets queued main-thread work, such as the player starting its load, run
        // between the waits.
        for (int i = 0; i < 50 && request == null; i++) {
            idle();
            request = server.takeRequest(100, TimeUnit.MILLISECONDS);
        }
        assertNotNull("no request reached the server", request);
        return request;
    }
}
