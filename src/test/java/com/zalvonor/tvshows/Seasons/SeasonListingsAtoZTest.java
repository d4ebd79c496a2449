/*
 * Robolectric tests for SeasonListingsAtoZ, which reads the season links on a show's A to Z page
 * into the listview grid through ListingAdapter's static items. Every row gets the CAT_THUMB extra
 * as its poster. A click starts SeasonEpisodes with SEASON_TITLE, the same CAT_THUMB and a URI
 * under the server's /api/shows/ path. The tests cover filtering with the last button, text typed
 * before the first load, a page without links and a page that fails.
 */
package com.zalvonor.tvshows.Seasons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;

import com.zalvonor.R;
import com.zalvonor.tvshows.Episodes.SeasonEpisodes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashMap;

import adapters.ListingAdapter;
import app.media.XmlTemplates;
import testsupport.ScreenTest;

@RunWith(RobolectricTestRunner.class)
public class SeasonListingsAtoZTest extends ScreenTest {
    @Test
    public void pageLinksFillTheGridAndOpenTheirEpisodes() {
        String thumb = base + "/api/Images/harbour-lights.png";
        SeasonListingsAtoZ activity = open(SeasonListingsAtoZ.class,
                "URI", base + "/api/shows/atoz/harbour-lights.html", "CAT_THUMB", thumb);
        GridView grid = activity.findViewById(R.id.listview);
        // More than one row is awaited, because the search below must narrow the grid.
        assertTrue(waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 1));
        int count = grid.getAdapter().getCount();
        for (HashMap<String, String> item : ListingAdapter.items) {
            // Each row takes the CAT_THUMB extra as its poster rather than an image from the page.
            assertEquals(thumb, item.get("poster"));
            assertTrue(item.get("title"), item.get("title").startsWith("Season "));
        }

        EditText search = activity.findViewById(R.id.searchText);
        search(search, grid, "Season 2", 1);
        activity.findViewById(R.id.bottomButton).performClick();
        // With one match left, the last button selects position 0, the end of the filtered rows.
        assertTrue("last selects the last match", waitFor(() -> grid.getSelectedItemPosition() == 0));
        grid.performItemClick(null, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SeasonEpisodes.class.getName(), started.getComponent().getClassName());
        assertEquals("Season 2", started.getStringExtra("SEASON_TITLE"));
        assertEquals(thumb, started.getStringExtra("CAT_THUMB"));
        assertTrue(started.getStringExtra("URI").startsWith(XmlTemplates.baseUrl + "/api/shows/"));

        // Clearing the box restores the count taken before searching.
        search(search, grid, "", count);
    }

    @Test
    public void pageLinksSharingALineAreEachListed() {
        // On this page both links sit on one line; each must become a row, in page order.
        GridView grid = loaded(open(SeasonListingsAtoZ.class, "URI", base + "/api/shows/atoz/corner-shop.html", "CAT_THUMB", ""),
                R.id.listview);
        assertEquals(Arrays.asList("Season 2", "Season 3"), titles(grid.getAdapter()));
    }

    @Test
    public void typingBeforeTheFirstLoadLeavesTheScreenLoading() {
        SeasonListingsAtoZ.listAdapter = null;   // no earlier listing, as on the app's first start
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SeasonListingsAtoZ.class)
                .putExtra("URI", base + "/api/shows/atoz/harbour-lights.html").putExtra("CAT_THUMB", "");
        ActivityController<SeasonListingsAtoZ> screen = Robolectric.buildActivity(SeasonListingsAtoZ.class, intent).create();
        ((EditText) screen.get().findViewById(R.id.searchText)).setText("Season 2");
        screen.start().resume().visible();
        // The box holds "Season 2" before the first load; the loaded grid must show two rows.
        assertEquals(2, loaded(screen.get(), R.id.listview).getCount());
    }

    @Test
    public void aPageWithoutLinksShowsAnEmptyGridAndAFailedOneCloses() {
        // This address yields no links, so only the adapter is awaited; loaded() would time out.
        GridView empty = open(SeasonListingsAtoZ.class, "URI", base + "/config/remote.json", "CAT_THUMB", "")
                .findViewById(R.id.listview);
        assertTrue(waitFor(() -> empty.getAdapter() != null));
        assertEquals(0, empty.getCount());

        // An address that fails to load must close the screen with the error toast.
        assertClosesWithError(open(SeasonListingsAtoZ.class, "URI", base + "/api/shows/atoz/missing.html", "CAT_THUMB", ""));
    }
}
