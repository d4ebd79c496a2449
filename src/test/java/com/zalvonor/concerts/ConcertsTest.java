/*
 * Tests the concerts section: categories from XmlTemplates.CONCERTS_FEED open ConertListings with
 * URI and CAT_THUMB extras. In the listing, search narrows the grid, and a click opens a dialog
 * with links, a music favourite button and a watched box. Results are read from the static grid
 * fields of the screens and from the MUSIC_XML, WATCHED, BACKWARDS and ATOZ preferences.
 */
package com.zalvonor.concerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalvonor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.media.XmlTemplates;

import testsupport.ScreenTest;

@RunWith(RobolectricTestRunner.class)
public class ConcertsTest extends ScreenTest {
    private ConertListings openConcerts(String feed) {
        ConertListings screen = open(ConertListings.class, "URI", base + feed, "CAT_THUMB", base + "/api/Images/cat.png");
        // Waiting here lets callers read ConertListings.grid as soon as this returns.
        assertTrue(waitFor(() -> ConertListings.grid.getAdapter() != null));
        return screen;
    }

    @Test
    public void categoriesFillAndAClickOpensThatCategory() {
        ConcertsMainCategory screen = open(ConcertsMainCategory.class);
        assertTrue(waitFor(() -> ConcertsMainCategory.gridView.getAdapter() != null));
        GridView grid = ConcertsMainCategory.gridView;
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("*NEW* - Rock", title(grid, 0));
        // Row 2 is the third category, which links to classical.xml.
        click(grid, 2);
        assertOpened(screen, ConertListings.class, base + "/api/concerts/classical.xml", base + "/api/Images/concerts_classical.png");
    }

    @Test
    public void aCategoryFeedWithNoItemsShowsAnEmptyGrid() {
        // This URL answers with a playlist body that holds no item elements.
        XmlTemplates.CONCERTS_FEED = base + "/media/radio.m3u8";   // answers, but holds no items
        open(ConcertsMainCategory.class);
        assertTrue(waitFor(() -> ConcertsMainCategory.gridView.getAdapter() != null));
        assertEquals(0, ConcertsMainCategory.gridView.getCount());
    }

    @Test
    public void typingBeforeTheListLoadsKeepsTheScreen() {
        ConertListings.adapter = null;   // a fresh start: no list loaded yet
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConertListings.class)
                .putExtra("URI", base + "/api/concerts/rock.xml").putExtra("CAT_THUMB", base + "/api/Images/cat.png");
        // The text is set right after create(), before the list exists. The wait below then shows
        // that the adapter is still set afterwards.
        Robolectric.buildActivity(ConertListings.class, intent).create().get().searchBox.setText("encore");
        assertTrue(waitFor(() -> ConertListings.grid.getAdapter() != null));
    }

    @Test
    public void aSearchNarrowsTheGridAndTheShownConcertPlays() {
        ConertListings screen = openConcerts("/api/concerts/rock.xml");
        GridView grid = ConertListings.grid;
        // The "4 Titles" count is taken from the full feed before any search.
        assertEquals("4 Titles", text(screen.findViewById(R.id.totalTitles)));
        search(screen.searchBox, grid, "encore", 1);

        click(grid, 0);
        Dialog dialog = dialog();
        assertEquals("The Amplifiers Live - Encore",
                text(dialog.findViewById(R.id.selecteditemTitle)));
        assertEquals(" Link 2", title(ConertListings.linkGrid, 1));
        click(ConertListings.linkGrid, 0);
        // The first link is passed to the player under the label "SD".
        assertPlayer(screen, base + "/hoster/novideo.html", "resolve", "The Amplifiers Live - Encore", "SD");
    }

    @Test
    public void musicButtonAndWatchedBoxStoreTheConcertAndTakeItOut() {
        ConertListings screen = openConcerts("/api/concerts/rock.xml");
        click(ConertListings.grid, 1);
        Dialog dialog = dialog();
        // The stored entry keeps each link with its label in parentheses, including " Link 2" for
        // the second link.
        assertToggles(dialog.findViewById(R.id.musicButton), "MUSIC_XML", "<item><title>Stadium Nights</title><link>" + base
                + "/hoster/mdcore.html(720p)</link><link>" + base + "/media/clip.mp4( Link 2)</link><thumbnail>" + base
                + "/api/Images/concert_rock.png</thumbnail></item>");

        dialog.findViewById(R.id.selectedWatched).performClick();
        assertEquals("the_watched_listz\nStadium Nights\n", prefs().getString("WATCHED", null));
        assertEquals(View.VISIBLE, screen.watchedMark.getVisibility());
        // A second press removes the title and leaves only the header line.
        dialog.findViewById(R.id.selectedWatched).performClick();
        assertEquals("the_watched_listz\n", prefs().getString("WATCHED", null));
    }

    @Test
    public void aConcertWhoseTitleIsPartOfASavedOneIsSavedBesideIt() {
        // The saved title "Stadium Nights Revisited" contains "Stadium Nights", so the blank icon
        // at 372 shows that the partial match is not counted as saved.
        String saved = entry("Stadium Nights Revisited", "<link>" + base + "/media/clip.mp4( Link 1)</link>", base + "/api/Images/revisited.png");
        prefs().edit().putString("MUSIC_XML", saved).commit();
        openConcerts("/api/concerts/rock.xml");
        click(ConertListings.grid, 1);
        ImageView button = dialog().findViewById(R.id.musicButton);
        assertIcon(R.drawable.ic_check_box_outline_blank_white_36dp, button);
        button.performClick();
        // Saving appends the new item after the one already stored, and the press at 377 takes out
        // only the new item.
        assertEquals(saved + "<item><title>Stadium Nights</title><link>" + base + "/hoster/mdcore.html(720p)</link><link>" + base
                + "/media/clip.mp4( Link 2)</link><thumbnail>" + base + "/api/Images/concert_rock.png</thumbnail></item>",
                prefs().getString("MUSIC_XML", null));
        button.performClick();
        assertEquals(saved, prefs().getString("MUSIC_XML", null));
    }

    @Test
    public void orderSettingsReverseOrSortTheListing() {
        // The order settings are stored as the strings "true" and "false", not as booleans.
        prefs().edit().putString("BACKWARDS", "true").commit();
        openConcerts("/api/concerts/rock.xml");
        // With BACKWARDS set, the feed's last entry comes first.
        assertEquals("The Amplifiers Live - Encore", title(ConertListings.grid, 0));

        prefs().edit().putString("BACKWARDS", "false").putString("ATOZ", "true").commit();
        openConcerts("/api/concerts/rock.xml");
        // With ATOZ, "--- Archive ---" sorts before "Stadium Nights" because '-' comes before
        // letters in character order.
        assertEquals("--- Archive ---", title(ConertListings.grid, 1));
        assertEquals("Stadium Nights", title(ConertListings.grid, 2));
    }
}
