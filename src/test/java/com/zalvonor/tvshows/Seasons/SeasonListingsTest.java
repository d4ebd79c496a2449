/*
 * Robolectric tests for SeasonListings, which loads a season XML feed into the listview grid
 * through the static seasonItems and ListingAdapter.items lists. It shows the count as "N Titles",
 * orders rows by the ATOZ and BACKWARDS preferences, and starts SeasonEpisodes with the row's
 * href, poster and title. reset clears both static lists before each test, so every test starts a
 * fresh load.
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import adapters.ListingAdapter;
import testsupport.ScreenTest;

@RunWith(RobolectricTestRunner.class)
public class SeasonListingsTest extends ScreenTest {
    /**
     * Kept as a path and prefixed with base where used, because base changes with the server's
     * port.
     */
    static final String THUMB = "/api/Images/shows_crime.png";

    @Before
    public void reset() {
        SeasonListings.seasonItems = null;
        SeasonListings.listAdapter = null;
    }

    private SeasonListings open() {
        SeasonListings activity = open(SeasonListings.class, "URI", base + "/api/shows/crime.xml", "CAT_THUMB", base + THUMB);
        loaded(activity, R.id.listview);
        return activity;
    }

    private static List<String> shownTitles() {
        List<String> titles = new ArrayList<>();
        for (HashMap<String, String> item : ListingAdapter.items) {
            titles.add(item.get("title"));
        }
        return titles;
    }

    @Test
    public void seasonGridFillsAndOpensTheSeasonsEpisodes() {
        SeasonListings activity = open();
        int count = SeasonListings.seasonItems.size();
        assertTrue(count >= 4);
        // The label is the size of seasonItems followed by " Titles", e.g. "4 Titles".
        assertEquals(count + " Titles", text(activity.findViewById(R.id.itemCount)));
        // Rows take the CAT_THUMB extra as their poster.
        assertEquals(base + THUMB, ListingAdapter.items.get(1).get("poster"));
        assertTrue(shownTitles().contains("*NEW* - Night Shift - Season 1"));

        GridView grid = activity.findViewById(R.id.listview);
        grid.performItemClick(null, 1, 1);
        HashMap<String, String> second = ListingAdapter.items.get(1);
        // assertOpened checks URI and CAT_THUMB and returns the intent, whose SEASON_TITLE must
        // equal the clicked row's title.
        assertEquals(second.get("title"), assertOpened(activity, SeasonEpisodes.class, second.get("href"), second.get("poster"))
                .getStringExtra("SEASON_TITLE"));

        activity.findViewById(R.id.bottomButton).performClick();
        // The last button selects count - 1 and the top button selects 0.
        assertTrue(waitFor(() -> grid.getSelectedItemPosition() == count - 1));
        activity.findViewById(R.id.topButton).performClick();
        assertTrue(waitFor(() -> grid.getSelectedItemPosition() == 0));
    }

    @Test
    public void searchNarrowsTheGridAndClearingBringsTheFullListBack() {
        SeasonListings activity = open();
        int count = SeasonListings.seasonItems.size();
        GridView grid = activity.findViewById(R.id.listview);
        EditText search = activity.findViewById(R.id.searchText);
        search(search, grid, "night", 1);
        activity.findViewById(R.id.bottomButton).performClick();
        // After filtering to one match, the last button selects 0.
        assertTrue("last selects the last match", waitFor(() -> grid.getSelectedItemPosition() == 0));
        grid.performItemClick(null, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("*NEW* - Night Shift - Season 1", started.getStringExtra("SEASON_TITLE"));

        // A search with no match empties the grid; clearing it brings back the full count.
        search(search, grid, "no such season", 0);
        search(search, grid, "", count);
    }

    @Test
    public void orderSettingsChangeTheListingOrder() {
        open();
        List<String> feedOrder = shownTitles();
        // With ATOZ "true", titles come in String natural order, matching Collections.sort on the
        // feed order.
        prefs().edit().putString("ATOZ", "true").commit();
        open();
        List<String> sorted = new ArrayList<>(feedOrder);
        java.util.Collections.sort(sorted);
        assertEquals(sorted, shownTitles());

        // ATOZ is still "true" here, yet the expected order is the reversed feed order, not the
        // reversed sorted one, so BACKWARDS takes precedence.
        prefs().edit().putString("BACKWARDS", "true").commit();
        open();
        List<String> reversed = new ArrayList<>(feedOrder);
        java.util.Collections.reverse(reversed);
        assertEquals(reversed, shownTitles());
    }

    @Test
    public void typingBeforeTheFirstLoadLeavesTheScreenLoading() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SeasonListings.class)
                .putExtra("URI", base + "/api/shows/crime.xml").putExtra("CAT_THUMB", base + THUMB);
        ActivityController<SeasonListings> screen = Robolectric.buildActivity(SeasonListings.class, intent).create();
        ((EditText) screen.get().findViewById(R.id.searchText)).setText("night");
        screen.start().resume().visible();
        // "night" matches only one title, but the grid shows 4, so text typed before the first
        // load does not filter it.
        assertEquals(4, loaded(screen.get(), R.id.listview).getCount());
    }

    @Test
    public void anEmptyFeedShowsNoTitlesAndAFailedOneCloses() {
        SeasonListings activity = open(SeasonListings.class, "URI", base + "/config/remote.json", "CAT_THUMB", base + THUMB);
        // An answer with no seasons still sets the label, to "0 Titles".
        assertTrue(waitFor(() -> "0 Titles".equals(text(activity.findViewById(R.id.itemCount)))));
        assertEquals(0, ((GridView) activity.findViewById(R.id.listview)).getCount());
        // An address that fails to load closes the screen with the error toast.
        assertClosesWithError(open(SeasonListings.class, "URI", base + "/api/shows/missing.xml", "CAT_THUMB", base + THUMB));
    }
}
