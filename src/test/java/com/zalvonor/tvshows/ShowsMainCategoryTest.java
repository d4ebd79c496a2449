/*
 * Robolectric tests for ShowsMainCategory, which loads the feed at XmlTemplates.MAIN_CATEGORY_URL
 * into items_gridView through the static items list. A click on a category starts a screen chosen
 * by its title, with the row's href as URI and its poster as CAT_THUMB. The tests also cover
 * reloading when the screen is returned to, an empty feed and a feed that fails. reset clears
 * items, so each test waits for its own load.
 */
package com.zalvonor.tvshows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import com.zalvonor.R;
import com.zalvonor.tvshows.Episodes.EpisodeListings;
import com.zalvonor.tvshows.Episodes.EpisodesCatchUpListings;
import com.zalvonor.tvshows.Episodes.SeasonsAtoZ;
import com.zalvonor.tvshows.Seasons.SeasonCatchUpListings;
import com.zalvonor.tvshows.Seasons.SeasonListings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;

import app.media.XmlTemplates;
import testsupport.ScreenTest;

@RunWith(RobolectricTestRunner.class)
public class ShowsMainCategoryTest extends ScreenTest {
    @Before
    public void reset() {
        ShowsMainCategory.items = null;
    }

    /**
     * Finds the first title containing part, so the tests do not depend on feed order; fails the
     * test if none matches.
     */
    private static int positionOf(String part) {
        for (int i = 0; i < ShowsMainCategory.items.size(); i++) {
            if (((HashMap<?, ?>) ShowsMainCategory.items.get(i)).get("title").toString().contains(part)) {
                return i;
            }
        }
        throw new AssertionError("no category with " + part);
    }

    private static void assertOpens(ShowsMainCategory activity, String part, Class<?> screen) {
        GridView grid = activity.findViewById(R.id.items_gridView);
        int position = positionOf(part);
        grid.performItemClick(null, position, position);
        HashMap<?, ?> item = (HashMap<?, ?>) ShowsMainCategory.items.get(position);
        // The started intent must carry the row's href and poster.
        assertOpened(activity, screen, (String) item.get("href"), (String) item.get("poster"));
    }

    @Test
    public void gridFillsFromFeedAndEachCategoryOpensItsScreen() {
        ShowsMainCategory activity = open(ShowsMainCategory.class);
        GridView grid = activity.findViewById(R.id.items_gridView);
        assertTrue(waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 4));
        // This title carries a "*NEW* - " prefix, which is why positionOf matches by containment.
        assertTrue(((HashMap<?, ?>) ShowsMainCategory.items.get(positionOf("New Episodes"))).get("title")
                .toString().startsWith("*NEW* - "));
        assertOpens(activity, "New Episodes", EpisodeListings.class);
        // The tests expect these title-to-screen routes: "Popular" to SeasonCatchUpListings,
        // "Catch Up TV" to EpisodesCatchUpListings, "A to Z" to SeasonsAtoZ and "Drama" to
        // SeasonListings.
        assertOpens(activity, "Popular", SeasonCatchUpListings.class);
        assertOpens(activity, "Catch Up TV", EpisodesCatchUpListings.class);
        assertOpens(activity, "A to Z", SeasonsAtoZ.class);
        assertOpens(activity, "Drama", SeasonListings.class);
    }

    @Test
    public void returningFromAScreenReloadsTheFeed() {
        ActivityController<ShowsMainCategory> controller = launch(ShowsMainCategory.class);
        GridView grid = controller.get().findViewById(R.id.items_gridView);
        assertTrue(waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 4));
        int count = grid.getAdapter().getCount();
        Object firstAdapter = grid.getAdapter();
        // Restarting the activity triggers a fresh feed load.
        controller.pause().stop().restart().start().resume();
        // Until the reload answers, the grid's count must match items.size(), so it never offers
        // rows the list lacks.
        assertEquals("until the reload answers the grid offers only what the list holds",
                ShowsMainCategory.items.size(), grid.getCount());
        // The reload installs a new adapter with the same count.
        assertTrue(waitFor(() -> grid.getAdapter() != firstAdapter && grid.getAdapter().getCount() == count));
        // The new adapter's cells must actually be drawn.
        assertTrue(waitFor(() -> grid.getChildCount() > 0));
    }

    @Test
    public void aFeedWithNoEntriesShowsAnEmptyGrid() {
        XmlTemplates.MAIN_CATEGORY_URL = base + "/config/remote.json";   // answers, with no item elements
        GridView grid = open(ShowsMainCategory.class).findViewById(R.id.items_gridView);
        assertTrue(waitFor(() -> grid.getAdapter() != null));
        assertEquals(0, grid.getCount());
    }

    @Test
    public void aFeedThatFailsShowsTheToastAndCloses() {
        // A feed address that fails to load closes the screen with the error toast.
        XmlTemplates.MAIN_CATEGORY_URL = base + "/api/shows/missing.xml";
        assertClosesWithError(open(ShowsMainCategory.class));
    }
}
