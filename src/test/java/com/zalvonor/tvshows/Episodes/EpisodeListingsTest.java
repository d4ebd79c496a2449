package com.zalvonor.tvshows.Episodes;

import static com.zalvonor.tvshows.ShowsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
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
import org.robolectric.shadows.ShadowToast;

import adapters.EpisodeAdapter;
import app.media.XmlTemplates;

@RunWith(RobolectricTestRunner.class)
public class EpisodeListingsTest extends EpisodeScreens {
    private String feed;

    @Before
    public void server() {
        feed = XmlTemplates.baseUrl + "/api/shows/newepisodes.xml";
    }

    private static String title(int i) {
        return EpisodeAdapter.items.get(i).get("title");
    }

    @Test
    public void feedFillsTheGridAndALinkStartsThePlayer() {
        EpisodeListings screen = open(EpisodeListings.class, feed, "CAT", null, R.id.episodeGrid);
        GridView grid = screen.findViewById(R.id.episodeGrid);
        assertEquals(4, grid.getAdapter().getCount()); // the "---" separator is left out
        assertEquals("4 Titles", ((TextView) screen.findViewById(R.id.titleCount)).getText().toString());
        assertEquals("*NEW* - Harbour Lights - S02E03", title(0));
        assertEquals("CAT", EpisodeAdapter.items.get(1).get("poster")); // ImageHere takes CAT_THUMB

        click(grid, 0);
        Dialog dialog = dialogShown();
        assertEquals(title(0), ((TextView) dialog.findViewById(R.id.dlg_txt_title)).getText().toString());
        GridView links = dialog.findViewById(R.id.dlg_grd_links);
        assertEquals(2, links.getAdapter().getCount());
        links.performItemClick(null, 1, 1);
        assertPlayer(screen, XmlTemplates.baseUrl + "/hoster/mdcore.html", title(0), " Link 2");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void searchNarrowsAndAClickOpensTheShownTitle() {
        EpisodeListings screen = open(EpisodeListings.class, feed, "CAT", null, R.id.episodeGrid);
        GridView grid = screen.findViewById(R.id.episodeGrid);
        EditText search = screen.findViewById(R.id.searchBox);
        search.setText("night");
        assertTrue(waitFor(() -> grid.getAdapter().getCount() == 1));
        click(grid, 0);
        assertEquals("Night Shift - S01E06", ((TextView) dialogShown().findViewById(R.id.dlg_txt_title)).getText().toString());
        search.setText("");
        assertTrue(waitFor(() -> grid.getAdapter().getCount() == 4));
    }

    @Test
    public void bookmarkAndWatchedToggleTheirPreferences() {
        EpisodeListings screen = open(EpisodeListings.class, feed, "CAT", null, R.id.episodeGrid);
        View cell = click(screen.findViewById(R.id.episodeGrid), 3);
        Dialog dialog = dialogShown();
        ImageButton bookmark = dialog.findViewById(R.id.dlg_btn_bookmark);
        bookmark.performClick();
        String entry = XmlTemplates.template.replace("TITLES", "Harbour Lights - S02E02")
                .replace("ARRAYS", "<link>" + XmlTemplates.baseUrl + "/hoster/mp4.html( Link 1)</link>")
                .replace("THUMBS", XmlTemplates.baseUrl + "/api/Images/harbour_lights.png");
        assertEquals(entry, prefs().getString("SHOWS_XML", null));
        assertTrue(shows(bookmark, R.drawable.saved));
        bookmark.performClick();
        assertEquals("", prefs().getString("SHOWS_XML", null));
        assertTrue(shows(bookmark, R.drawable.add));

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
        prefs().edit().putString("BACKWARDS", "true").commit();
        open(EpisodeListings.class, feed, "CAT", null, R.id.episodeGrid);
        assertEquals("Harbour Lights - S02E02", title(0));
        prefs().edit().putString("BACKWARDS", "false").putString("ATOZ", "true").commit();
        open(EpisodeListings.class, feed, "CAT", null, R.id.episodeGrid);
        assertEquals("*NEW* - Harbour Lights - S02E03", title(0));
        assertEquals("Corner Shop - S03E01", title(1));
        assertEquals("Night Shift - S01E06", title(3));
    }

    @Test
    public void aFeedThatFailsShowsTheToastAndCloses() {
        EpisodeListings screen = org.robolectric.Robolectric.buildActivity(EpisodeListings.class,
                new android.content.Intent().putExtra("URI", XmlTemplates.baseUrl + "/api/shows/none.xml")
                        .putExtra("CAT_THUMB", "")).setup().get();
        assertTrue(waitFor(screen::isFinishing));
        assertEquals("There was an error please try again later!", ShadowToast.getTextOfLatestToast());
    }
}
