package com.zalvonor.livetv;

import static com.zalvonor.livetv.StandInSupport.click;
import static com.zalvonor.livetv.StandInSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;

import org.robolectric.RuntimeEnvironment;

import com.zalvonor.R;
import com.zalvonor.player.PlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class LiveTvTest {
    private String base;

    @Before
    public void setUp() {
        base = StandInSupport.startStandIn();
    }

    private LiveMainCategory openCategories() {
        LiveMainCategory screen = Robolectric.buildActivity(LiveMainCategory.class).setup().get();
        assertTrue(waitFor(() -> LiveMainCategory.categoryGrid.getAdapter() != null));
        return screen;
    }

    private String title(GridView grid, int position) {
        return ((HashMap<?, ?>) grid.getAdapter().getItem(position)).get("title").toString();
    }

    @Test
    public void categoriesFillAndAFreeCategoryOpensItsChannels() {
        LiveMainCategory screen = openCategories();
        GridView grid = LiveMainCategory.categoryGrid;
        assertEquals(4, grid.getAdapter().getCount());
        assertEquals("*NEW* - News Channels", title(grid, 0));

        click(grid, 0);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(LiveTVListings.class.getName(), started.getComponent().getClassName());
        assertEquals(base + "/api/live/news.xml", started.getStringExtra("URI"));
        assertEquals(base + "/api/Images/live_news.png", started.getStringExtra("CAT_THUMB"));
        assertEquals("*NEW* - News Channels", started.getStringExtra("CAT_TITLE"));
    }

    @Test
    public void premiumCategoryAsksForATokenAndTheStandInRefusesIt() {
        LiveMainCategory screen = openCategories();
        click(LiveMainCategory.categoryGrid, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(screen).getNextStartedActivity());

        ((EditText) dialog.findViewById(R.id.token_edit)).setText("ABCD-1234");
        dialog.findViewById(R.id.token_submit_button).performClick();
        assertTrue(waitFor(() -> "TOKEN EXPIRED OR DOES NOT EXIST!".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertNull(screen.getSharedPreferences(screen.getPackageName(), Context.MODE_PRIVATE).getString("TOKEN", null));
    }

    @Test
    public void aStoredTokenIsCheckedAgainAndRefusedToo() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putString("TOKEN", "OLD-TOKEN").commit();
        LiveMainCategory screen = openCategories();
        click(LiveMainCategory.categoryGrid, 1);
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.token_edit));
    }

    @Test
    public void lastButtonKeepsTheLastCategorySelected() {
        LiveMainCategory screen = openCategories();
        // With the D-pad the focus is on the button, so the click moves it back to the grid.
        assertTrue(screen.findViewById(R.id.end_btn).requestFocus());
        screen.findViewById(R.id.end_btn).performClick();
        assertEquals(3, LiveMainCategory.categoryGrid.getSelectedItemPosition());
    }

    private LiveTVListings openChannels(String feed) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveTVListings.class)
                .putExtra("URI", base + feed).putExtra("CAT_THUMB", base + "/api/Images/cat.png")
                .putExtra("CAT_TITLE", "News");
        return Robolectric.buildActivity(LiveTVListings.class, intent).setup().get();
    }

    @Test
    public void aChannelPlaysAsLiveTv() {
        LiveTVListings screen = openChannels("/api/live/news.xml");
        assertTrue(waitFor(() -> screen.channelGrid.getAdapter() != null));
        GridView grid = screen.channelGrid;
        assertEquals(4, grid.getAdapter().getCount());
        assertEquals("*NEW* - City News 24", title(grid, 0));
        assertEquals(base + "/api/Images/cat.png", screen.channels.get(1).get("poster"));

        click(grid, 2);   // "--- Regional ---" opens nothing
        assertNull(ShadowDialog.getLatestDialog());

        click(grid, 0);
        GridView links = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridviewcategories);
        assertEquals(2, links.getAdapter().getCount());
        assertEquals(" Link 2", title(links, 1));
        click(links, 0);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(base + "/media/live.m3u8", started.getStringExtra("key"));
        assertEquals("live_tv", started.getStringExtra("link_type"));
        assertEquals("*NEW* - City News 24", started.getStringExtra("Title"));
        assertEquals("HD", started.getStringExtra("Quality"));
    }

    @Test
    public void starKeepsTheChannelInLiveTvFavouritesAndTakesItOut() {
        LiveTVListings screen = openChannels("/api/live/news.xml");
        assertTrue(waitFor(() -> screen.channelGrid.getAdapter() != null));
        click(screen.channelGrid, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.star_button).performClick();
        String stored = screen.prefs.getString("LIVE_TV_XML", null);
        assertEquals("<item><title>World Report</title><link>" + base + "/media/live.m3u8( Link 1)</link>"
                + "<thumbnail>" + base + "/api/Images/cat.png</thumbnail></item>", stored);

        dialog.findViewById(R.id.star_button).performClick();
        assertEquals("", screen.prefs.getString("LIVE_TV_XML", null));
    }

    @Test
    public void aFeedThatFailsClosesTheChannels() {
        LiveTVListings screen = openChannels("/api/live/missing.xml");
        assertTrue(waitFor(screen::isFinishing));
        assertEquals("There was an error please try again later!", ShadowToast.getTextOfLatestToast());
    }
}
