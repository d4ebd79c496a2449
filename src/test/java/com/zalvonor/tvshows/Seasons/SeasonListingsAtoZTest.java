package com.zalvonor.tvshows.Seasons;

import static com.zalvonor.tvshows.ShowsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;

import org.robolectric.RuntimeEnvironment;

import com.zalvonor.R;
import com.zalvonor.tvshows.Episodes.SeasonEpisodes;
import com.zalvonor.tvshows.ShowsTestSupport;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import adapters.ListingAdapter;
import app.media.XmlTemplates;

@RunWith(RobolectricTestRunner.class)
public class SeasonListingsAtoZTest {
    @BeforeClass
    public static void server() {
        ShowsTestSupport.startStandIn();
    }

    @AfterClass
    public static void stop() {
        ShowsTestSupport.stopStandIn();
    }

    @Before
    public void reset() {
        ShowsTestSupport.startStandIn();
    }

    @Test
    public void pageLinksFillTheGridAndOpenTheirEpisodes() {
        String thumb = XmlTemplates.baseUrl + "/api/Images/harbour-lights.png";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SeasonListingsAtoZ.class)
                .putExtra("URI", XmlTemplates.baseUrl + "/api/shows/atoz/harbour-lights.html").putExtra("CAT_THUMB", thumb);
        SeasonListingsAtoZ activity = Robolectric.buildActivity(SeasonListingsAtoZ.class, intent).setup().get();
        GridView grid = activity.findViewById(R.id.listview);
        assertTrue(waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 1));
        int count = grid.getAdapter().getCount();
        for (HashMap<String, String> item : ListingAdapter.items) {
            assertEquals(thumb, item.get("poster"));
            assertTrue(item.get("title"), item.get("title").startsWith("Season "));
        }

        EditText search = activity.findViewById(R.id.searchText);
        search.setText("Season 2");
        assertTrue(waitFor(() -> grid.getAdapter().getCount() == 1));
        grid.performItemClick(null, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SeasonEpisodes.class.getName(), started.getComponent().getClassName());
        assertEquals("Season 2", started.getStringExtra("SEASON_TITLE"));
        assertEquals(thumb, started.getStringExtra("CAT_THUMB"));
        assertTrue(started.getStringExtra("URI").startsWith(XmlTemplates.baseUrl + "/api/shows/"));

        search.setText("");
        assertTrue(waitFor(() -> grid.getAdapter().getCount() == count && grid.getAdapter() != null));
    }
}
