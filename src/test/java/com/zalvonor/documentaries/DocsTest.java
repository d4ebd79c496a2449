/*
 * Tests the documentaries section: DocsMainCategory loads from XmlTemplates.docsCategoriesUrl and
 * DocsListings from a URI extra. The tests cover the logo that follows the selection, the
 * navigation buttons, search, the link dialog with its favourite and watched controls, and
 * playback through PlayerActivity to I4Player. Other tests change the BACKWARDS and ATOZ order
 * settings, serve failing or empty feeds, and clear the static adapters to get the state of a
 * first start. Stored favourites are read back from the DOCS_XML preference.
 */
package com.zalvonor.documentaries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.zalvonor.R;
import com.zalvonor.player.I4Player;
import com.zalvonor.player.PlayerActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.media.XmlTemplates;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import testsupport.ScreenTest;

@RunWith(RobolectricTestRunner.class)
public class DocsTest extends ScreenTest {
    private ActivityController<DocsListings> listing(String feed) {
        // The controller is returned rather than the screen, because assertWatched drives its
        // lifecycle.
        return launch(DocsListings.class, "URI", base + "/api/docs/" + feed, "CAT_THUMB", base + "/api/Images/docs_nature.png");
    }

    @Test
    public void categoriesPageSearchAndOpenTheShownCategory() {
        DocsMainCategory main = open(DocsMainCategory.class);
        GridView grid = loaded(main, R.id.gridviewentry);
        assertEquals(Arrays.asList("*NEW* - Nature", "History", "Science"), titles(grid.getAdapter()));
        // The logo shows the thumbnail of the selected category, and selecting row 1 at 439
        // switches it to the History image.
        assertEquals(base + "/api/Images/docs_nature.png", shown(main.findViewById(R.id.ivLogo)));
        assertNavigation(main, grid, R.id.bt1to100, R.id.btEndAlphabet, R.id.btPrevious, R.id.btNext);
        grid.setSelection(1);
        assertTrue(waitFor(() -> (base + "/api/Images/docs_history.png").equals(shown(main.findViewById(R.id.ivLogo)))));

        // "SCI" matches "Science", so the search ignores case.
        search(main.findViewById(R.id.searchBox), grid, "SCI", 1);
        main.findViewById(R.id.btEndAlphabet).performClick();
        assertTrue("last selects the last shown", waitFor(() -> grid.getSelectedItemPosition() == 0));
        press(grid, 0);
        // Row 0 of the filtered grid opens Science, so positions refer to the filtered list.
        assertOpened(main, DocsListings.class, base + "/api/docs/science.xml", base + "/api/Images/docs_science.png");
        search(main.findViewById(R.id.searchBox), grid, "nothing like it", 0);
        // An empty search brings back all 3 categories.
        search(main.findViewById(R.id.searchBox), grid, "", 3);
    }

    @Test
    public void listingDialogPlaysAndTogglesFavouriteAndWatched() {
        ActivityController<DocsListings> controller = listing("nature.xml");
        DocsListings screen = controller.get();
        GridView grid = loaded(screen, R.id.gridviewentry);
        assertEquals(Arrays.asList("*NEW* - Rivers of the North", "The Quiet Forest", "--- Earlier ---",
                "Rivers of the North - Part 2"), titles(grid.getAdapter()));
        // The count covers all 4 rows, including the "--- Earlier ---" row.
        assertEquals("4 Titles", text(screen.findViewById(R.id.titleCount)));
        // ImageHere takes the category's thumbnail
        assertEquals(base + "/api/Images/docs_nature.png", shown(screen.findViewById(R.id.ivLogo)));

        press(grid, 2);
        assertNull("a separator opens nothing", dialog());

        View cell = press(grid, 0);
        Dialog dialog = dialog();
        String title = "*NEW* - Rivers of the North";
        assertEquals(title, text(dialog.findViewById(R.id.text1)));
        GridView links = dialog.findViewById(R.id.gridviewcategories);
        // The first link shows its own label "1080p", and the unlabelled second link shows " Link
        // 2".
        assertEquals(Arrays.asList("1080p", " Link 2"), titles(links.getAdapter()));

        // The stored entry keeps both links with their labels, and the icon switches between
        // fave_on and fave_off.
        assertToggles(dialog.findViewById(R.id.star_button), "DOCS_XML", entry(title, "<link>" + base
                + "/hoster/mp4.html(1080p)</link><link>" + base + "/hoster/mdcore.html( Link 2)</link>",
                base + "/api/Images/docs_nature.png"), R.drawable.fave_on, R.drawable.fave_off);
        assertWatched(controller, dialog.findViewById(R.id.listblock), cell, title);

        // Link 1 is the mdcore hoster, which goes to the player in "resolve" mode.
        links.performItemClick(null, 1, 1);
        assertPlayer(screen, base + "/hoster/mdcore.html", "resolve", title, " Link 2");

        search(screen.findViewById(R.id.searchBox), grid, "part", 1);
        press(grid, 0);
        // After the search for "part", row 0 is the Part 2 entry, not the first row of the feed.
        assertEquals("Rivers of the North - Part 2",
                text(dialog().findViewById(R.id.text1)));
        search(screen.findViewById(R.id.searchBox), grid, "", 4);
    }

    @Test
    public void aLinkToAPageWithAVideoFilePlaysThatFile() {
        DocsMainCategory main = open(DocsMainCategory.class);
        press(loaded(main, R.id.gridviewentry), 0);
        // The intent started from the category screen is used to build the listing, so this
        // follows the whole path from the first screen.
        DocsListings screen = Robolectric.buildActivity(DocsListings.class, shadowOf(main).getNextStartedActivity()).setup().get();
        press(loaded(screen, R.id.gridviewentry), 0);
        ((GridView) dialog().findViewById(R.id.gridviewcategories)).performItemClick(null, 0, 0);
        // PlayerActivity resolves the hoster page and then starts I4Player with the file URL under
        // URL_KEY.
        PlayerActivity resolver = Robolectric.buildActivity(PlayerActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        assertTrue(waitFor(() -> shadowOf(resolver).peekNextStartedActivity() != null));
        Intent start = shadowOf(resolver).getNextStartedActivity();
        // The mp4.html hoster page resolves to /media/clip.mp4.
        assertEquals(base + "/media/clip.mp4", start.getStringExtra(I4Player.URL_KEY));
        I4Player player = Robolectric.buildActivity(I4Player.class, start).setup().get();
        // The stand-in's clip is short: the player reads it to its end and closes, with no error.
        assertTrue("played to the end", waitFor(player::isFinishing));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aLinkStraightToAVideoFilePlaysIt() {
        DocsListings screen = listing("nature.xml").get();
        press(loaded(screen, R.id.gridviewentry), 1);
        ((GridView) dialog().findViewById(R.id.gridviewcategories)).performItemClick(null, 1, 1);
        PlayerActivity resolver = Robolectric.buildActivity(PlayerActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        assertTrue(waitFor(() -> shadowOf(resolver).peekNextStartedActivity() != null));
        Intent start = shadowOf(resolver).getNextStartedActivity();
        assertEquals(I4Player.class.getName(), start.getComponent().getClassName());
        assertEquals(base + "/media/clip.mp4", start.getStringExtra(I4Player.URL_KEY));
    }

    @Test
    public void orderSettingsAndAFailingFeed() {
        prefs().edit().putString("BACKWARDS", "true").commit();
        GridView grid = loaded(listing("history.xml").get(), R.id.gridviewentry);
        // Reversing the feed puts "*NEW* - Canal Builders" last.
        assertEquals(Arrays.asList("Canal Builders - Part 2", "--- Earlier ---", "Lost Harbours",
                "*NEW* - Canal Builders"), titles(grid.getAdapter()));
        prefs().edit().putString("BACKWARDS", "false").putString("ATOZ", "true").commit();
        grid = loaded(listing("history.xml").get(), R.id.gridviewentry);
        // The ATOZ result follows character order of the shown titles: '*' comes before '-', which
        // comes before the letters.
        assertEquals(Arrays.asList("*NEW* - Canal Builders", "--- Earlier ---", "Canal Builders - Part 2",
                "Lost Harbours"), titles(grid.getAdapter()));

        assertClosesWithError(listing("missing.xml").get());
    }

    @Test
    public void typingBeforeTheFeedIsShown() {
        // the first open of each screen, whose feed then fails
        DocsMainCategory.categoryAdapter = null;
        DocsListings.entryAdapter = null;
        // The categories feed is pointed at a URL that fails.
        XmlTemplates.docsCategoriesUrl = base + "/api/docs/missing.xml";
        DocsMainCategory main = open(DocsMainCategory.class);
        ((EditText) main.findViewById(R.id.searchBox)).setText("sci");
        // With the feed failed and text typed, the grid never gets an adapter.
        assertNull(((GridView) main.findViewById(R.id.gridviewentry)).getAdapter());

        DocsListings screen = listing("missing.xml").get();
        ((EditText) screen.findViewById(R.id.searchBox)).setText("riv");
        assertClosesWithError(screen);
    }

    @Test
    public void anEmptyFeedShowsNoTitles() throws Exception {
        // A separate server is used so that both screens get the same empty body. The two queued
        // responses are served in request order: the first to the categories and the second to the
        // listing.
        MockWebServer feeds = new MockWebServer();
        feeds.start();
        feeds.enqueue(new MockResponse().setBody("<items></items>"));
        feeds.enqueue(new MockResponse().setBody("<items></items>"));
        XmlTemplates.docsCategoriesUrl = feeds.url("/docs/categories.xml").toString();
        GridView categories = open(DocsMainCategory.class).findViewById(R.id.gridviewentry);
        assertTrue(waitFor(() -> categories.getAdapter() != null));
        assertEquals(0, categories.getCount());

        DocsListings screen = open(DocsListings.class, "URI", feeds.url("/docs/nature.xml").toString(), "CAT_THUMB", base + "/api/Images/docs_nature.png");
        assertTrue(waitFor(() -> ((GridView) screen.findViewById(R.id.gridviewentry)).getAdapter() != null));
        assertEquals("0 Titles", text(screen.findViewById(R.id.titleCount)));
        feeds.shutdown();
    }

    @Test
    public void aTitleInsideAnotherSavedTitleIsSavedAndRemoved() {
        // The saved title contains "The Quiet Forest", so the star must still start off.
        String saved = entry("The Quiet Forest Revisited", "<link>" + base + "/hoster/mp4.html(HD)</link>", base + "/api/Images/doc_forest.png");
        prefs().edit().putString("DOCS_XML", saved).commit();
        press(loaded(listing("nature.xml").get(), R.id.gridviewentry), 1);
        Dialog dialog = dialog();
        assertEquals("The Quiet Forest", text(dialog.findViewById(R.id.text1)));
        assertIcon(R.drawable.fave_off, dialog.findViewById(R.id.star_button));
        dialog.findViewById(R.id.star_button).performClick();
        // The new item is appended after the saved one, with its links labelled and its own
        // thumbnail.
        assertEquals(saved + entry("The Quiet Forest", "<link>" + base + "/hoster/mdcore.html(720p)</link><link>" + base
                + "/media/clip.mp4( Link 2)</link>", base + "/api/Images/doc_nature.png"), prefs().getString("DOCS_XML", null));
        assertIcon(R.drawable.fave_on, dialog.findViewById(R.id.star_button));
        dialog.findViewById(R.id.star_button).performClick();
        assertEquals(saved, prefs().getString("DOCS_XML", null));
        assertIcon(R.drawable.fave_off, dialog.findViewById(R.id.star_button));
    }
}
