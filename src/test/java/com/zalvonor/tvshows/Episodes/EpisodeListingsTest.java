/*
 * Robolectric tests of EpisodeListings, which loads an episode feed given by the URI extra into
 * episodeGrid, with CAT_THUMB as the poster for items that have none. The tests cover feed loading
 * and count, the episode dialog and starting the player, search, the bookmark and watched controls
 * and their SHOWS_XML and WATCHED preferences, and ordering by BACKWARDS and ATOZ. They also check
 * that a stored title that merely begins with an episode's title does not count as a match, and
 * cover empty, failing and early-typed loads. Each test opens its own screen and reads the list
 * through the static EpisodeAdapter.items.
 */
package com.zalvonor.tvshows.Episodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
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

import adapters.EpisodeAdapter;
import testsupport.ScreenTest;

@RunWith(RobolectricTestRunner.class)
public class EpisodeListingsTest extends ScreenTest {
    /**
     * Opens the newepisodes feed with "CAT" as the fallback poster, then waits until the grid has
     * loaded.
     */
    private EpisodeListings open() {
        EpisodeListings screen = open(EpisodeListings.class, "URI", base + "/api/shows/newepisodes.xml", "CAT_THUMB", "CAT");
        loaded(screen, R.id.episodeGrid);
        return screen;
    }

    /**
     * Reads the "title" value of the adapter's static item list, which holds the full loaded list.
     */
    private static String title(int i) {
        return EpisodeAdapter.items.get(i).get("title");
    }

    @Test
    public void feedFillsTheGridAndALinkStartsThePlayer() {
        EpisodeListings screen = open();
        GridView grid = screen.findViewById(R.id.episodeGrid);
        assertEquals(4, grid.getAdapter().getCount()); // the "---" separator is left out
        assertEquals("4 Titles", text(screen.findViewById(R.id.titleCount)));
        assertEquals("*NEW* - Harbour Lights - S02E03", title(0));
        assertEquals("CAT", EpisodeAdapter.items.get(1).get("poster")); // ImageHere takes CAT_THUMB

        // Clicking row 0 opens that episode's dialog, whose title must match the adapter's first
        // item.
        click(grid, 0);
        Dialog dialog = dialogShown();
        assertEquals(title(0), text(dialog.findViewById(R.id.dlg_txt_title)));
        GridView links = dialog.findViewById(R.id.dlg_grd_links);
        assertEquals(2, links.getAdapter().getCount());
        // Position 1 is the second link, the mdcore hoster labelled " Link 2". Starting it also
        // closes the dialog.
        links.performItemClick(null, 1, 1);
        assertPlayer(screen, base + "/hoster/mdcore.html", "resolve", title(0), " Link 2");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void searchNarrowsAndAClickOpensTheShownTitle() {
        EpisodeListings screen = open();
        GridView grid = screen.findViewById(R.id.episodeGrid);
        EditText search = screen.findViewById(R.id.searchBox);
        // The lower-case "night" leaves only "Night Shift - S01E06".
        search(search, grid, "night", 1);
        // Row 0 of the filtered grid must open the shown title, not the first title of the full
        // list.
        click(grid, 0);
        assertEquals("Night Shift - S01E06", text(dialogShown().findViewById(R.id.dlg_txt_title)));
        // An empty query restores all 4 entries.
        search(search, grid, "", 4);
    }

    @Test
    public void bookmarkAndWatchedToggleTheirPreferences() {
        EpisodeListings screen = open();
        // Row 3 is "Harbour Lights - S02E02". Its entry carries its own image rather than
        // CAT_THUMB.
        View cell = click(screen.findViewById(R.id.episodeGrid), 3);
        Dialog dialog = dialogShown();
        assertToggles(dialog.findViewById(R.id.dlg_btn_bookmark), "SHOWS_XML", entry("Harbour Lights - S02E02",
                "<link>" + base + "/hoster/mp4.html( Link 1)</link>", base + "/api/Images/harbour_lights.png"),
                R.drawable.saved, R.drawable.add);

        // WATCHED stores each title followed by "\n". Checking the box adds the title and shows
        // the cell's listblock mark, and unchecking removes both.
        CheckBox watched = dialog.findViewById(R.id.check);
        watched.performClick();
        assertTrue(prefs().getString("WATCHED", "").contains("Harbour Lights - S02E02\n"));
        assertEquals(View.VISIBLE, cell.findViewById(R.id.listblock).getVisibility());
        watched.performClick();
        assertFalse(prefs().getString("WATCHED", "").contains("Harbour Lights - S02E02"));
        assertEquals(View.INVISIBLE, cell.findViewById(R.id.listblock).getVisibility());
    }

    @Test
    public void orderSettingsReverseOrSortTheList() {
        // BACKWARDS reverses feed order, so the last entry, S02E02, becomes index 0.
        prefs().edit().putString("BACKWARDS", "true").commit();
        open();
        assertEquals("Harbour Lights - S02E02", title(0));
        // BACKWARDS is turned off explicitly so that only ATOZ applies. The sorted order is the
        // *NEW* entry ('*' before letters), then Corner Shop, Harbour Lights S02E02 and Night
        // Shift at index 3.
        prefs().edit().putString("BACKWARDS", "false").putString("ATOZ", "true").commit();
        open();
        assertEquals("*NEW* - Harbour Lights - S02E03", title(0));
        assertEquals("Corner Shop - S03E01", title(1));
        assertEquals("Night Shift - S01E06", title(3));
    }

    @Test
    public void anEpisodeWhoseTitleIsPartOfAWatchedAndSavedOneIsNeither() {
        // This stored title begins with "Night Shift - S01E06", so a match by prefix or substring
        // would wrongly mark that episode.
        String longer = "Night Shift - S01E06 (Extended)";
        String saved = entry(longer, "<link>" + base + "/hoster/mp4.html(HD)</link>", "p.png");
        prefs().edit().putString("WATCHED", "the_watched_listz\n" + longer + "\n").putString("SHOWS_XML", saved).commit();
        ActivityController<EpisodeListings> screen = launch(EpisodeListings.class, "URI", base + "/api/shows/newepisodes.xml", "CAT_THUMB", "CAT");
        // Row 1 in feed order is "Night Shift - S01E06".
        View cell = click(loaded(screen.get(), R.id.episodeGrid), 1);
        Dialog dialog = dialogShown();
        CheckBox watched = dialog.findViewById(R.id.check);
        assertFalse(watched.isChecked());
        ImageView bookmark = dialog.findViewById(R.id.dlg_btn_bookmark);
        // The bookmark must start empty. It must also keep the longer entry and place this
        // episode's entry beside it. That entry has two labelled links and falls back to "CAT" for
        // its poster.
        assertKeptBeside(bookmark, "SHOWS_XML", saved, entry("Night Shift - S01E06", "<link>" + base
                + "/hoster/mdcore.html(1080p)</link><link>" + base + "/media/clip.mp4( Link 2)</link>", "CAT"), R.drawable.add);

        // After the click adds the title, WATCHED is rewritten to hold only the longer title.
        // Pause and resume must then re-read it, clearing both the box and the cell's mark.
        watched.performClick();
        prefs().edit().putString("WATCHED", "the_watched_listz\n" + longer + "\n").commit();
        screen.pause().resume();
        assertFalse("the box follows WATCHED on return", watched.isChecked());
        assertEquals(View.INVISIBLE, cell.findViewById(R.id.listblock).getVisibility());
    }

    @Test
    public void aFeedWithNoEntriesShowsAnEmptyGrid() {
        // A JSON document holds no feed entries, so the grid gets an adapter with zero rows
        // instead of the screen closing.
        EpisodeListings screen = open(EpisodeListings.class, "URI", base + "/config/remote.json", "CAT_THUMB", "CAT");
        assertTrue(waitFor(() -> EpisodeListings.episodeGrid.getAdapter() != null));
        assertEquals(0, EpisodeListings.episodeGrid.getCount());
        assertEquals("0 Titles", text(screen.findViewById(R.id.titleCount)));
    }

    @Test
    public void typingBeforeTheFirstLoadLeavesTheScreenLoading() {
        EpisodeListings.episodeAdapter = null;   // no earlier listing, as on the app's first start
        // Only create() runs, so the search text is set before the screen starts or loads
        // anything.
        ActivityController<EpisodeListings> screen = Robolectric.buildActivity(EpisodeListings.class, new Intent(RuntimeEnvironment
                .getApplication(), EpisodeListings.class).putExtra("URI", base + "/api/shows/newepisodes.xml").putExtra("CAT_THUMB", "CAT")).create();
        ((EditText) screen.get().findViewById(R.id.searchBox)).setText("night");
        screen.start().resume().visible();
        // The query typed before any adapter existed does not narrow the first load: all 4
        // episodes appear.
        assertEquals(4, loaded(screen.get(), R.id.episodeGrid).getCount());
    }

    @Test
    public void aFeedThatFailsShowsTheToastAndCloses() {
        // A missing feed with an empty CAT_THUMB must show the error and close the screen.
        assertClosesWithError(open(EpisodeListings.class, "URI", base + "/api/shows/none.xml", "CAT_THUMB", ""));
    }
}
