package com.zalvonor.tvshows.Episodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;

import com.zalvonor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import app.media.XmlTemplates;
import shows.ShowAdapter;
import testsupport.ScreenTest;

@RunWith(RobolectricTestRunner.class)
public class EpisodesCatchUpListingsTest extends ScreenTest {
    private static String title(int i) {
        return (String) ((HashMap<?, ?>) ShowAdapter.items.get(i)).get("title");
    }

    private static EpisodesCatchUpListings open() {
        EpisodesCatchUpListings screen = open(EpisodesCatchUpListings.class,
                "URI", XmlTemplates.catchUpHost + "/new-shows/1", "CAT_THUMB", "");
        loaded(screen, R.id.showGrid);
        return screen;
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
        assertEquals(entry(title(0), "<link>" + base + "/hoster/mp4.html(Server 1)</link><link>" + base
                + "/hoster/mdcore.html(Server 2)</link>", XmlTemplates.catchUpHost + "/img/harbour-lights.jpg"),
                prefs().getString("SHOWS_XML", null));
        assertIcon(R.drawable.favorite_enabled, favourite);

        dialog.findViewById(R.id.watchedCheck).performClick();
        assertTrue(prefs().getString("WATCHED", "").contains(title(0) + "\n"));
        assertEquals(View.VISIBLE, cell.findViewById(R.id.watchedCheck).getVisibility());

        links.performItemClick(null, 0, 0);
        assertPlayer(screen, base + "/hoster/mp4.html", "resolve", "Harbour Lights - S02 E03", "Server 1");
    }

    @Test
    public void searchOpensTheFoundShowAndClearingRestoresTheEpisodeList() {
        EpisodesCatchUpListings screen = open();
        GridView grid = screen.findViewById(R.id.showGrid);
        EditText search = screen.findViewById(R.id.searchField);
        View spinner = screen.findViewById(R.id.progressBar);
        assertTrue("paging ends", waitFor(() -> !EpisodesCatchUpListings.hasMorePages && spinner.getVisibility() != View.VISIBLE));
        search.setText("shift");
        assertTrue(waitFor(() -> grid.getAdapter().getCount() == 1 && "Night Shift".equals(title(0))));
        click(grid, 0);
        assertOpened(screen, SeasonCatchUpEpisodes.class, XmlTemplates.catchUpHost + "/show/night-shift",
                XmlTemplates.catchUpHost + "/img/night-shift.jpg");

        search.setText("");
        assertTrue(waitFor(() -> grid.getAdapter().getCount() >= 4 && title(0).equals("Harbour Lights - S02 E03")));
        click(grid, 0);
        dialogShown();
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }
}
