/*
 * Robolectric tests of SeasonCatchUpEpisodes, which lists one show's episodes from its catch-up
 * page into the showselect grid, with SEASON_TITLE naming the season and CAT_THUMB as its poster.
 * The tests cover the episode dialog and its links, search, the season favourite under
 * SEASONS_XML, and the rule that episode one is not mistaken for a stored episode ten. They also
 * cover empty pages and typing before the first load. open() fills the screen and grid fields that
 * the test methods then use.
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
import app.media.XmlTemplates;
import testsupport.ScreenTest;

@RunWith(RobolectricTestRunner.class)
public class SeasonCatchUpEpisodesTest extends ScreenTest {
    private SeasonCatchUpEpisodes screen;
    private GridView grid;

    /**
     * Returns the show URL, which the season favourite stores as its link.
     */
    private String open() {
        String show = XmlTemplates.catchUpHost + "/show/harbour-lights";
        screen = open(SeasonCatchUpEpisodes.class, "URI", show, "CAT_THUMB", "T", "SEASON_TITLE", "Harbour Lights");
        grid = loaded(screen, R.id.showselect);
        return show;
    }

    @Test
    public void showPageListsEpisodesAndALinkStartsThePlayer() {
        open();
        // The page lists 3 episodes, and index 2 is the third.
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("Harbour Lights - S2E3", EpisodeAdapter.items.get(2).get("title"));
        click(grid, 2);
        Dialog dialog = dialogShown();
        assertEquals("Harbour Lights - S2E3", text(dialog.findViewById(R.id.text1)));
        GridView links = dialog.findViewById(R.id.gridviewcategories);
        // Position 1 is the "Server 2" link on the mdcore hoster.
        links.performItemClick(null, 1, 1);
        assertPlayer(screen, base + "/hoster/mdcore.html", "resolve", "Harbour Lights - S2E3", "Server 2");
    }

    @Test
    public void aClickAfterSearchOpensTheShownEpisode() {
        open();
        // The lower-case "s2e2" leaves only "Harbour Lights - S2E2", and row 0 must then open that
        // episode.
        search(screen.findViewById(R.id.filterbox), grid, "s2e2", 1);
        click(grid, 0);
        assertEquals("Harbour Lights - S2E2", text(dialogShown().findViewById(R.id.text1)));
    }

    @Test
    public void seasonFavouriteTogglesItsEntry() {
        String show = open();
        // The season entry links to the show page and uses CAT_THUMB "T" as its poster.
        assertToggles(screen.findViewById(R.id.addshow), "SEASONS_XML", entry("Harbour Lights", "<link>" + show + "</link>", "T"),
                R.drawable.fave_on, R.drawable.fave_off);
    }

    @Test
    public void episodeOneIsNotTakenForAWatchedOrSavedEpisodeTen() {
        // "Harbour Lights - S2E1" is a prefix of this title, so a prefix match would mark episode
        // one as watched and saved.
        String ten = "Harbour Lights - S2E10";
        String show = entry(ten, "<link>" + base + "/hoster/mp4.html(Server 1)</link>", "p.png");
        // Likewise, "Harbour Lights" is a prefix of this stored season title.
        String season = entry("Harbour Lights Revisited", "<link>" + XmlTemplates.catchUpHost + "/show/harbour-lights-revisited</link>", "T");
        prefs().edit().putString("WATCHED", "the_watched_listz\n" + ten + "\n").putString("SHOWS_XML", show)
                .putString("SEASONS_XML", season).commit();
        ActivityController<SeasonCatchUpEpisodes> controller = launch(SeasonCatchUpEpisodes.class, "URI",
                XmlTemplates.catchUpHost + "/show/harbour-lights", "CAT_THUMB", "T", "SEASON_TITLE", "Harbour Lights");
        screen = controller.get();
        grid = loaded(screen, R.id.showselect);
        assertEquals("episode one's cell shows no watched mark", View.INVISIBLE, grid.getChildAt(0).findViewById(R.id.listblock).getVisibility());
        ImageButton seasonStar = screen.findViewById(R.id.addshow);
        // The season star must start empty and append its own entry beside the longer one.
        assertKeptBeside(seasonStar, "SEASONS_XML", season, entry("Harbour Lights", "<link>" + XmlTemplates.catchUpHost
                + "/show/harbour-lights</link>", "T"), R.drawable.fave_off);

        click(grid, 0);
        Dialog dialog = dialogShown();
        CheckBox watched = dialog.findViewById(R.id.listblock);
        assertFalse(watched.isChecked());
        ImageButton star = dialog.findViewById(R.id.star_button);
        // The episode star appends this episode's entry, with two server links and its own image,
        // and keeps the S2E10 entry.
        assertKeptBeside(star, "SHOWS_XML", show, entry("Harbour Lights - S2E1", "<link>" + base + "/hoster/mp4.html(Server 1)</link><link>" + base
                + "/hoster/mdcore.html(Server 2)</link>", XmlTemplates.catchUpHost + "/img/harbour-lights-s2e1.jpg"), R.drawable.fave_off);
        // After the click, WATCHED is restored to hold only S2E10. Pause and resume must re-read
        // it and leave the box unchecked.
        watched.performClick();
        prefs().edit().putString("WATCHED", "the_watched_listz\n" + ten + "\n").commit();
        controller.pause().resume();
        assertFalse("the box follows WATCHED on return", watched.isChecked());
    }

    @Test
    public void aPageWithNoEpisodesShowsAnEmptyGrid() {
        // A JSON document has no episodes, so the static seasonGrid gets an adapter with zero
        // rows.
        screen = open(SeasonCatchUpEpisodes.class, "URI", base + "/config/remote.json", "CAT_THUMB", "T", "SEASON_TITLE", "Empty");
        assertTrue(waitFor(() -> SeasonCatchUpEpisodes.seasonGrid.getAdapter() != null));
        assertEquals(0, SeasonCatchUpEpisodes.seasonGrid.getCount());
    }

    @Test
    public void typingBeforeTheFirstLoadLeavesTheScreenLoading() {
        SeasonCatchUpEpisodes.seasonAdapter = null;   // no earlier show, as on the app's first start
        // Only create() runs, so the filter text is in place before loading starts.
        ActivityController<SeasonCatchUpEpisodes> controller = Robolectric.buildActivity(SeasonCatchUpEpisodes.class,
                new Intent(RuntimeEnvironment.getApplication(), SeasonCatchUpEpisodes.class).putExtra("URI", XmlTemplates.catchUpHost
                        + "/show/harbour-lights").putExtra("CAT_THUMB", "T").putExtra("SEASON_TITLE", "Harbour Lights")).create();
        ((EditText) controller.get().findViewById(R.id.filterbox)).setText("s2e2");
        controller.start().resume().visible();
        // The early "s2e2" query does not narrow the first load: all 3 episodes appear.
        assertEquals(3, loaded(controller.get(), R.id.showselect).getCount());
    }
}
