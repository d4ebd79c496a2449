package com.zalvonor.concerts;

import static com.zalvonor.movies.StandIn.click;
import static com.zalvonor.movies.StandIn.prefs;
import static com.zalvonor.movies.StandIn.title;
import static com.zalvonor.movies.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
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

@RunWith(RobolectricTestRunner.class)
public class ConcertsTest {
    private String base;

    @Before
    public void setUp() {
        base = StandIn.start();
    }

    private ConertListings openConcerts(String feed) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConertListings.class)
                .putExtra("URI", base + feed).putExtra("CAT_THUMB", base + "/api/Images/cat.png");
        ConertListings screen = Robolectric.buildActivity(ConertListings.class, intent).setup().get();
        assertTrue(waitFor(() -> ConertListings.grid.getAdapter() != null));
        return screen;
    }

    @Test
    public void categoriesFillAndAClickOpensThatCategory() {
        ConcertsMainCategory screen = Robolectric.buildActivity(ConcertsMainCategory.class).setup().get();
        assertTrue(waitFor(() -> ConcertsMainCategory.gridView.getAdapter() != null));
        GridView grid = ConcertsMainCategory.gridView;
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("*NEW* - Rock", title(grid, 0));
        click(grid, 2);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(ConertListings.class.getName(), started.getComponent().getClassName());
        assertEquals(base + "/api/concerts/classical.xml", started.getStringExtra("URI"));
        assertEquals(base + "/api/Images/concerts_classical.png", started.getStringExtra("CAT_THUMB"));
    }

    @Test
    public void aSearchNarrowsTheGridAndTheShownConcertPlays() {
        ConertListings screen = openConcerts("/api/concerts/rock.xml");
        GridView grid = ConertListings.grid;
        assertEquals("4 Titles", ((TextView) screen.findViewById(R.id.totalTitles)).getText().toString());
        screen.searchBox.setText("encore");
        assertTrue(waitFor(() -> grid.getAdapter().getCount() == 1));

        click(grid, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("The Amplifiers Live - Encore",
                ((TextView) dialog.findViewById(R.id.selecteditemTitle)).getText().toString());
        assertEquals(" Link 2", title(ConertListings.linkGrid, 1));
        click(ConertListings.linkGrid, 0);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(base + "/hoster/novideo.html", started.getStringExtra("key"));
        assertEquals("resolve", started.getStringExtra("link_type"));
        assertEquals("SD", started.getStringExtra("Quality"));
    }

    @Test
    public void musicButtonAndWatchedBoxStoreTheConcertAndTakeItOut() {
        ConertListings screen = openConcerts("/api/concerts/rock.xml");
        click(ConertListings.grid, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.musicButton).performClick();
        assertEquals("<item><title>Stadium Nights</title><link>" + base + "/hoster/mdcore.html(720p)</link><link>" + base
                + "/media/clip.mp4( Link 2)</link><thumbnail>" + base + "/api/Images/concert_rock.png</thumbnail></item>",
                prefs().getString("MUSIC_XML", null));
        dialog.findViewById(R.id.musicButton).performClick();
        assertEquals("", prefs().getString("MUSIC_XML", null));

        dialog.findViewById(R.id.selectedWatched).performClick();
        assertEquals("the_watched_listz\nStadium Nights\n", prefs().getString("WATCHED", null));
        assertEquals(View.VISIBLE, screen.watchedMark.getVisibility());
        dialog.findViewById(R.id.selectedWatched).performClick();
        assertEquals("the_watched_listz\n", prefs().getString("WATCHED", null));
    }

    @Test
    public void orderSettingsReverseOrSortTheListing() {
        prefs().edit().putString("BACKWARDS", "true").commit();
        openConcerts("/api/concerts/rock.xml");
        assertEquals("The Amplifiers Live - Encore", title(ConertListings.grid, 0));

        prefs().edit().putString("BACKWARDS", "false").putString("ATOZ", "true").commit();
        openConcerts("/api/concerts/rock.xml");
        assertEquals("--- Archive ---", title(ConertListings.grid, 1));
        assertEquals("Stadium Nights", title(ConertListings.grid, 2));
    }
}
