/*
 * Robolectric tests for the SeasonsAtoZ screen, which loads the A to Z page named by the URI extra
 * into the showselect grid through EpisodeAdapter's static items list. Each test opens the screen
 * with URI, CAT_THUMB and SEASON_TITLE extras and waits for the grid. It then checks the parsed
 * rows, search, the click that starts SeasonListingsAtoZ, and the favourite button that edits the
 * SEASONS_XML preference. Results are read from static state (EpisodeAdapter.items,
 * SeasonsAtoZ.seasonGrid, seasonAdapter), so each check sees whatever the last load left there.
 */
package com.zalvonor.tvshows.Episodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;

import com.zalvonor.R;
import com.zalvonor.tvshows.Seasons.SeasonListingsAtoZ;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import adapters.EpisodeAdapter;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import testsupport.ScreenTest;

@RunWith(RobolectricTestRunner.class)
public class SeasonsAtoZTest extends ScreenTest {
    /**
     * loaded() waits until the grid holds at least one row, so this helper only suits pages that
     * yield rows; the empty-page test calls open directly for that reason.
     */
    private static SeasonsAtoZ open(String page, String title) {
        SeasonsAtoZ screen = open(SeasonsAtoZ.class, "URI", page, "CAT_THUMB", "T", "SEASON_TITLE", title);
        loaded(screen, R.id.showselect);
        return screen;
    }

    @Test
    public void pageFillsAndAClickAfterSearchOpensTheShownShow() {
        SeasonsAtoZ screen = open(base + "/api/shows/atoz.html", "Shows A to Z");
        GridView grid = screen.findViewById(R.id.showselect);
        assertEquals(3, grid.getAdapter().getCount());
        // The poster keeps only the "?w=300" query from the page, prefixed with the server
        // address.
        assertEquals(base + "/api/Images/corner_shop.png?w=300", EpisodeAdapter.items.get(0).get("poster"));
        // Filtering must leave exactly one row; afterwards items.get(0) is Night Shift, so the
        // adapter's static list holds the filtered rows and the click on position 0 opens the
        // shown show, not the first of the full page.
        search(screen.findViewById(R.id.filterbox), grid, "night", 1);
        click(grid, 0);
        assertEquals("Night Shift", EpisodeAdapter.items.get(0).get("title"));
        // The started intent must carry the row's href as URI and its poster as CAT_THUMB.
        assertOpened(screen, SeasonListingsAtoZ.class, EpisodeAdapter.items.get(0).get("href"), base + "/api/Images/night_shift.png?w=300");
    }

    @Test
    public void favouriteTogglesItsEntry() {
        String page = base + "/api/shows/atoz.html";
        // The entry is built from the SEASON_TITLE extra, the page link and the CAT_THUMB value
        // "T". After the first click it is stored and the button shows addicon; after the second
        // the key is empty and it shows favicon.
        assertToggles(open(page, "Shows A to Z").findViewById(R.id.addshow), "SEASONS_XML",
                entry("Shows A to Z", "<link>" + page + "</link>", "T"), R.drawable.addicon, R.drawable.favicon);
    }

    @Test
    public void aSeasonWhoseTitleIsPartOfASavedOneIsKeptBesideIt() {
        String page = base + "/api/shows/atoz.html";
        // The saved title "Shows A to Z 2" contains "Shows A to Z", yet the opened screen must not
        // treat it as already saved.
        String saved = entry("Shows A to Z 2", "<link>" + base + "/api/shows/atoz2.html</link>", "T");
        prefs().edit().putString("SEASONS_XML", saved).commit();
        ImageButton favourite = open(page, "Shows A to Z").findViewById(R.id.addshow);
        // The button starts on favicon; adding appends after the saved entry and removing takes
        // out only the new one.
        assertKeptBeside(favourite, "SEASONS_XML", saved, entry("Shows A to Z", "<link>" + page + "</link>", "T"), R.drawable.favicon);
    }

    @Test
    public void aPageWithNoSeasonsShowsAnEmptyGrid() {
        // This address gives no A to Z rows, so only the adapter's presence can be awaited;
        // loaded() would time out waiting for a row.
        open(SeasonsAtoZ.class, "URI", base + "/config/remote.json", "CAT_THUMB", "T", "SEASON_TITLE", "Empty");
        assertTrue(waitFor(() -> SeasonsAtoZ.seasonGrid.getAdapter() != null));
        assertEquals(0, SeasonsAtoZ.seasonGrid.getCount());
    }

    @Test
    public void typingBeforeTheFirstLoadLeavesTheScreenLoading() {
        SeasonsAtoZ.seasonAdapter = null;   // no earlier page, as on the app's first start
        ActivityController<SeasonsAtoZ> screen = Robolectric.buildActivity(SeasonsAtoZ.class, new Intent(RuntimeEnvironment
                .getApplication(), SeasonsAtoZ.class).putExtra("URI", base + "/api/shows/atoz.html").putExtra("CAT_THUMB", "T")
                .putExtra("SEASON_TITLE", "Shows A to Z")).create();
        ((EditText) screen.get().findViewById(R.id.filterbox)).setText("night");
        // The filter box already holds "night" when the screen starts, but the first load still
        // shows all three rows.
        screen.start().resume().visible();
        assertEquals(3, loaded(screen.get(), R.id.showselect).getCount());
    }

    @Test
    public void aRowWithoutPosterDoesNotTakeThePreviousOne() throws Exception {
        MockWebServer site = new MockWebServer();
        // The first row's style has a quoted background URL with "&amp;h=2"; the second row has no
        // style at all.
        site.enqueue(new MockResponse().setBody("<div class=\"hgrid\"><div class=\"home-box\"><a href=\"http://x/a\" title=\"A\""
                + " style=\"background:url('http://x/a.png?w=1&amp;h=2')\"></a></div></div>"
                + "<div class=\"hgrid\"><div class=\"home-box\"><a href=\"http://x/b\" title=\"B\"></a></div></div>"));
        site.start();
        try {
            open(site.url("/atoz").toString(), "A to Z");
            // The poster is cut before "&amp;" to "?w=1", and the second row gets null rather than
            // the first row's poster.
            assertEquals("http://x/a.png?w=1", EpisodeAdapter.items.get(0).get("poster"));
            assertNull(EpisodeAdapter.items.get(1).get("poster"));
        } finally {
            // Shutting down in finally frees the server even when an assertion fails.
            site.shutdown();
        }
    }
}
