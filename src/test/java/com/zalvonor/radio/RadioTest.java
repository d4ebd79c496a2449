/*
 * Robolectric tests for the radio screens, built on the helpers and base address that ScreenTest
 * provides. They walk from the category grid to a station list, then to a station's link dialog,
 * and finally to the player intent, checking favourites saved under the RADIO_XML preference along
 * the way. Further tests cover the BACKWARDS and ATOZ sort preferences, search filtering, feeds
 * that hold no items, and a feed that fails to load. RadioListings keeps its adapter in a static
 * field, so one test clears it to get a fresh start.
 */
package com.zalvonor.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalvonor.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.media.XmlTemplates;

import testsupport.ScreenTest;

@RunWith(RobolectricTestRunner.class)
public class RadioTest extends ScreenTest {
    /**
     * Opens a station list with the extras RadioMainCategory sends; feed is a file name under
     * /api/radio/.
     */
    private RadioListings stations(String feed) {
        return open(RadioListings.class, "URI", base + "/api/radio/" + feed, "CAT_THUMB", base + "/api/Images/radio_stations.png");
    }

    @Test
    public void categoriesOpenStationsThatPlayLive() {
        RadioMainCategory main = open(RadioMainCategory.class);
        GridView grid = loaded(main, R.id.item_grid);
        assertEquals(Arrays.asList("*NEW* - News Channels", "Premium Sports", "Radio Stations", "Radio Talk"),
                titles(grid.getAdapter()));
        assertNavigation(main, grid, R.id.first_page, R.id.last_page, R.id.page_back, R.id.page_forward);
        // Index 2 is "Radio Stations": its thumbnail appears in the poster, and it opens a list
        // with that feed and thumbnail as extras.
        press(grid, 2);
        assertEquals(base + "/api/Images/radio_stations.png", shown(main.findViewById(R.id.media_poster)));
        Intent opened = assertOpened(main, RadioListings.class, base + "/api/radio/stations.xml", base + "/api/Images/radio_stations.png");

        // Built from the captured intent, so the list gets exactly the extras the category screen
        // sent.
        RadioListings screen = Robolectric.buildActivity(RadioListings.class, opened).setup().get();
        grid = loaded(screen, R.id.item_grid);
        assertEquals(Arrays.asList("*NEW* - Harbour FM", "Classic Hits", "--- Local ---", "Valley Sound"),
                titles(grid.getAdapter()));
        assertNavigation(screen, grid, R.id.first_page, R.id.last_page, R.id.page_back, R.id.page_forward);
        // Index 2 here is the "--- Local ---" separator row.
        press(grid, 2);
        assertNull("a separator opens nothing", dialog());

        press(grid, 0);
        Dialog dialog = dialog();
        String title = "*NEW* - Harbour FM";
        assertEquals(title, text(dialog.findViewById(R.id.source_title)));
        assertEquals(View.GONE, dialog.findViewById(R.id.android_favorites_checkbox).getVisibility());
        GridView links = dialog.findViewById(R.id.link_grid);
        // Link labels come from the text in parentheses after each link in the saved entry below;
        // " Link 2" keeps its leading space.
        assertEquals(Arrays.asList("128k", " Link 2"), titles(links.getAdapter()));

        // The star writes this entry into RADIO_XML and removes it again, switching between the
        // two icons given.
        assertToggles(dialog.findViewById(R.id.android_favorites_add), "RADIO_XML", entry(title, "<link>" + base
                + "/media/radio.m3u8(128k)</link><link>" + base + "/media/radio.m3u8( Link 2)</link>",
                base + "/api/Images/harbour_fm.png"), R.drawable.note_del, R.drawable.note_add);

        // The first link opens the player with the address stripped of its "(128k)" label, type
        // live_tv and quality "128k".
        links.performItemClick(null, 0, 0);
        assertPlayer(screen, base + "/media/radio.m3u8", "live_tv", title, "128k");
    }

    @Test
    public void aStationWhoseTitleIsPartOfASavedOneIsSavedBesideIt() {
        // "Classic Hits Gold" contains "Classic Hits", so a match on part of the title must not
        // count as already saved; the new entry is expected beside the old one.
        String saved = entry("Classic Hits Gold", "<link>" + base + "/media/radio.m3u8( Link 1)</link>", base + "/api/Images/gold.png");
        prefs().edit().putString("RADIO_XML", saved).commit();
        press(loaded(stations("stations.xml"), R.id.item_grid), 1);
        ImageView star = dialog().findViewById(R.id.android_favorites_add);
        assertKeptBeside(star, "RADIO_XML", saved, entry("Classic Hits", "<link>" + base + "/media/radio.m3u8( Link 1)</link>",
                base + "/api/Images/radio_stations.png"), R.drawable.note_add);
    }

    @Test
    public void typingBeforeTheStationsLoadKeepsTheScreen() {
        // The static adapter outlives each test, and a list loaded by an earlier test would
        // otherwise already be there.
        RadioListings.itemAdapter = null;   // a fresh start: no station list loaded yet
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RadioListings.class)
                .putExtra("URI", base + "/api/radio/stations.xml").putExtra("CAT_THUMB", base + "/api/Images/radio_stations.png");
        // create() only, and the search text is set before any station list has loaded; the test
        // passes if the list then loads without the screen failing.
        RadioListings screen = Robolectric.buildActivity(RadioListings.class, intent).create().get();
        ((EditText) screen.findViewById(R.id.item_search)).setText("valley");
        loaded(screen, R.id.item_grid);
    }

    @Test
    public void feedsWithNoItemsShowEmptyGrids() {
        // The playlist address answers, but holds no items, so both grids get an adapter with a
        // count of 0.
        XmlTemplates.categoriesUrl = base + "/media/radio.m3u8";   // answers, but holds no items
        GridView categories = open(RadioMainCategory.class).findViewById(R.id.item_grid);
        assertTrue(waitFor(() -> categories.getAdapter() != null));
        assertEquals(0, categories.getCount());
        GridView stations = open(RadioListings.class, "URI", base + "/media/radio.m3u8", "CAT_THUMB", base + "/api/Images/radio_stations.png")
                .findViewById(R.id.item_grid);
        assertTrue(waitFor(() -> stations.getAdapter() != null));
        assertEquals(0, stations.getCount());
    }

    @Test
    public void searchOrderAndAFailingFeed() {
        RadioListings screen = stations("stations.xml");
        GridView grid = loaded(screen, R.id.item_grid);
        // The last argument is the expected count: "valley" matches "Valley Sound" regardless of
        // case, an unknown word matches none, and empty text brings back all four.
        search(screen.findViewById(R.id.item_search), grid, "valley", 1);
        press(grid, 0);
        assertEquals("Valley Sound", text(dialog().findViewById(R.id.source_title)));
        search(screen.findViewById(R.id.item_search), grid, "no such station", 0);
        search(screen.findViewById(R.id.item_search), grid, "", 4);

        prefs().edit().putString("BACKWARDS", "true").commit();
        // With BACKWARDS on, the separator stays in place among the rows instead of being dropped.
        grid = loaded(stations("talk.xml"), R.id.item_grid);
        assertEquals(Arrays.asList("Night Calls", "--- Late ---", "*NEW* - Talk Today"), titles(grid.getAdapter()));
        prefs().edit().putString("BACKWARDS", "false").putString("ATOZ", "true").commit();
        // ATOZ sorts by plain character order with the "*NEW* - " prefix kept, so '*' comes before
        // '-', which comes before 'C' and 'V'.
        grid = loaded(stations("stations.xml"), R.id.item_grid);
        assertEquals(Arrays.asList("*NEW* - Harbour FM", "--- Local ---", "Classic Hits", "Valley Sound"),
                titles(grid.getAdapter()));

        // A feed that returns 404 closes the screen with an error.
        assertClosesWithError(stations("missing.xml"));
    }
}
