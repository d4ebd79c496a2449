package com.zalvonor.tvshows.Episodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;

import com.zalvonor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import adapters.EpisodeAdapter;
import testsupport.ScreenTest;

@RunWith(RobolectricTestRunner.class)
public class SeasonEpisodesTest extends ScreenTest {
    private SeasonEpisodes open() {
        return open(SeasonEpisodes.class, "URI", base + "/api/shows/cornershop2.xml", "CAT_THUMB", "CAT",
                "SEASON_TITLE", "Corner Shop Season 2");
    }

    @Test
    public void seasonFeedFillsAndALinkStartsThePlayer() {
        SeasonEpisodes screen = open();
        GridView grid = loaded(screen, R.id.gv);
        assertEquals(5, grid.getAdapter().getCount());
        assertEquals("*NEW* - Corner Shop - S02E04", EpisodeAdapter.items.get(4).get("title"));
        assertEquals("CAT", EpisodeAdapter.items.get(4).get("poster"));

        click(grid, 0); // the "---" separator opens nothing
        assertEquals(null, dialog());

        View cell = click(grid, 1);
        Dialog dialog = dialogShown();
        assertEquals("Corner Shop - S02E01", text(dialog.findViewById(R.id.title)));
        ImageButton favourite = dialog.findViewById(R.id.shows_button);
        favourite.performClick();
        assertTrue(prefs().getString("SHOWS_XML", "").startsWith("<item><title>Corner Shop - S02E01</title><link>"));
        assertIcon(R.drawable.heart_filled, favourite);
        dialog.findViewById(R.id.watched_item).performClick();
        assertEquals(View.VISIBLE, cell.findViewById(R.id.listblock).getVisibility());

        GridView links = dialog.findViewById(R.id.gridviewcategories);
        assertEquals(3, links.getAdapter().getCount());
        links.performItemClick(null, 2, 2);
        assertPlayer(screen, base + "/hoster/novideo.html", "resolve", "Corner Shop - S02E01", " Link 3");
    }

    @Test
    public void lastSelectsThisScreensLastEpisodeAfterAnotherGridWasDrawn() {
        SeasonEpisodes screen = open();
        GridView grid = loaded(screen, R.id.gv);
        loaded(open(SeasonsAtoZ.class, "URI", base + "/api/shows/atoz.html", "CAT_THUMB", "T",
                "SEASON_TITLE", "Shows A to Z"), R.id.showselect);
        screen.findViewById(R.id.last).performClick();
        idle();
        assertEquals(4, grid.getSelectedItemPosition());
    }

    @Test
    public void seasonFavouriteTogglesItsEntry() {
        SeasonEpisodes screen = open();
        loaded(screen, R.id.gv);
        assertToggles(screen.findViewById(R.id.saved_button_season), "SEASONS_XML",
                entry("Corner Shop Season 2", "<link>" + base + "/api/shows/cornershop2.xml</link>", "CAT"),
                R.drawable.heart_filled, R.drawable.heart);
    }
}
