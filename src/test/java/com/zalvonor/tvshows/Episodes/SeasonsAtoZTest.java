package com.zalvonor.tvshows.Episodes;

import static com.zalvonor.tvshows.ShowsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;

import com.zalvonor.R;
import com.zalvonor.tvshows.Seasons.SeasonListingsAtoZ;
import com.zalvonor.tvshows.ShowsTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import adapters.EpisodeAdapter;
import app.media.XmlTemplates;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class SeasonsAtoZTest extends EpisodeScreens {
    private String page;

    @Before
    public void server() {
        page = XmlTemplates.baseUrl + "/api/shows/atoz.html";
    }

    @Test
    public void pageFillsAndAClickAfterSearchOpensTheShownShow() {
        SeasonsAtoZ screen = open(SeasonsAtoZ.class, page, "T", "Shows A to Z", R.id.showselect);
        GridView grid = screen.findViewById(R.id.showselect);
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(XmlTemplates.baseUrl + "/api/Images/corner_shop.png?w=300", EpisodeAdapter.items.get(0).get("poster"));
        ((EditText) screen.findViewById(R.id.filterbox)).setText("night");
        assertTrue(waitFor(() -> grid.getAdapter().getCount() == 1));
        click(grid, 0);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(SeasonListingsAtoZ.class.getName(), started.getComponent().getClassName());
        assertEquals("Night Shift", EpisodeAdapter.items.get(0).get("title"));
        assertEquals(EpisodeAdapter.items.get(0).get("href"), started.getStringExtra("URI"));
        assertEquals(XmlTemplates.baseUrl + "/api/Images/night_shift.png?w=300", started.getStringExtra("CAT_THUMB"));
    }

    @Test
    public void favouriteTogglesItsEntry() {
        SeasonsAtoZ screen = open(SeasonsAtoZ.class, page, "T", "Shows A to Z", R.id.showselect);
        ImageButton favourite = screen.findViewById(R.id.addshow);
        favourite.performClick();
        assertEquals(XmlTemplates.template.replace("TITLES", "Shows A to Z").replace("ARRAYS", "<link>" + page + "</link>")
                .replace("THUMBS", "T"), prefs().getString("SEASONS_XML", null));
        assertTrue(shows(favourite, R.drawable.addicon));
        favourite.performClick();
        assertEquals("", prefs().getString("SEASONS_XML", null));
        assertTrue(shows(favourite, R.drawable.favicon));
    }

    @Test
    public void aRowWithoutPosterDoesNotTakeThePreviousOne() throws Exception {
        MockWebServer site = new MockWebServer();
        site.enqueue(new MockResponse().setBody("<div class=\"hgrid\"><div class=\"home-box\"><a href=\"http://x/a\" title=\"A\""
                + " style=\"background:url('http://x/a.png?w=1&amp;h=2')\"></a></div></div>"
                + "<div class=\"hgrid\"><div class=\"home-box\"><a href=\"http://x/b\" title=\"B\"></a></div></div>"));
        site.start();
        try {
            open(SeasonsAtoZ.class, site.url("/atoz").toString(), "T", "A to Z", R.id.showselect);
            assertEquals("http://x/a.png?w=1", EpisodeAdapter.items.get(0).get("poster"));
            assertNull(EpisodeAdapter.items.get(1).get("poster"));
        } finally {
            site.shutdown();
        }
    }
}
