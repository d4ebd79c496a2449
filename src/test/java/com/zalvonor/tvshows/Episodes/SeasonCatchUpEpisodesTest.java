package com.zalvonor.tvshows.Episodes;

import static com.zalvonor.tvshows.ShowsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalvonor.R;
import com.zalvonor.tvshows.ShowsTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import adapters.EpisodeAdapter;
import app.media.XmlTemplates;

@RunWith(RobolectricTestRunner.class)
public class SeasonCatchUpEpisodesTest extends EpisodeScreens {
    private String show;

    @Before
    public void server() {
        show = XmlTemplates.catchUpHost + "/show/harbour-lights";
    }

    @Test
    public void showPageListsEpisodesAndALinkStartsThePlayer() {
        SeasonCatchUpEpisodes screen = open(SeasonCatchUpEpisodes.class, show, "T", "Harbour Lights", R.id.showselect);
        GridView grid = screen.findViewById(R.id.showselect);
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("Harbour Lights - S2E3", EpisodeAdapter.items.get(2).get("title"));
        click(grid, 2);
        Dialog dialog = dialogShown();
        assertEquals("Harbour Lights - S2E3", ((TextView) dialog.findViewById(R.id.text1)).getText().toString());
        GridView links = dialog.findViewById(R.id.gridviewcategories);
        links.performItemClick(null, 1, 1);
        assertPlayer(screen, XmlTemplates.baseUrl + "/hoster/mdcore.html", "Harbour Lights - S2E3", "Server 2");
    }

    @Test
    public void aClickAfterSearchOpensTheShownEpisode() {
        SeasonCatchUpEpisodes screen = open(SeasonCatchUpEpisodes.class, show, "T", "Harbour Lights", R.id.showselect);
        GridView grid = screen.findViewById(R.id.showselect);
        ((EditText) screen.findViewById(R.id.filterbox)).setText("s2e2");
        assertTrue(waitFor(() -> grid.getAdapter().getCount() == 1));
        click(grid, 0);
        assertEquals("Harbour Lights - S2E2", ((TextView) dialogShown().findViewById(R.id.text1)).getText().toString());
    }

    @Test
    public void seasonFavouriteTogglesItsEntry() {
        SeasonCatchUpEpisodes screen = open(SeasonCatchUpEpisodes.class, show, "T", "Harbour Lights", R.id.showselect);
        ImageButton favourite = screen.findViewById(R.id.addshow);
        favourite.performClick();
        assertEquals(XmlTemplates.template.replace("TITLES", "Harbour Lights").replace("ARRAYS", "<link>" + show + "</link>")
                .replace("THUMBS", "T"), prefs().getString("SEASONS_XML", null));
        assertTrue(shows(favourite, R.drawable.fave_on));
        favourite.performClick();
        assertEquals("", prefs().getString("SEASONS_XML", null));
        assertTrue(shows(favourite, R.drawable.fave_off));
    }
}
