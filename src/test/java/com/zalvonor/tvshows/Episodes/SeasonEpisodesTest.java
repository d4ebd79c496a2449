package com.zalvonor.tvshows.Episodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalvonor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import adapters.EpisodeAdapter;
import app.media.XmlTemplates;

@RunWith(RobolectricTestRunner.class)
public class SeasonEpisodesTest extends EpisodeScreens {
    private String season;

    @Before
    public void server() {
        season = XmlTemplates.baseUrl + "/api/shows/cornershop2.xml";
    }

    @Test
    public void seasonFeedFillsAndALinkStartsThePlayer() {
        SeasonEpisodes screen = open(SeasonEpisodes.class, season, "CAT", "Corner Shop Season 2", R.id.gv);
        GridView grid = screen.findViewById(R.id.gv);
        assertEquals(5, grid.getAdapter().getCount());
        assertEquals("*NEW* - Corner Shop - S02E04", EpisodeAdapter.items.get(4).get("title"));
        assertEquals("CAT", EpisodeAdapter.items.get(4).get("poster"));

        click(grid, 0); // the "---" separator opens nothing
        assertEquals(null, ShadowDialog.getLatestDialog());

        View cell = click(grid, 1);
        Dialog dialog = dialogShown();
        assertEquals("Corner Shop - S02E01", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        ImageButton favourite = dialog.findViewById(R.id.shows_button);
        favourite.performClick();
        assertTrue(prefs().getString("SHOWS_XML", "").startsWith("<item><title>Corner Shop - S02E01</title><link>"));
        assertTrue(shows(favourite, R.drawable.heart_filled));
        dialog.findViewById(R.id.watched_item).performClick();
        assertEquals(View.VISIBLE, cell.findViewById(R.id.listblock).getVisibility());

        GridView links = dialog.findViewById(R.id.gridviewcategories);
        assertEquals(3, links.getAdapter().getCount());
        links.performItemClick(null, 2, 2);
        assertPlayer(screen, XmlTemplates.baseUrl + "/hoster/novideo.html", "Corner Shop - S02E01", " Link 3");
    }

    @Test
    public void seasonFavouriteTogglesItsEntry() {
        SeasonEpisodes screen = open(SeasonEpisodes.class, season, "CAT", "Corner Shop Season 2", R.id.gv);
        ImageButton favourite = screen.findViewById(R.id.saved_button_season);
        favourite.performClick();
        assertEquals(XmlTemplates.template.replace("TITLES", "Corner Shop Season 2").replace("ARRAYS", "<link>" + season + "</link>")
                .replace("THUMBS", "CAT"), prefs().getString("SEASONS_XML", null));
        assertTrue(shows(favourite, R.drawable.heart_filled));
        favourite.performClick();
        assertEquals("", prefs().getString("SEASONS_XML", null));
        assertTrue(shows(favourite, R.drawable.heart));
    }
}
