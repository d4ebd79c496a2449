package com.zalvonor.cartoons;

import static com.zalvonor.movies.StandIn.click;
import static com.zalvonor.movies.StandIn.prefs;
import static com.zalvonor.movies.StandIn.title;
import static com.zalvonor.movies.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.zalvonor.R;
import com.zalvonor.movies.StandIn;
import com.zalvonor.player.PlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToonsTest {
    private String base;

    @Before
    public void setUp() {
        base = StandIn.start();
    }

    private ToonsListings openToons(String feed, String season) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ToonsListings.class).putExtra("URI", base + feed)
                .putExtra("CAT_THUMB", base + "/api/Images/cat.png").putExtra("SEASON_TITLE", season);
        return Robolectric.buildActivity(ToonsListings.class, intent).setup().get();
    }

    @Test
    public void categoriesFillAndASearchedCategoryOpensItsListing() {
        ToonsMainCategory screen = Robolectric.buildActivity(ToonsMainCategory.class).setup().get();
        assertTrue(waitFor(() -> ToonsMainCategory.gridView.getAdapter() != null));
        GridView grid = ToonsMainCategory.gridView;
        assertEquals("*NEW* - Classic Cartoons", title(grid, 0));
        assertEquals("3 Titles", ((TextView) screen.findViewById(R.id.total_count)).getText().toString());

        screen.searchField.setText("space");
        assertTrue(waitFor(() -> grid.getAdapter().getCount() == 1));
        click(grid, 0);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(ToonsListings.class.getName(), started.getComponent().getClassName());
        assertEquals(base + "/api/toons/spacerangers1.xml", started.getStringExtra("URI"));
        assertEquals(base + "/api/Images/space_rangers.png", started.getStringExtra("CAT_THUMB"));
        assertEquals("Space Rangers - Season 1", started.getStringExtra("SEASON_TITLE"));
    }

    @Test
    public void aCartoonLinkStartsThePlayer() {
        ToonsListings screen = openToons("/api/toons/classic.xml", "Classic Cartoons");
        assertTrue(waitFor(() -> ToonsListings.listingGrid.getAdapter() != null));
        GridView grid = ToonsListings.listingGrid;
        assertEquals(4, grid.getAdapter().getCount());
        click(grid, 2);
        assertNull(ShadowDialog.getLatestDialog());

        click(grid, 0);
        assertEquals(" Link 2", title(ToonsListings.linkGrid, 1));
        click(ToonsListings.linkGrid, 1);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(base + "/hoster/mdcore.html", started.getStringExtra("key"));
        assertEquals("resolve", started.getStringExtra("link_type"));
        assertEquals("*NEW* - The Busy Beaver", started.getStringExtra("Title"));
        assertEquals(" Link 2", started.getStringExtra("Quality"));
    }

    @Test
    public void heartsKeepTheSeasonAndTheCartoonAndTakeThemOut() {
        ToonsListings screen = openToons("/api/toons/spacerangers1.xml", "Space Rangers - Season 1");
        assertTrue(waitFor(() -> ToonsListings.listingGrid.getAdapter() != null));
        View seasonHeart = screen.findViewById(R.id.favoWatchButton);
        seasonHeart.performClick();
        assertEquals("<item><title>Space Rangers - Season 1</title><link>" + base + "/api/toons/spacerangers1.xml</link>"
                + "<thumbnail>" + base + "/api/Images/cat.png</thumbnail></item>", prefs().getString("TOONS_SEASONS_XML", null));
        seasonHeart.performClick();
        assertEquals("", prefs().getString("TOONS_SEASONS_XML", null));

        click(ToonsListings.listingGrid, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.buttonForToons).performClick();
        assertEquals("<item><title>Space Rangers - S01E02</title><link>" + base + "/hoster/mdcore.html(720p)</link>"
                + "<thumbnail>" + base + "/api/Images/cat.png</thumbnail></item>", prefs().getString("TOONS_XML", null));
        dialog.findViewById(R.id.buttonForToons).performClick();
        assertEquals("", prefs().getString("TOONS_XML", null));

        dialog.findViewById(R.id.checkboxBig).performClick();
        assertEquals("the_watched_listz\nSpace Rangers - S01E02\n", prefs().getString("WATCHED", null));
        assertEquals(View.VISIBLE, screen.watchedIndicator.getVisibility());
    }

    @Test
    public void aFeedThatFailsClosesTheListing() {
        ToonsListings screen = openToons("/api/toons/missing.xml", "Missing");
        assertTrue(waitFor(screen::isFinishing));
        assertEquals("There was an error please try again later!", ShadowToast.getTextOfLatestToast());
    }
}
