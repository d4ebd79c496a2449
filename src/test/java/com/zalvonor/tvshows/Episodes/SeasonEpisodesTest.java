/*
 * Robolectric tests of SeasonEpisodes, which loads a season feed into the gv grid under
 * SEASON_TITLE, with CAT_THUMB as the fallback poster. The tests cover the separator row, the
 * episode dialog with its favourite, watched and link controls, and the season favourite under
 * SEASONS_XML. They also check that the last button keeps to this screen's grid after another
 * screen has drawn one, and that a title which merely begins with a stored one is not matched.
 * Empty feeds and typing before the first load are covered too.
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
import android.widget.ImageButton;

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
public class SeasonEpisodesTest extends ScreenTest {
    private SeasonEpisodes open() {
        // The cornershop2 feed, with "CAT" as the fallback poster.
        return open(SeasonEpisodes.class, "URI", base + "/api/shows/cornershop2.xml", "CAT_THUMB", "CAT",
                "SEASON_TITLE", "Corner Shop Season 2");
    }

    @Test
    public void seasonFeedFillsAndALinkStartsThePlayer() {
        SeasonEpisodes screen = open();
        GridView grid = loaded(screen, R.id.gv);
        // Here the separator stays in the list, at index 0, so the 5 rows include it and the *NEW*
        // episode is the last one, at index 4.
        assertEquals(5, grid.getAdapter().getCount());
        assertEquals("*NEW* - Corner Shop - S02E04", EpisodeAdapter.items.get(4).get("title"));
        assertEquals("CAT", EpisodeAdapter.items.get(4).get("poster"));

        click(grid, 0); // the "---" separator opens nothing
        assertEquals(null, dialog());

        // Row 1 is "Corner Shop - S02E01". Its cell is kept for the watched mark check.
        View cell = click(grid, 1);
        Dialog dialog = dialogShown();
        assertEquals("Corner Shop - S02E01", text(dialog.findViewById(R.id.title)));
        ImageButton favourite = dialog.findViewById(R.id.shows_button);
        favourite.performClick();
        // Only the start of the entry is checked. The full entry, with its three links, appears in
        // the test below.
        assertTrue(prefs().getString("SHOWS_XML", "").startsWith("<item><title>Corner Shop - S02E01</title><link>"));
        assertIcon(R.drawable.heart_filled, favourite);
        dialog.findViewById(R.id.watched_item).performClick();
        assertEquals(View.VISIBLE, cell.findViewById(R.id.listblock).getVisibility());

        GridView links = dialog.findViewById(R.id.gridviewcategories);
        assertEquals(3, links.getAdapter().getCount());
        // Position 2 is the third link, on the novideo hoster, labelled " Link 3".
        links.performItemClick(null, 2, 2);
        assertPlayer(screen, base + "/hoster/novideo.html", "resolve", "Corner Shop - S02E01", " Link 3");
    }

    @Test
    public void lastSelectsThisScreensLastEpisodeAfterAnotherGridWasDrawn() {
        SeasonEpisodes screen = open();
        GridView grid = loaded(screen, R.id.gv);
        // Another screen is opened and loaded on top, so that "last" runs after a different grid
        // has been drawn.
        loaded(open(SeasonsAtoZ.class, "URI", base + "/api/shows/atoz.html", "CAT_THUMB", "T",
                "SEASON_TITLE", "Shows A to Z"), R.id.showselect);
        screen.findViewById(R.id.last).performClick();
        idle();
        // "last" must still select this screen's final row: 5 rows give index 4.
        assertEquals(4, grid.getSelectedItemPosition());
    }

    @Test
    public void seasonFavouriteTogglesItsEntry() {
        SeasonEpisodes screen = open();
        loaded(screen, R.id.gv);
        // The season entry links to the feed URL and uses CAT_THUMB as its poster.
        assertToggles(screen.findViewById(R.id.saved_button_season), "SEASONS_XML",
                entry("Corner Shop Season 2", "<link>" + base + "/api/shows/cornershop2.xml</link>", "CAT"),
                R.drawable.heart_filled, R.drawable.heart);
    }

    @Test
    public void titlesThatArePartOfAWatchedOrSavedOneAreNeither() {
        // Both stored titles extend the real ones: the episode title gains " (Extended)", and
        // "Corner Shop Season 20" begins with "Corner Shop Season 2".
        String longer = "Corner Shop - S02E01 (Extended)";
        String show = entry(longer, "<link>" + base + "/hoster/mp4.html(HD)</link>", "p.png");
        String season = entry("Corner Shop Season 20", "<link>" + base + "/api/shows/cornershop20.xml</link>", "CAT");
        prefs().edit().putString("WATCHED", "the_watched_listz\n" + longer + "\n").putString("SHOWS_XML", show)
                .putString("SEASONS_XML", season).commit();
        ActivityController<SeasonEpisodes> screen = launch(SeasonEpisodes.class, "URI", base + "/api/shows/cornershop2.xml",
                "CAT_THUMB", "CAT", "SEASON_TITLE", "Corner Shop Season 2");
        GridView grid = loaded(screen.get(), R.id.gv);
        ImageButton seasonHeart = screen.get().findViewById(R.id.saved_button_season);
        // The season heart must start empty and append its own entry beside the longer one.
        assertKeptBeside(seasonHeart, "SEASONS_XML", season, entry("Corner Shop Season 2", "<link>" + base
                + "/api/shows/cornershop2.xml</link>", "CAT"), R.drawable.heart);

        click(grid, 1);
        Dialog dialog = dialogShown();
        CheckBox watched = dialog.findViewById(R.id.watched_item);
        assertFalse(watched.isChecked());
        ImageButton heart = dialog.findViewById(R.id.shows_button);
        // The episode heart appends an entry with all three labelled links and the "CAT" poster,
        // leaving the longer entry in place.
        assertKeptBeside(heart, "SHOWS_XML", show, entry("Corner Shop - S02E01", "<link>" + base + "/hoster/mp4.html(720p)</link><link>"
                + base + "/hoster/mdcore.html(1080p)</link><link>" + base + "/hoster/novideo.html( Link 3)</link>", "CAT"), R.drawable.heart);
        // The click adds the title, then WATCHED is reset to only the longer title. Pause and
        // resume must re-read it, so the box ends unchecked.
        watched.performClick();
        prefs().edit().putString("WATCHED", "the_watched_listz\n" + longer + "\n").commit();
        screen.pause().resume();
        assertFalse("the box follows WATCHED on return", watched.isChecked());
    }

    @Test
    public void aFeedWithNoEntriesShowsAnEmptyGrid() {
        // A JSON document holds no feed entries, so the grid gets an adapter with zero rows.
        open(SeasonEpisodes.class, "URI", base + "/config/remote.json", "CAT_THUMB", "CAT", "SEASON_TITLE", "Empty");
        assertTrue(waitFor(() -> SeasonEpisodes.episodeGrid.getAdapter() != null));
        assertEquals(0, SeasonEpisodes.episodeGrid.getCount());
    }

    @Test
    public void typingBeforeTheFirstLoadLeavesTheScreenLoading() {
        SeasonEpisodes.episodeAdapter = null;   // no earlier season, as on the app's first start
        // Only create() runs, so the search text is set before any load begins.
        ActivityController<SeasonEpisodes> screen = Robolectric.buildActivity(SeasonEpisodes.class, new Intent(RuntimeEnvironment
                .getApplication(), SeasonEpisodes.class).putExtra("URI", base + "/api/shows/cornershop2.xml").putExtra("CAT_THUMB", "CAT")
                .putExtra("SEASON_TITLE", "Corner Shop Season 2")).create();
        ((EditText) screen.get().findViewById(R.id.search_box)).setText("s02e01");
        screen.start().resume().visible();
        // The query typed before any adapter existed does not narrow the first load: all 5 rows
        // appear.
        assertEquals(5, loaded(screen.get(), R.id.gv).getCount());
    }
}
