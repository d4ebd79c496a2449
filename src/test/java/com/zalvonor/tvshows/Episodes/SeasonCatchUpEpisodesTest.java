package com.zalvonor.tvshows.Episodes;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.GridView;

import com.zalvonor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import adapters.EpisodeAdapter;
import app.media.XmlTemplates;
import testsupport.ScreenTest;

@RunWith(RobolectricTestRunner.class)
public class SeasonCatchUpEpisodesTest extends ScreenTest {
    private SeasonCatchUpEpisodes screen;
    private GridView grid;

    private String open() {
        String show = XmlTemplates.catchUpHost + "/show/harbour-lights";
        screen = open(SeasonCatchUpEpisodes.class, "URI", show, "CAT_THUMB", "T", "SEASON_TITLE", "Harbour Lights");
        grid = loaded(screen, R.id.showselect);
        return show;
    }

    @Test
    public void showPageListsEpisodesAndALinkStartsThePlayer() {
        open();
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("Harbour Lights - S2E3", EpisodeAdapter.items.get(2).get("title"));
        click(grid, 2);
        Dialog dialog = dialogShown();
        assertEquals("Harbour Lights - S2E3", text(dialog.findViewById(R.id.text1)));
        GridView links = dialog.findViewById(R.id.gridviewcategories);
        links.performItemClick(null, 1, 1);
        assertPlayer(screen, base + "/hoster/mdcore.html", "resolve", "Harbour Lights - S2E3", "Server 2");
    }

    @Test
    public void aClickAfterSearchOpensTheShownEpisode() {
        open();
        search(screen.findViewById(R.id.filterbox), grid, "s2e2", 1);
        click(grid, 0);
        assertEquals("Harbour Lights - S2E2", text(dialogShown().findViewById(R.id.text1)));
    }

    @Test
    public void seasonFavouriteTogglesItsEntry() {
        String show = open();
        assertToggles(screen.findViewById(R.id.addshow), "SEASONS_XML", entry("Harbour Lights", "<link>" + show + "</link>", "T"),
                R.drawable.fave_on, R.drawable.fave_off);
    }
}
