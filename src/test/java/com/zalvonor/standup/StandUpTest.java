package com.zalvonor.standup;

import static com.zalvonor.documentaries.StandInScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalvonor.R;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.media.XmlTemplates;

@RunWith(RobolectricTestRunner.class)
public class StandUpTest {
    private String base;

    @Before
    public void server() {
        base = start();
    }

    @AfterClass
    public static void stopServer() {
        stop();
    }

    @Test
    public void titlesDialogPlaysAndTogglesFavouriteAndWatched() throws Exception {
        ActivityController<StandUpListings> controller = Robolectric.buildActivity(StandUpListings.class).setup();
        StandUpListings screen = controller.get();
        GridView grid = loaded(screen, R.id.standUpGrid);
        assertEquals(Arrays.asList("*NEW* - Jo Marsh - Small Talk", "Dev Ransome - Late Again", "--- Specials ---",
                "Priya Lowe - Home Truths", "Sam Okafor - Overthinking"), titles(grid.getAdapter()));
        assertEquals("5 Titles", ((TextView) screen.findViewById(R.id.countView)).getText().toString());
        assertNavigation(screen, grid, R.id.toFirstButton, R.id.toLastButton, R.id.linksBackwards, R.id.linksForWard);
        click(grid, 2);
        assertNull("a separator opens nothing", dialog());

        View cell = click(grid, 3);
        assertEquals(base + "/api/Images/standup_lowe.png", shown(screen.findViewById(R.id.poster2)));
        Dialog dialog = dialog();
        String title = "Priya Lowe - Home Truths";
        assertEquals(title, ((TextView) dialog.findViewById(R.id.header_title)).getText().toString());
        GridView links = dialog.findViewById(R.id.linkGrid);
        assertEquals(Arrays.asList("SD", " Link 2"), titles(links.getAdapter()));

        ImageButton favourite = dialog.findViewById(R.id.favorites);
        favourite.performClick();
        assertEquals(entry(title, "<link>" + base + "/hoster/novideo.html(SD)</link><link>" + base
                + "/hoster/mp4.html( Link 2)</link>", base + "/api/Images/standup_lowe.png"),
                prefs().getString("STANDUP_XML", null));
        assertIcon(R.drawable.ic_favorite_24dp, favourite);
        favourite.performClick();
        assertEquals("", prefs().getString("STANDUP_XML", null));
        assertIcon(R.drawable.ic_favorite_border_24dp, favourite);

        CheckBox watched = dialog.findViewById(R.id.watchedBox);
        watched.performClick();
        assertEquals("the_watched_listz\n" + title + "\n", prefs().getString("WATCHED", null));
        assertEquals(View.VISIBLE, cell.findViewById(R.id.listblock).getVisibility());
        prefs().edit().putString("WATCHED", "the_watched_listz\n").commit();
        controller.pause().resume();
        assertFalse("the box follows WATCHED on return", watched.isChecked());
        assertEquals(View.INVISIBLE, cell.findViewById(R.id.listblock).getVisibility());

        links.performItemClick(null, 0, 0);
        assertPlays(screen, base + "/hoster/novideo.html", "resolve", title, "SD");

        search(screen.findViewById(R.id.searchBoxA), grid, "okafor", 1);
        screen.findViewById(R.id.toLastButton).performClick();
        assertTrue("last selects the last shown", waitFor(() -> grid.getSelectedItemPosition() == 0));
        click(grid, 0);
        assertEquals("Sam Okafor - Overthinking",
                ((TextView) dialog().findViewById(R.id.header_title)).getText().toString());
        search(screen.findViewById(R.id.searchBoxA), grid, "no such comic", 0);
        search(screen.findViewById(R.id.searchBoxA), grid, "", 5);
    }

    @Test
    public void orderSettingsAndAFailingFeed() {
        prefs().edit().putString("ATOZ", "true").commit();
        GridView grid = loaded(Robolectric.buildActivity(StandUpListings.class).setup().get(), R.id.standUpGrid);
        assertEquals(Arrays.asList("*NEW* - Jo Marsh - Small Talk", "--- Specials ---", "Dev Ransome - Late Again",
                "Priya Lowe - Home Truths", "Sam Okafor - Overthinking"), titles(grid.getAdapter()));
        prefs().edit().putString("BACKWARDS", "true").commit();
        grid = loaded(Robolectric.buildActivity(StandUpListings.class).setup().get(), R.id.standUpGrid);
        assertEquals("*NEW* - Jo Marsh - Small Talk", titles(grid.getAdapter()).get(4));
        assertEquals("Sam Okafor - Overthinking", titles(grid.getAdapter()).get(0));

        XmlTemplates.titlesUrl = base + "/api/standup/missing.xml";
        StandUpListings failed = Robolectric.buildActivity(StandUpListings.class).setup().get();
        assertTrue(waitFor(failed::isFinishing));
        assertEquals("There was an error please try again later!", ShadowToast.getTextOfLatestToast());
    }
}
