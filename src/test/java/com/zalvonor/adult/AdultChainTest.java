/*
 * Runs the adult section from the categories grid through to the player intent, using an OkHttp
 * MockWebServer. The first test points the static XmlTemplates.adultCategoriesUrl at the server
 * and builds AdultMainCategory. It then feeds that screen's started intent into AdultListings and
 * picks a quality in the dialog, checking the extras on the player intent. The second test serves
 * an error and then an empty feed, and checks that the categories screen survives a button press
 * and a reload. The third calls HlsStreamLoader directly on a page that names two HLS playlists.
 */
package com.zalvonor.adult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.ScreenTest.waitFor;

import android.content.Intent;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import com.zalvonor.R;
import com.zalvonor.player.PlayerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.media.XmlTemplates;
import model.ResolvedSource;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Adult section: category grid, the category's videos, the video page's HLS qualities, the player.
 */
@RunWith(RobolectricTestRunner.class)
public class AdultChainTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * JUnit 4 builds a new instance for each test, so this holds the static URL as it was before
     * the current test changed it.
     */
    private final String saved = XmlTemplates.adultCategoriesUrl;

    @After
    public void tearDown() throws Exception {
        // The static URL is put back so that tests run later in the same JVM do not read this
        // server's address after it has shut down.
        XmlTemplates.adultCategoriesUrl = saved;
        server.shutdown();
    }

    @Test
    public void aCategoryVideoPlaysTheChosenQuality() throws Exception {
        // The dispatcher answers by path, so the order of the screens' requests does not matter,
        // and any path not listed gets a 404.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // server.url("/") ends in a slash, so base + "adult/amateur.xml" becomes the path
                // "/adult/amateur.xml" that the next case matches.
                String base = server.url("/").toString();
                switch (request.getPath()) {
                    case "/adult/categories.xml":
                        // The feed holds one category, whose AdultLink points at the second feed
                        // on this server.
                        return new MockResponse().setBody("<items><item><title>Amateur</title>"
                                + "<AdultLink>" + base + "adult/amateur.xml</AdultLink></item></items>");
                    case "/adult/amateur.xml":
                        // The feed holds a "--- More ---" entry and one video, and the grid wait
                        // below expects one cell. The link carries an "(HLS)" suffix, but the page
                        // request must arrive as "/adult/beach.html" for the next case to answer
                        // it.
                        return new MockResponse().setBody("<items><item><title>--- More ---</title></item><item><title>Beach Day</title>"
                                + "<link>" + base + "adult/beach.html(HLS)</link><thumbnail>ImageHere</thumbnail></item></items>");
                    case "/adult/beach.html":
                        // The page embeds the master playlist URL inside a setVideoHLS call, with
                        // a query string that the next case has to match.
                        return new MockResponse().setBody("<script>html5player.setVideoHLS('" + base + "media/hls.m3u8?e=1');</script>");
                    // RecordedRequest.getPath includes the query, so this case needs "?e=1" as
                    // well.
                    case "/media/hls.m3u8?e=1":
                        // There are two variants with relative URIs, 720p first and 360p second. A
                        // chosen variant resolves against the playlist's directory, so
                        // "hls-360p.m3u8" beside "/media/hls.m3u8?e=1" gives
                        // "/media/hls-360p.m3u8".
                        return new MockResponse().setBody("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1,NAME=\"720p\"\nhls-720p.m3u8\n"
                                + "#EXT-X-STREAM-INF:BANDWIDTH=2,NAME=\"360p\"\nhls-360p.m3u8\n");
                    default:
                        return new MockResponse().setResponseCode(404);
                }
            }
        });
        server.start();
        // The URL can only be built after start() has bound a port, and it must be set before the
        // screen below is built.
        XmlTemplates.adultCategoriesUrl = server.url("/adult/categories.xml").toString();

        AdultMainCategory main = Robolectric.buildActivity(AdultMainCategory.class).setup().get();
        GridView categories = main.findViewById(R.id.ActivityPlaygrid);
        // The adapter is set only once the feed has been read, so the test polls until the single
        // category appears.
        assertTrue(waitFor(() -> categories.getAdapter() != null && categories.getAdapter().getCount() == 1));
        categories.performItemClick(null, 0, 0);
        // Robolectric records started activities instead of running them, so the intent is taken
        // here and used by hand to build the next screen.
        Intent listing = shadowOf(main).getNextStartedActivity();
        assertEquals(server.url("/adult/amateur.xml").toString(), listing.getStringExtra("URI"));

        AdultListings videos = Robolectric.buildActivity(AdultListings.class, listing).setup().get();
        GridView grid = videos.findViewById(R.id.adultGrid);
        assertTrue(waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1));
        grid.performItemClick(null, 0, 0);
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        AlertDialog qualities = (AlertDialog) ShadowDialog.getLatestDialog();
        // One row appears for each EXT-X-STREAM-INF line in the playlist.
        assertEquals(2, qualities.getListView().getAdapter().getCount());
        // Position 1 is 360p, the second variant in playlist order, which the extras below
        // confirm.
        qualities.getListView().performItemClick(null, 1, 1);

        Intent play = shadowOf(videos).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(server.url("/media/hls-360p.m3u8").toString(), play.getStringExtra("key"));
        assertEquals("360p", play.getStringExtra("Quality"));
        assertEquals("Beach Day", play.getStringExtra("Title"));
    }

    @Test
    public void lastButtonAndAnEmptyFeedKeepTheCategoriesUp() throws Exception {
        // Queued responses are served in arrival order whatever the path, so the first load gets a
        // 500 and the reload gets an empty list.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody("<items></items>"));
        server.start();
        XmlTemplates.adultCategoriesUrl = server.url("/adult/categories.xml").toString();
        // As at the app's start: no categories loaded yet.
        AdultMainCategory.entries = null;
        ActivityController<AdultMainCategory> screen = Robolectric.buildActivity(AdultMainCategory.class).setup();
        // takeRequest blocks until the failing request has arrived, so the button is pressed only
        // after the first load has begun.
        server.takeRequest();
        screen.get().findViewById(R.id.ActivityPlayPrev).performClick();
        // Back on the screen, the reload finds no categories.
        screen.pause().resume();
        GridView categories = screen.get().findViewById(R.id.ActivityPlaygrid);
        assertTrue(waitFor(() -> categories.getAdapter() != null));
        assertEquals(0, categories.getAdapter().getCount());
    }

    @Test
    public void aPageWithTwoStreamsBuildsEachOnItsOwnPlaylist() throws Exception {
        // Every path except the page gets the same one-variant playlist, so each stream resolves
        // to hls-720p.m3u8 inside its own directory.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String base = server.url("/").toString();
                if (request.getPath().equals("/adult/two.html")) {
                    return new MockResponse().setBody("<script>p.setVideoHLS('" + base + "a/hls.m3u8');p.setVideoHLS('" + base + "b/hls.m3u8');</script>");
                }
                return new MockResponse().setBody("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1,NAME=\"720p\"\nhls-720p.m3u8\n");
            }
        });
        server.start();
        List<String> streams = new ArrayList<>();
        // The callback is expected to run once for each setVideoHLS call on the page.
        HlsStreamLoader.loadStreams(RuntimeEnvironment.getApplication(), server.url("/adult/two.html").toString(), new AdultListings.PlaylistCallback() {
            public void onSuccess(ArrayList<ResolvedSource> qualities, boolean multiple) {
                streams.add(qualities.get(0).getUrl());
            }

            // Errors are ignored here, so a failed stream shows up as the two-item wait timing
            // out.
            public void onError(String message) {
            }
        });
        assertTrue(waitFor(() -> streams.size() == 2));
        // The two streams may report in either order, so the list is sorted before it is compared.
        Collections.sort(streams);
        assertEquals(Arrays.asList(server.url("/a/hls-720p.m3u8").toString(), server.url("/b/hls-720p.m3u8").toString()), streams);
    }
}
