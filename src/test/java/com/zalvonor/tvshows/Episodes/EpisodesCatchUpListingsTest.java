package com.zalvonor.tvshows.Episodes;

import static com.zalvonor.tvshows.ShowsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;

import com.zalvonor.R;
import com.zalvonor.tvshows.ShowsTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import app.media.XmlTemplates;
import shows.ShowAdapter;

@RunWith(RobolectricTestRunner.class)
public class EpisodesCatchUpListingsTest extends EpisodeScreens {
    private static String title(int i) {
        return (String) ((HashMap<?, ?>) ShowAdapter.items.get(i)).get("title");
    }

    private static EpisodesCatchUpListings open() {
        return EpisodeScreens.open(EpisodesCatchUpListings.class, XmlTemplates.catchUpHost + "/new-shows/1", "", null, R.id.showGrid);
    }

    @Test
    public void catchUpPageFillsAndAnEpisodeLinkStartsThePlayer() {
        EpisodesCatchUpListings screen = open();
        assertEquals("Harbour Lights - S02 E03", title(0));
        View cell = click(screen.findViewById(R.id.showGrid), 0);
        Dialog dialog = dialogShown();
        GridView links = dialog.findViewById(R.id.episodeGrid);
        assertEquals(2, links.getAdapter().getCount());

        ImageButton favourite = dialog.findViewById(R.id.favoriteButton);
        favourite.performClick();
        String host = XmlTemplates.baseUrl;
        assertEquals(XmlTemplates.template.replace("TITLES", title(0))
                .replace("ARRAYS", "<link>" + host + "/hoster/mp4.html(Server 1)</link><link>" + host + "/hoster/mdcore.html(Server 2)</link>")
                .replace("THUMBS", XmlTemplates.catchUpHost + "/img/harbour-lights.jpg"), prefs().getString("SHOWS_XML", null));
        assertTrue(shows(favourite, R.drawable.favorite_enabled));

        dialog.findViewById(R.id.watchedCheck).performClick();
        assertTrue(prefs().getString("WATCHED", "").contains(title(0) + "\n"));
        assertEquals(View.VISIBLE, cell.findViewById(R.id.watchedCheck).getVisibility());

        links.performItemClick(null, 0, 0);
        assertPlayer(screen, host + "/hoster/mp4.html", "Harbour Lights - S02 E03", "Server 1");
    }

    @Test
    public void searchOpensTheFoundShowAndClearingRestoresTheEpisodeList() {
        EpisodesCatchUpListings screen = open();
        GridView grid = screen.findViewById(R.id.showGrid);
        EditText search = screen.findViewById(R.id.searchField);
        search.setText("shift");
        assertTrue(waitFor(() -> grid.getAdapter().getCount() == 1 && "Night Shift".equals(title(0))));
        click(grid, 0);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(SeasonCatchUpEpisodes.class.getName(), started.getComponent().getClassName());
        assertEquals(XmlTemplates.catchUpHost + "/show/night-shift", started.getStringExtra("URI"));

        search.setText("");
        assertTrue(waitFor(() -> grid.getAdapter().getCount() >= 4 && title(0).equals("Harbour Lights - S02 E03")));
        click(grid, 0);
        dialogShown();
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }
}
