/*
 * Robolectric tests of the StandUpListings screen, run against feeds served at base and
 * preferences read through prefs(). The first test follows one session: the loaded grid and its
 * count, a separator row and a real title, the title dialog with its link grid, the favourite and
 * watched controls, playback, the last button and search. The second test checks how the ATOZ and
 * BACKWARDS preferences order the list and that an unreachable titles feed closes the screen. The
 * third types into the search box before a delayed, empty feed arrives.
 */
package com.zalvonor.standup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.zalvonor.R;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.media.XmlTemplates;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import testsupport.ScreenTest;

@RunWith(RobolectricTestRunner.class)
public class StandUpTest extends ScreenTest {
    @Test
    public void titlesDialogPlaysAndTogglesFavouriteAndWatched() {
        ActivityController<StandUpListings> controller = launch(StandUpListings.class);
        StandUpListings screen = controller.get();
        GridView grid = loaded(screen, R.id.standUpGrid);
        // Feed order is kept, and the "--- Specials ---" separator sits at index 2, which is the
        // row pressed below.
        assertEquals(Arrays.asList("*NEW* - Jo Marsh - Small Talk", "Dev Ransome - Late Again", "--- Specials ---",
                "Priya Lowe - Home Truths", "Sam Okafor - Overthinking"), titles(grid.getAdapter()));
        // The count includes the separator row: four named titles plus "--- Specials ---" give 5.
        assertEquals("5 Titles", text(screen.findViewById(R.id.countView)));
        assertNavigation(screen, grid, R.id.toFirstButton, R.id.toLastButton, R.id.linksBackwards, R.id.linksForWard);
        // Pressing the separator opens no dialog, but it still changes poster2 to the section's
        // image.
        press(grid, 2);
        assertNull("a separator opens nothing", dialog());
        assertEquals("ImageHere is the section's image", base + "/api/Images/thumbnails%20standup%20comedy.jpg",
                shown(screen.findViewById(R.id.poster2)));

        // Index 3 is Priya Lowe. The cell is kept because the watched check below looks at its
        // mark.
        View cell = press(grid, 3);
        assertEquals(base + "/api/Images/standup_lowe.png", shown(screen.findViewById(R.id.poster2)));
        Dialog dialog = dialog();
        String title = "Priya Lowe - Home Truths";
        assertEquals(title, text(dialog.findViewById(R.id.header_title)));
        GridView links = dialog.findViewById(R.id.linkGrid);
        // Each label is the text in parentheses after a link URL, as in the saved entry below. The
        // leading space in " Link 2" is kept.
        assertEquals(Arrays.asList("SD", " Link 2"), titles(links.getAdapter()));

        // The entry that the favourite control is expected to write under STANDUP_XML: the title,
        // every link with its label, and the title's own poster URL.
        String saved = entry(title, "<link>" + base + "/hoster/novideo.html(SD)</link><link>" + base
                + "/hoster/mp4.html( Link 2)</link>", base + "/api/Images/standup_lowe.png");
        assertToggles(dialog.findViewById(R.id.favorites), "STANDUP_XML", saved, R.drawable.ic_favorite_24dp,
                R.drawable.ic_favorite_border_24dp);
        // This stored title begins with the open one. It must not mark the open title as saved, so
        // the heart stays empty and a click still appends the real entry after it.
        String longer = entry(title + " (Encore)", "<link>" + base + "/hoster/mp4.html(HD)</link>", "p.png");
        prefs().edit().putString("STANDUP_XML", longer).commit();
        cell = press(grid, 3);
        dialog = dialog();
        links = dialog.findViewById(R.id.linkGrid);
        assertIcon(R.drawable.ic_favorite_border_24dp, dialog.findViewById(R.id.favorites));
        dialog.findViewById(R.id.favorites).performClick();
        assertEquals("a longer saved title does not stop the save", longer + saved, prefs().getString("STANDUP_XML", null));
        assertWatched(controller, dialog.findViewById(R.id.watchedBox), cell, title);

        // Position 0 is the SD link. The player gets the bare URL without its label, the "resolve"
        // mode, the title and "SD".
        links.performItemClick(null, 0, 0);
        assertPlayer(screen, base + "/hoster/novideo.html", "resolve", title, "SD");

        // A lower-case query finds "Sam Okafor", so the match ignores case.
        search(screen.findViewById(R.id.searchBoxA), grid, "okafor", 1);
        screen.findViewById(R.id.toLastButton).performClick();
        // With one title shown, "last" means position 0 of the filtered list, not index 4 of the
        // full one.
        assertTrue("last selects the last shown", waitFor(() -> grid.getSelectedItemPosition() == 0));
        press(grid, 0);
        assertEquals("Sam Okafor - Overthinking",
                text(dialog().findViewById(R.id.header_title)));
        search(screen.findViewById(R.id.searchBoxA), grid, "no such comic", 0);
        // An empty query restores all 5 rows, the separator included.
        search(screen.findViewById(R.id.searchBoxA), grid, "", 5);
    }

    @Test
    public void orderSettingsAndAFailingFeed() {
        prefs().edit().putString("ATOZ", "true").commit();
        GridView grid = loaded(open(StandUpListings.class), R.id.standUpGrid);
        // The expected order is what a plain character comparison gives: '*' and '-' both sort
        // before capital letters, so the *NEW* entry and the separator come ahead of the names.
        assertEquals(Arrays.asList("*NEW* - Jo Marsh - Small Talk", "--- Specials ---", "Dev Ransome - Late Again",
                "Priya Lowe - Home Truths", "Sam Okafor - Overthinking"), titles(grid.getAdapter()));
        // ATOZ is still set here, so BACKWARDS reverses the sorted list, and the *NEW* entry moves
        // from index 0 to index 4.
        prefs().edit().putString("BACKWARDS", "true").commit();
        grid = loaded(open(StandUpListings.class), R.id.standUpGrid);
        assertEquals("*NEW* - Jo Marsh - Small Talk", titles(grid.getAdapter()).get(4));
        assertEquals("Sam Okafor - Overthinking", titles(grid.getAdapter()).get(0));

        // titlesUrl is static, so the screen opened next fetches this path.
        XmlTemplates.titlesUrl = base + "/api/standup/missing.xml";
        assertClosesWithError(open(StandUpListings.class));
    }

    @Test
    public void typingBeforeTheFeedArrivesThenAnEmptyFeed() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // The 500 ms header delay lets the search text arrive before any feed does.
            server.enqueue(new MockResponse().setBody("<items></items>").setHeadersDelay(500, TimeUnit.MILLISECONDS));
            // Port 0 lets the server pick a free port on the loopback address.
            server.start(InetAddress.getByName("127.0.0.1"), 0);
            XmlTemplates.titlesUrl = server.url("/api/standup/titles.xml").toString();
            StandUpListings.adapter = null; // as on a fresh start
            StandUpListings screen = open(StandUpListings.class);
            ((EditText) screen.findViewById(R.id.searchBoxA)).setText("okafor");
            // The empty feed plus a waiting filter must still end in a "0 Titles" count.
            assertTrue(waitFor(() -> "0 Titles".equals(text(screen.findViewById(R.id.countView)))));
        }
    }
}
