/*
 * Robolectric tests of EpisodesCatchUpListings, which lists episodes scraped from pages of the
 * catch-up site at XmlTemplates.catchUpHost into showGrid, through the static ShowAdapter.items.
 * The tests cover the first page, the episode dialog with its favourite, watched and link
 * controls, and search. Search switches the grid to shows that open SeasonCatchUpEpisodes, and
 * clearing it brings the episode list back. A MockWebServer built by lateSite supplies slow and
 * empty pages, which test typing and the bottom button before the first page arrives and
 * posterless shows being starred.
 */
package com.zalvonor.tvshows.Episodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import java.util.HashMap;

import app.media.XmlTemplates;
import okhttp3.mockwebserver.MockWebServer;
import shows.ShowAdapter;
import testsupport.ScreenTest;

@RunWith(RobolectricTestRunner.class)
public class EpisodesCatchUpListingsTest extends ScreenTest {
    private static String title(int i) {
        // ShowAdapter keeps its items as raw maps, so the title is read through a cast.
        return (String) ((HashMap<?, ?>) ShowAdapter.items.get(i)).get("title");
    }

    private static EpisodesCatchUpListings open() {
        // Page 1 of the site's new-shows list, with no fallback poster.
        EpisodesCatchUpListings screen = open(EpisodesCatchUpListings.class,
                "URI", XmlTemplates.catchUpHost + "/new-shows/1", "CAT_THUMB", "");
        loaded(screen, R.id.showGrid);
        return screen;
    }

    @Test
    public void catchUpPageFillsAndAnEpisodeLinkStartsThePlayer() {
        EpisodesCatchUpListings screen = open();
        // Each title is the show name joined to its episode code with " - ".
        assertEquals("Harbour Lights - S02 E03", title(0));
        View cell = click(screen.findViewById(R.id.showGrid), 0);
        Dialog dialog = dialogShown();
        GridView links = dialog.findViewById(R.id.episodeGrid);
        assertEquals(2, links.getAdapter().getCount());

        ImageButton favourite = dialog.findViewById(R.id.favoriteButton);
        // SHOWS_XML starts empty, so after one click it holds exactly this entry: both server
        // links and the poster from the site's img path.
        favourite.performClick();
        assertEquals(entry(title(0), "<link>" + base + "/hoster/mp4.html(Server 1)</link><link>" + base
                + "/hoster/mdcore.html(Server 2)</link>", XmlTemplates.catchUpHost + "/img/harbour-lights.jpg"),
                prefs().getString("SHOWS_XML", null));
        assertIcon(R.drawable.favorite_enabled, favourite);

        // The dialog's watched box adds the title plus "\n" to WATCHED and shows the watched mark
        // in the grid cell.
        dialog.findViewById(R.id.watchedCheck).performClick();
        assertTrue(prefs().getString("WATCHED", "").contains(title(0) + "\n"));
        assertEquals(View.VISIBLE, cell.findViewById(R.id.watchedCheck).getVisibility());

        links.performItemClick(null, 0, 0);
        // Position 0 is the "Server 1" link on the mp4 hoster.
        assertPlayer(screen, base + "/hoster/mp4.html", "resolve", "Harbour Lights - S02 E03", "Server 1");
    }

    @Test
    public void searchOpensTheFoundShowAndClearingRestoresTheEpisodeList() {
        EpisodesCatchUpListings screen = open();
        GridView grid = screen.findViewById(R.id.showGrid);
        EditText search = screen.findViewById(R.id.searchField);
        View spinner = screen.findViewById(R.id.progressBar);
        // Paging must be finished, with hasMorePages false and the spinner hidden, before
        // searching, so that no late page changes the search results.
        assertTrue("paging ends", waitFor(() -> !EpisodesCatchUpListings.hasMorePages && spinner.getVisibility() != View.VISIBLE));
        search.setText("shift");
        // A search lists shows, not episodes, so the single hit is titled "Night Shift" with no
        // episode code.
        assertTrue(waitFor(() -> grid.getAdapter().getCount() == 1 && "Night Shift".equals(title(0))));
        click(grid, 0);
        // A show found by search opens SeasonCatchUpEpisodes with the show's URL and image instead
        // of a dialog.
        assertOpened(screen, SeasonCatchUpEpisodes.class, XmlTemplates.catchUpHost + "/show/night-shift",
                XmlTemplates.catchUpHost + "/img/night-shift.jpg");

        search.setText("");
        // Clearing the search must bring back the episode list, with at least 4 rows after paging,
        // headed by the first episode.
        assertTrue(waitFor(() -> grid.getAdapter().getCount() >= 4 && title(0).equals("Harbour Lights - S02 E03")));
        click(grid, 0);
        dialogShown();
        // Back in episode mode, a click opens a dialog and starts no activity.
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void aShowWhoseTitleIsPartOfAWatchedAndSavedOneIsNeither() {
        // This entry's title begins with "Harbour Lights - S02 E03". Neither the WATCHED list nor
        // SHOWS_XML may treat that as a match for the shorter title.
        String longer = entry("Harbour Lights - S02 E03 Extended", "<link>x</link>", "p.png");
        prefs().edit().putString("WATCHED", "the_watched_listz\nHarbour Lights - S02 E03 Extended\n").putString("SHOWS_XML", longer).commit();
        click(open().findViewById(R.id.showGrid), 0);
        Dialog dialog = dialogShown();
        assertEquals(false, ((CheckBox) dialog.findViewById(R.id.watchedCheck)).isChecked());
        ImageButton favourite = dialog.findViewById(R.id.favoriteButton);
        // The empty favourite must append the real entry after the longer one and leave the longer
        // one in place.
        assertKeptBeside(favourite, "SHOWS_XML", longer, entry("Harbour Lights - S02 E03", "<link>" + base + "/hoster/mp4.html(Server 1)</link>"
                + "<link>" + base + "/hoster/mdcore.html(Server 2)</link>", XmlTemplates.catchUpHost + "/img/harbour-lights.jpg"),
                R.drawable.favorite_disabled);
    }

    /** A site whose first two pages (the first a second late) each list one show with no quoted URL in its style; all else finds nothing. */
    private static MockWebServer lateSite() throws Exception {
        // The anchor's title text carries the show name, its background style has no quoted URL,
        // and the italic text gives the episode code.
        String row = "<div class=\"hgrid\"><div class=\"home-box\"><a title=\"Browse Quiet Street episodes\" style=\"background: none\"></a>"
                + "<div class=\"box-title\"><i>S02 E03</i></div><a href=\"" + XmlTemplates.catchUpHost + "/episode/harbour-lights-s02e03\"></a></div></div>";
        // The second page repeats the row as episode E04, so the two pages list two distinct
        // episodes.
        return lateCatchUpSite("/srstop/new-shows/1", row, row.replace("E03", "E04"));
    }

    @Test
    public void typingAndBottomBeforeTheFirstPageLeaveTheScreenLoading() throws Exception {
        MockWebServer site = lateSite();
        try {
            EpisodesCatchUpListings.showList = null;   // no earlier listing, as on the app's first start
            // No URI extra is passed, and only create() runs, so typing and the bottom button both
            // act before any page has loaded.
            ActivityController<EpisodesCatchUpListings> screen = Robolectric.buildActivity(EpisodesCatchUpListings.class,
                    new Intent(RuntimeEnvironment.getApplication(), EpisodesCatchUpListings.class).putExtra("CAT_THUMB", "")).create();
            ((EditText) screen.get().findViewById(R.id.searchField)).setText("quiet");
            screen.get().findViewById(R.id.bottomButt).performClick();
            screen.start().resume().visible();
            // The query and bottom press made before loading must not stop the first page from
            // showing. The name "Quiet Street" comes from the anchor's title text.
            loaded(screen.get(), R.id.showGrid);
            assertEquals("Quiet Street - S02 E03", title(0));
        } finally {
            site.shutdown();
        }
    }

    @Test
    public void anEmptyPageShowsNoShowsAndAShowWithoutAPosterCanBeStarred() throws Exception {
        MockWebServer site = lateSite();
        try {
            // Under this path the site has nothing, so the grid gets an adapter with no rows.
            XmlTemplates.catchUpHost = site.url("/empty").toString();
            GridView empty = open(EpisodesCatchUpListings.class, "CAT_THUMB", "").findViewById(R.id.showGrid);
            assertTrue(waitFor(() -> empty.getAdapter() != null));
            assertEquals(0, empty.getCount());

            // open() appends "/new-shows/1", which gives the "/srstop/new-shows/1" path the rows
            // are served at.
            XmlTemplates.catchUpHost = site.url("/srstop").toString();
            GridView grid = open().findViewById(R.id.showGrid);
            assertTrue(waitFor(() -> grid.getCount() == 2));
            String links = "<link>" + base + "/hoster/mp4.html(Server 1)</link><link>" + base + "/hoster/mdcore.html(Server 2)</link>";
            // Each show is starred from its own dialog, and the dialog is dismissed before the
            // next row is clicked.
            for (int i = 0; i < 2; i++) {
                click(grid, i);
                Dialog dialog = dialogShown();
                dialog.findViewById(R.id.favoriteButton).performClick();
                dialog.dismiss();
            }
            // Entries are appended in click order, each with an empty poster because no image URL
            // was found.
            assertEquals(entry("Quiet Street - S02 E03", links, "") + entry("Quiet Street - S02 E04", links, ""), prefs().getString("SHOWS_XML", null));
        } finally {
            site.shutdown();
        }
    }
}
