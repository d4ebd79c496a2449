/*
 * Robolectric tests for SeasonCatchUpListings, which pages through the catch-up site at
 * XmlTemplates.catchUpHost and appends each page's shows to the static shows list. A search runs
 * through a JSON endpoint, and a click starts SeasonCatchUpEpisodes. Some tests use the default
 * host set up by ScreenTest. Others point catchUpHost at a MockWebServer whose dispatcher records
 * every request path, so the order of page requests can be checked. Because shows and canLoadMore
 * are static, reset puts them back before each test.
 */
package com.zalvonor.tvshows.Seasons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.zalvonor.R;
import com.zalvonor.tvshows.Episodes.SeasonCatchUpEpisodes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.media.XmlTemplates;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import testsupport.ScreenTest;

@RunWith(RobolectricTestRunner.class)
public class SeasonCatchUpListingsTest extends ScreenTest {
    @Before
    public void reset() {
        // Without this, shows would keep the previous test's rows, and a canLoadMore left false
        // would stop paging.
        SeasonCatchUpListings.shows = null;
        SeasonCatchUpListings.canLoadMore = true;
    }

    private static SeasonCatchUpListings open() {
        // loaded() waits for at least one row, so this helper only fits sites whose first page
        // lists shows.
        SeasonCatchUpListings activity = open(SeasonCatchUpListings.class, "URI", XmlTemplates.catchUpHost, "CAT_THUMB", "");
        loaded(activity, R.id.season_catchup_gridview);
        return activity;
    }

    private static String title(int position) {
        // Reads the static list, not the adapter, so after a search it sees whatever list the
        // screen has put in shows.
        return (String) ((HashMap<?, ?>) SeasonCatchUpListings.shows.get(position)).get("title");
    }

    @Test
    public void showsFillFromTheCatchUpSiteAndSearchOpensTheShownShow() {
        SeasonCatchUpListings activity = open();
        // the whole short site fits on the screen, so paging runs until a page comes back empty
        assertTrue(waitFor(() -> !SeasonCatchUpListings.canLoadMore
                && activity.findViewById(R.id.SeasonCatchUpListings_pb).getVisibility() != View.VISIBLE));
        HashMap<?, ?> first = (HashMap<?, ?>) SeasonCatchUpListings.shows.get(0);
        String name = title(0);
        // Anchor titles have the form "Browse Show 1-1 episodes"; the stored title must have that
        // prefix and suffix stripped, as in "Show 1-1".
        assertFalse(name, name.startsWith("Browse ") || name.endsWith(" episodes"));
        assertTrue(first.get("href").toString().startsWith(XmlTemplates.catchUpHost));
        assertTrue(first.get("poster") != null);

        GridView grid = activity.findViewById(R.id.season_catchup_gridview);
        ((EditText) activity.findViewById(R.id.SeasonCatchUpListings_search)).setText(name);
        int all = SeasonCatchUpListings.shows.size();
        // Searching for the first full title must narrow the grid to between one row and fewer
        // than all. The loop then checks each remaining row contains the text, ignoring case.
        assertTrue(waitFor(() -> grid.getAdapter().getCount() > 0 && grid.getAdapter().getCount() < all));
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            assertTrue(title(i).toLowerCase().contains(name.toLowerCase()));
        }
        // title(0) reads shows, so matching SEASON_TITLE to it shows that shows now holds the
        // filtered rows.
        grid.performItemClick(null, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SeasonCatchUpEpisodes.class.getName(), started.getComponent().getClassName());
        assertEquals(title(0), started.getStringExtra("SEASON_TITLE"));
        assertTrue(started.getStringExtra("URI").startsWith(XmlTemplates.catchUpHost));
    }

    @Test
    public void aListingThatFailsToLoadShowsTheToastAndClosesTheScreen() {
        // The server does not answer this path with a listing, so the first page fails and the
        // screen must finish with the error toast.
        XmlTemplates.catchUpHost = XmlTemplates.baseUrl + "/no-such-site";
        assertClosesWithError(open(SeasonCatchUpListings.class, "CAT_THUMB", ""));
    }

    private static String page(int page, int count) {
        StringBuilder html = new StringBuilder("<html><body>");
        for (int i = 1; i <= count; i++) {
            html.append("<div class=\"hgrid\"><div class=\"home-box\"><a title=\"Browse Show ").append(page).append('-')
                    .append(i).append(" episodes\" href=\"http://x/show/").append(page).append('-').append(i)
                    .append("\" style=\"background-image: url('http://x/p.png')\"></a></div></div>");
        }
        return html.append("</body></html>").toString();
    }

    @Test
    public void pagingContinuesTheListAndClearingSearchStartsAgainAtPageOne() throws Exception {
        List<String> paths = new CopyOnWriteArrayList<>();
        MockWebServer site = new MockWebServer();
        site.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                paths.add(path);
                // The search request answers with a JSON array of 12 rows, each with title,
                // permalink and image.
                if (path.startsWith("/srstop/ajax/search.php?q=found&limit=50")) {
                    StringBuilder json = new StringBuilder("[");
                    for (int i = 1; i <= 12; i++) {
                        json.append(i > 1 ? "," : "").append("{\"title\":\"Found ").append(i)
                                .append("\",\"permalink\":\"http://x/found/").append(i).append("\",\"image\":\"http://x/f.png\"}");
                    }
                    return new MockResponse().setBody(json.append("]").toString());
                }
                // The page number is the path's last digit: '2' - '0' gives 2, so new-shows/2
                // lists "Show 2-1" to "Show 2-8". Any other path gets an empty page, which ends
                // paging.
                if (path.matches("/srstop/(browse-shows1|new-shows/2)")) {
                    return new MockResponse().setBody(page(path.charAt(path.length() - 1) - '0', 8));
                }
                return new MockResponse().setBody(page(0, 0));
            }
        });
        site.start();
        try {
            XmlTemplates.catchUpHost = site.url("/srstop").toString();
            SeasonCatchUpListings activity = open();
            GridView grid = activity.findViewById(R.id.season_catchup_gridview);
            // 16 is 8 rows from each of the two listing pages.
            assertTrue(waitFor(() -> SeasonCatchUpListings.shows.size() == 16));
            assertEquals("/srstop/browse-shows1", paths.get(0));
            assertEquals("/srstop/new-shows/2", paths.get(1));
            // Position 8 is the first row of page 2, so page 2 is appended after page 1's eight
            // rows.
            assertEquals("Show 2-1", title(8));

            EditText search = activity.findViewById(R.id.SeasonCatchUpListings_search);
            search.setText("found");
            // The 12 JSON rows replace the grid's rows.
            assertTrue(waitFor(() -> grid.getAdapter().getCount() == 12));
            // Position 11 is the twelfth JSON row, so its permalink becomes the URI extra.
            grid.performItemClick(null, 11, 11);
            assertEquals("http://x/found/12", shadowOf(activity).getNextStartedActivity().getStringExtra("URI"));

            // Recording the request count lets the test find the first request made after the box
            // is cleared.
            int before = paths.size();
            search.setText("");
            assertTrue(waitFor(() -> paths.size() > before && grid.getAdapter().getCount() >= 8
                    && "Show 1-1".equals(title(0))));
            // Clearing restarts at page one instead of going on to page three, and no search row
            // stays in shows.
            assertEquals("/srstop/browse-shows1", paths.get(before));
            for (int i = 0; i < SeasonCatchUpListings.shows.size(); i++) {
                assertFalse(title(i).startsWith("Found"));
            }
        } finally {
            site.shutdown();
        }
    }

    /** A site whose first two pages (the first a second late) each list one show with no quoted URL in its style; all else finds nothing. */
    private static MockWebServer lateSite() throws Exception {
        return lateCatchUpSite("/srstop/browse-shows1", page(1, 1).replace("'", ""), page(2, 1).replace("'", ""));
    }

    @Test
    public void typingAndLastBeforeTheFirstPageLeaveTheScreenLoading() throws Exception {
        MockWebServer site = lateSite();
        try {
            ActivityController<SeasonCatchUpListings> screen = Robolectric.buildActivity(SeasonCatchUpListings.class,
                    new Intent(RuntimeEnvironment.getApplication(), SeasonCatchUpListings.class).putExtra("CAT_THUMB", "")).create();
            ((EditText) screen.get().findViewById(R.id.SeasonCatchUpListings_search)).setText("found");
            // Both the typed search and the last-button click happen while the first page is still
            // a second away. The loaded grid must still start with "Show 1-1", not a search
            // result.
            screen.get().findViewById(R.id.SeasonCatchUpListings_scrollDown).performClick();
            screen.start().resume().visible();
            loaded(screen.get(), R.id.season_catchup_gridview);
            assertEquals("Show 1-1", title(0));
        } finally {
            site.shutdown();
        }
    }

    @Test
    public void anEmptyPageShowsNoShowsAndAShowWithoutAPosterCanBeStarred() throws Exception {
        MockWebServer site = lateSite();
        try {
            // lateSite answers only its two /srstop paths with listings, so every request under
            // /empty gets "[]" and the grid stays empty.
            XmlTemplates.catchUpHost = site.url("/empty").toString();
            GridView empty = open(SeasonCatchUpListings.class, "CAT_THUMB", "").findViewById(R.id.season_catchup_gridview);
            assertTrue(waitFor(() -> empty.getAdapter() != null));
            assertEquals(0, empty.getCount());

            XmlTemplates.catchUpHost = site.url("/srstop").toString();
            SeasonCatchUpListings activity = open();
            GridView grid = activity.findViewById(R.id.season_catchup_gridview);
            // Two rows: one from each page.
            assertTrue(waitFor(() -> grid.getCount() == 2));
            for (int i = 0; i < 2; i++) {
                // Each click's intent builds SeasonCatchUpEpisodes, whose addshow click stores an
                // entry with the row's href and the empty CAT_THUMB.
                click(grid, i);
                Intent started = shadowOf(activity).getNextStartedActivity();
                Robolectric.buildActivity(SeasonCatchUpEpisodes.class, started).setup().get().findViewById(R.id.addshow).performClick();
            }
            // The entries appear in click order.
            assertEquals(entry("Show 1-1", "<link>http://x/show/1-1</link>", "") + entry("Show 2-1", "<link>http://x/show/2-1</link>", ""),
                    prefs().getString("SEASONS_XML", null));
        } finally {
            site.shutdown();
        }
    }
}
