/*
 * Robolectric tests drive the live TV category screen and its channel listing against the local
 * server whose address ScreenTest keeps in `base`. Feeds load asynchronously, so each test opens a
 * screen through the ScreenTest helpers and waits for the grid adapter to appear before clicking
 * items. Each test then checks what happened: the started intent, a dialog, a toast or a stored
 * preference. The category grid is a static field of LiveMainCategory and the channel grid is an
 * instance field. Playback follows a fixed chain: channel click, links dialog, PlayerActivity,
 * then the intent that PlayerActivity starts for I4Player.
 */
package com.zalvonor.livetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;

import com.zalvonor.R;
import com.zalvonor.main.MainActivity;
import com.zalvonor.player.I4Player;
import com.zalvonor.player.PlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import app.media.XmlTemplates;
import common.AppGlobals;
import testsupport.ScreenTest;

@RunWith(RobolectricTestRunner.class)
public class LiveTvTest extends ScreenTest {
    /**
     * The category feed is fetched off the main thread, so asserting on the grid before the
     * adapter is set would find it null; the helper returns only once the adapter exists.
     */
    private LiveMainCategory openCategories() {
        LiveMainCategory screen = open(LiveMainCategory.class);
        assertTrue(waitFor(() -> LiveMainCategory.categoryGrid.getAdapter() != null));
        return screen;
    }

    @Test
    public void categoriesFillAndAFreeCategoryOpensItsChannels() {
        LiveMainCategory screen = openCategories();
        GridView grid = LiveMainCategory.categoryGrid;
        // The server's category feed yields four entries; position 0 is a free category and
        // position 1 is the one guarded by the token dialog used below.
        assertEquals(4, grid.getAdapter().getCount());
        assertEquals("*NEW* - News Channels", title(grid, 0));

        click(grid, 0);
        // assertOpened checks that LiveTVListings was started with this feed URI and thumbnail,
        // and returns the intent so the CAT_TITLE extra can be read too.
        assertEquals("*NEW* - News Channels", assertOpened(screen, LiveTVListings.class, base + "/api/live/news.xml",
                base + "/api/Images/live_news.png").getStringExtra("CAT_TITLE"));
    }

    @Test
    public void premiumCategoryAsksForATokenAndTheStandInRefusesIt() {
        LiveMainCategory screen = openCategories();
        click(LiveMainCategory.categoryGrid, 1);
        Dialog dialog = dialog();
        assertTrue(dialog.isShowing());
        // Nothing starts before a token is entered, so the premium category is gated entirely by
        // the dialog.
        assertNull(shadowOf(screen).getNextStartedActivity());

        ((EditText) dialog.findViewById(R.id.token_edit)).setText("ABCD-1234");
        dialog.findViewById(R.id.token_submit_button).performClick();
        // The token is checked asynchronously, so the test polls for the toast; the server refuses
        // every token, so nothing is written under "TOKEN".
        assertTrue(waitFor(() -> "TOKEN EXPIRED OR DOES NOT EXIST!".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertNull(prefs().getString("TOKEN", null));
    }

    @Test
    public void aStoredTokenIsCheckedAgainAndRefusedToo() {
        // commit() writes synchronously, so the token is stored before the screen reads it; even a
        // stored token is checked again and, when refused, the dialog asks for a new one.
        prefs().edit().putString("TOKEN", "OLD-TOKEN").commit();
        LiveMainCategory screen = openCategories();
        click(LiveMainCategory.categoryGrid, 1);
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertNotNull(dialog().findViewById(R.id.token_edit));
    }

    @Test
    public void lastButtonKeepsTheLastCategorySelected() {
        LiveMainCategory screen = openCategories();
        // With the D-pad the focus is on the button, so the click moves it back to the grid.
        assertTrue(screen.findViewById(R.id.end_btn).requestFocus());
        screen.findViewById(R.id.end_btn).performClick();
        // Position 3 is the last of the four categories.
        assertEquals(3, LiveMainCategory.categoryGrid.getSelectedItemPosition());
    }

    @Test
    public void aFeedWithNoCategoriesShowsAnEmptyGrid() {
        // Pointing the categories URL at a playlist gives a response with no items, which still
        // ends in an adapter of zero entries, so openCategories' wait succeeds.
        XmlTemplates.categoriesUrl = base + "/media/live.m3u8";   // answers, but holds no items
        openCategories();
        assertEquals(0, LiveMainCategory.categoryGrid.getAdapter().getCount());
    }

    private LiveTVListings openChannels(String feed) {
        // The extras mirror what the category screen passes: the feed URI, the category thumbnail
        // and the title.
        return open(LiveTVListings.class, "URI", base + feed, "CAT_THUMB", base + "/api/Images/cat.png", "CAT_TITLE", "News");
    }

    @Test
    public void aChannelPlaysAsLiveTv() {
        LiveTVListings screen = openChannels("/api/live/news.xml");
        assertTrue(waitFor(() -> screen.channelGrid.getAdapter() != null));
        GridView grid = screen.channelGrid;
        assertEquals(4, grid.getAdapter().getCount());
        assertEquals("*NEW* - City News 24", title(grid, 0));
        // The poster stored for channel 1 equals the CAT_THUMB extra given to the screen.
        assertEquals(base + "/api/Images/cat.png", screen.channels.get(1).get("poster"));

        click(grid, 2);   // "--- Regional ---" opens nothing
        assertNull(dialog());

        click(grid, 0);
        GridView links = (GridView) dialog().findViewById(R.id.gridviewcategories);
        assertEquals(2, links.getAdapter().getCount());
        // Link labels keep their leading space exactly as the screen builds them.
        assertEquals(" Link 2", title(links, 1));
        click(links, 0);
        // assertPlayer checks the PlayerActivity intent: the stream URL, the "live_tv" type, the
        // channel title and the link label "HD".
        assertPlayer(screen, base + "/media/live.m3u8", "live_tv", "*NEW* - City News 24", "HD");
    }

    /** Clicks the channel's first link and runs the player screen it starts; returns that screen's player start. */
    private static Intent played(Activity channels, int position) {
        click(((LiveTVListings) channels).channelGrid, position);
        click((GridView) dialog().findViewById(R.id.gridviewcategories), 0);
        // Building PlayerActivity from the intent the channel screen started runs its player
        // choice; the intent it starts in turn is the I4Player start returned here.
        PlayerActivity screen = Robolectric.buildActivity(PlayerActivity.class, shadowOf(channels).getNextStartedActivity()).setup().get();
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void aChannelOnARemoteConfigPlayerPlaysAsDlhdWithItsReferer() {
        // Emptying apiUrls lets the wait below tell when MainActivity has loaded the remote
        // configuration.
        AppGlobals.apiUrls = new ArrayList<>();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(waitFor(() -> !AppGlobals.apiUrls.isEmpty()));
        LiveTVListings screen = openChannels("/api/live/news.xml");
        assertTrue(waitFor(() -> screen.channelGrid.getAdapter() != null));
        // Channel 1 keeps the plain live_tv type, while channel 3 gets the dlhd type and the
        // referer that MainActivity loaded into AppGlobals.referers.
        assertEquals("live_tv", played(screen, 1).getStringExtra(I4Player.TYPE_KEY));

        Intent player = played(screen, 3);
        assertEquals("dlhd", player.getStringExtra(I4Player.TYPE_KEY));
        assertEquals(base + "/dlhd/embed/", player.getStringExtra(I4Player.REFERER_KEY));
        // The stand-in's player gives its playlist only to a request with its referer.
        ActivityController<I4Player> playing = Robolectric.buildActivity(I4Player.class, player).setup();
        // The manifest appears only after the playlist request succeeds, which requires the
        // referer above.
        assertTrue(waitFor(() -> playing.get().getPlayer().getCurrentManifest() != null));
        // Drives the activity through the rest of its lifecycle so it does not stay running after
        // the test.
        playing.pause().stop().destroy();
    }

    @Test
    public void starKeepsTheChannelInLiveTvFavouritesAndTakesItOut() {
        LiveTVListings screen = openChannels("/api/live/news.xml");
        assertTrue(waitFor(() -> screen.channelGrid.getAdapter() != null));
        click(screen.channelGrid, 1);
        // The star stores the item in this exact form under LIVE_TV_XML, with the link label in
        // parentheses after the URL; assertToggles also checks that a second press removes it.
        assertToggles(dialog().findViewById(R.id.star_button), "LIVE_TV_XML", "<item><title>World Report</title><link>" + base
                + "/media/live.m3u8( Link 1)</link><thumbnail>" + base + "/api/Images/cat.png</thumbnail></item>");
    }

    @Test
    public void aFeedThatFailsClosesTheChannels() {
        // The feed path does not exist on the server, and the screen is expected to close with an
        // error.
        assertClosesWithError(openChannels("/api/live/missing.xml"));
    }
}
