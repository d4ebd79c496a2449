package com.zalvonor.tvshows.Episodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.GridView;

import com.zalvonor.R;
import com.zalvonor.tvshows.Seasons.SeasonListingsAtoZ;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import adapters.EpisodeAdapter;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import testsupport.ScreenTest;

@RunWith(RobolectricTestRunner.class)
public class SeasonsAtoZTest extends ScreenTest {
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
        assertEquals(base + "/api/Images/corner_shop.png?w=300", EpisodeAdapter.items.get(0).get("poster"));
        search(screen.findViewById(R.id.filterbox), grid, "night", 1);
        click(grid, 0);
        assertEquals("Night Shift", EpisodeAdapter.items.get(0).get("title"));
        assertOpened(screen, SeasonListingsAtoZ.class, EpisodeAdapter.items.get(0).get("href"), base + "/api/Images/night_shift.png?w=300");
    }

    @Test
    public void favouriteTogglesItsEntry() {
        String page = base + "/api/shows/atoz.html";
        assertToggles(open(page, "Shows A to Z").findViewById(R.id.addshow), "SEASONS_XML",
                entry("Shows A to Z", "<link>" + page + "</link>", "T"), R.drawable.addicon, R.drawable.favicon);
    }

    @Test
    public void aRowWithoutPosterDoesNotTakeThePreviousOne() throws Exception {
        MockWebServer site = new MockWebServer();
        site.enqueue(new MockResponse().setBody("<div class=\"hgrid\"><div class=\"home-box\"><a href=\"http://x/a\" title=\"A\""
                + " style=\"background:url('http://x/a.png?w=1&amp;h=2')\"></a></div></div>"
                + "<div class=\"hgrid\"><div class=\"home-box\"><a href=\"http://x/b\" title=\"B\"></a></div></div>"));
        site.start();
        try {
            open(site.url("/atoz").toString(), "A to Z");
            assertEquals("http://x/a.png?w=1", EpisodeAdapter.items.get(0).get("poster"));
            assertNull(EpisodeAdapter.items.get(1).get("poster"));
        } finally {
            site.shutdown();
        }
    }
}
