/*
 * Tests the cartoons section: the category grid filled from XmlTemplates.TOONS_FEED, searching,
 * opening ToonsListings with URI, CAT_THUMB and SEASON_TITLE extras, playing links, and the heart
 * and watched controls. Checks read static fields of the screens such as gridView, listingGrid,
 * linkGrid and the adapters. For that reason a test clears an adapter when it needs the state of a
 * first start. Stored favourites and watched marks are read back from the preference keys
 * TOONS_SEASONS_XML, TOONS_XML and WATCHED.
 */
package com.zalvonor.cartoons;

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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.media.XmlTemplates;
import testsupport.ScreenTest;

@RunWith(RobolectricTestRunner.class)
public class ToonsTest extends ScreenTest {
    private ToonsListings openToons(String feed, String season) {
        // The feed path is appended to base, and the category thumbnail is always cat.png.
        return open(ToonsListings.class, "URI", base + feed, "CAT_THUMB", base + "/api/Images/cat.png", "SEASON_TITLE", season);
    }

    @Test
    public void categoriesFillAndASearchedCategoryOpensItsListing() {
        ToonsMainCategory screen = open(ToonsMainCategory.class);
        assertTrue(waitFor(() -> ToonsMainCategory.gridView.getAdapter() != null));
        GridView grid = ToonsMainCategory.gridView;
        assertEquals("*NEW* - Classic Cartoons", title(grid, 0));
        assertEquals("3 Titles", text(screen.findViewById(R.id.total_count)));

        // The search "space" leaves exactly one category, and row 0 of the filtered grid is the
        // one opened next.
        search(screen.searchField, grid, "space", 1);
        click(grid, 0);
        // assertOpened returns the started intent, so its season title can be checked as well.
        assertEquals("Space Rangers - Season 1", assertOpened(screen, ToonsListings.class, base + "/api/toons/spacerangers1.xml",
                base + "/api/Images/space_rangers.png").getStringExtra("SEASON_TITLE"));
    }

    @Test
    public void feedsWithNoEntriesShowEmptyGrids() {
        XmlTemplates.TOONS_FEED = base + "/config/remote.json";   // answers, with no item elements
        ToonsMainCategory screen = open(ToonsMainCategory.class);
        assertTrue(waitFor(() -> ToonsMainCategory.gridView.getAdapter() != null));
        // The count label reads "0 Titles" when the feed answers with no item elements.
        assertEquals("0 Titles", text(screen.findViewById(R.id.total_count)));

        // The same itemless URL serves as a listing feed and leaves that grid empty as well.
        openToons("/config/remote.json", "Empty");
        assertTrue(waitFor(() -> ToonsListings.listingGrid.getAdapter() != null));
        assertEquals(0, ToonsListings.listingGrid.getCount());
    }

    @Test
    public void searchBeforeTheFirstAnswerLeavesTheScreenLoading() {
        ToonsMainCategory.adapter = null;   // no earlier screen's list, as on the app's first start
        // Only create() runs here, so the search text is in place before the screen starts and
        // before any answer arrives.
        ActivityController<ToonsMainCategory> categories = Robolectric.buildActivity(ToonsMainCategory.class).create();
        categories.get().searchField.setText("space");
        categories.start().resume().visible();
        // All 3 categories show even though "space" is typed, while the same search after loading
        // leaves 1, so text typed early does not filter the first list.
        assertEquals(3, loaded(categories.get(), R.id.gridview).getCount());

        // The listing adapter is static too, so it is cleared in the same way.
        ToonsListings.listingAdapter = null;
        ActivityController<ToonsListings> listing = Robolectric.buildActivity(ToonsListings.class,
                new Intent(RuntimeEnvironment.getApplication(), ToonsListings.class).putExtra("URI", base + "/api/toons/classic.xml")
                        .putExtra("CAT_THUMB", base + "/api/Images/cat.png").putExtra("SEASON_TITLE", "Classic Cartoons")).create();
        ((EditText) listing.get().findViewById(R.id.editTextSearchListings)).setText("moon");
        listing.start().resume().visible();
        // All 4 entries show, although "moon" narrows this feed to 1 once the listing has loaded.
        assertEquals(4, loaded(listing.get(), R.id.gridListings).getCount());
    }

    @Test
    public void aCartoonLinkStartsThePlayer() {
        ToonsListings screen = openToons("/api/toons/classic.xml", "Classic Cartoons");
        assertTrue(waitFor(() -> ToonsListings.listingGrid.getAdapter() != null));
        GridView grid = ToonsListings.listingGrid;
        assertEquals(4, grid.getAdapter().getCount());
        // Row 2 opens no dialog.
        click(grid, 2);
        assertNull(dialog());

        click(grid, 0);
        // An unlabelled second link is shown as " Link 2", with a leading space.
        assertEquals(" Link 2", title(ToonsListings.linkGrid, 1));
        click(ToonsListings.linkGrid, 1);
        // The player gets the hoster URL without its label, the "resolve" mode, the entry title
        // and the link label.
        assertPlayer(screen, base + "/hoster/mdcore.html", "resolve", "*NEW* - The Busy Beaver", " Link 2");

        search(screen.findViewById(R.id.editTextSearchListings), grid, "moon", 1);
        screen.findViewById(R.id.buttonBottom).performClick();
        // After the search only one row is left, so the last-item button selects position 0.
        assertTrue("last selects the last match", waitFor(() -> grid.getSelectedItemPosition() == 0));
    }

    @Test
    public void heartsKeepTheSeasonAndTheCartoonAndTakeThemOut() {
        ToonsListings screen = openToons("/api/toons/spacerangers1.xml", "Space Rangers - Season 1");
        assertTrue(waitFor(() -> ToonsListings.listingGrid.getAdapter() != null));
        // The heart stores the season as an item holding its title, feed link and category
        // thumbnail.
        assertToggles(screen.findViewById(R.id.favoWatchButton), "TOONS_SEASONS_XML", "<item><title>Space Rangers - Season 1</title><link>"
                + base + "/api/toons/spacerangers1.xml</link><thumbnail>" + base + "/api/Images/cat.png</thumbnail></item>");

        click(ToonsListings.listingGrid, 1);
        Dialog dialog = dialog();
        // The episode is stored with its link still carrying the "(720p)" label.
        assertToggles(dialog.findViewById(R.id.buttonForToons), "TOONS_XML", "<item><title>Space Rangers - S01E02</title><link>"
                + base + "/hoster/mdcore.html(720p)</link><thumbnail>" + base + "/api/Images/cat.png</thumbnail></item>");

        dialog.findViewById(R.id.checkboxBig).performClick();
        // WATCHED holds the line "the_watched_listz" followed by one line for each watched title.
        assertEquals("the_watched_listz\nSpace Rangers - S01E02\n", prefs().getString("WATCHED", null));
        assertEquals(View.VISIBLE, screen.watchedIndicator.getVisibility());
    }

    @Test
    public void aSeasonWhoseTitleIsPartOfASavedOneIsKeptBesideIt() {
        // The saved title "Season 10" contains "Season 1", so the test checks that the shorter
        // title is not mistaken for the saved one.
        String saved = entry("Space Rangers - Season 10", "<link>" + base + "/api/toons/spacerangers10.xml</link>", "p.png");
        prefs().edit().putString("TOONS_SEASONS_XML", saved).commit();
        ToonsListings screen = openToons("/api/toons/spacerangers1.xml", "Space Rangers - Season 1");
        assertTrue(waitFor(() -> ToonsListings.listingGrid.getAdapter() != null));
        ImageView heart = screen.findViewById(R.id.favoWatchButton);
        // assertKeptBeside also receives heart_grey.
        assertKeptBeside(heart, "TOONS_SEASONS_XML", saved, entry("Space Rangers - Season 1", "<link>" + base
                + "/api/toons/spacerangers1.xml</link>", base + "/api/Images/cat.png"), R.drawable.heart_grey);
    }

    @Test
    public void aFeedThatFailsClosesTheListing() {
        assertClosesWithError(openToons("/api/toons/missing.xml", "Missing"));
    }
}
