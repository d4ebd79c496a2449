package com.zalvonor.documentaries;

import static com.zalvonor.documentaries.StandInScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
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

@RunWith(RobolectricTestRunner.class)
public class DocsTest {
    private String base;

    @Before
    public void server() {
        base = start();
    }

    @AfterClass
    public static void stopServer() {
        stop();
    }

    private ActivityController<DocsListings> listing(String feed) {
        Intent intent = new Intent().putExtra("URI", base + "/api/docs/" + feed)
                .putExtra("CAT_THUMB", base + "/api/Images/docs_nature.png");
        return Robolectric.buildActivity(DocsListings.class, intent).setup();
    }

    @Test
    public void categoriesPageSearchAndOpenTheShownCategory() throws Exception {
        DocsMainCategory main = Robolectric.buildActivity(DocsMainCategory.class).setup().get();
        GridView grid = loaded(main, R.id.gridviewentry);
        assertEquals(Arrays.asList("*NEW* - Nature", "History", "Science"), titles(grid.getAdapter()));
        assertEquals(base + "/api/Images/docs_nature.png", shown(main.findViewById(R.id.ivLogo)));
        assertNavigation(main, grid, R.id.bt1to100, R.id.btEndAlphabet, R.id.btPrevious, R.id.btNext);
        grid.setSelection(1);
        assertTrue(waitFor(() -> (base + "/api/Images/docs_history.png").equals(shown(main.findViewById(R.id.ivLogo)))));

        search(main.findViewById(R.id.searchBox), grid, "SCI", 1);
        main.findViewById(R.id.btEndAlphabet).performClick();
        assertTrue("last selects the last shown", waitFor(() -> grid.getSelectedItemPosition() == 0));
        click(grid, 0);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(DocsListings.class.getName(), opened.getComponent().getClassName());
        assertEquals(base + "/api/docs/science.xml", opened.getStringExtra("URI"));
        assertEquals(base + "/api/Images/docs_science.png", opened.getStringExtra("CAT_THUMB"));
        search(main.findViewById(R.id.searchBox), grid, "nothing like it", 0);
        search(main.findViewById(R.id.searchBox), grid, "", 3);
    }

    @Test
    public void listingDialogPlaysAndTogglesFavouriteAndWatched() throws Exception {
        ActivityController<DocsListings> controller = listing("nature.xml");
        DocsListings screen = controller.get();
        GridView grid = loaded(screen, R.id.gridviewentry);
        assertEquals(Arrays.asList("*NEW* - Rivers of the North", "The Quiet Forest", "--- Earlier ---",
                "Rivers of the North - Part 2"), titles(grid.getAdapter()));
        assertEquals("4 Titles", ((TextView) screen.findViewById(R.id.titleCount)).getText().toString());
        // ImageHere takes the category's thumbnail
        assertEquals(base + "/api/Images/docs_nature.png", shown(screen.findViewById(R.id.ivLogo)));

        click(grid, 2);
        assertNull("a separator opens nothing", dialog());

        View cell = click(grid, 0);
        Dialog dialog = dialog();
        String title = "*NEW* - Rivers of the North";
        assertEquals(title, ((TextView) dialog.findViewById(R.id.text1)).getText().toString());
        GridView links = dialog.findViewById(R.id.gridviewcategories);
        assertEquals(Arrays.asList("1080p", " Link 2"), titles(links.getAdapter()));

        ImageButton star = dialog.findViewById(R.id.star_button);
        star.performClick();
        assertEquals(entry(title, "<link>" + base + "/hoster/mp4.html(1080p)</link><link>" + base
                + "/hoster/mdcore.html( Link 2)</link>", base + "/api/Images/docs_nature.png"),
                prefs().getString("DOCS_XML", null));
        assertIcon(R.drawable.fave_on, star);
        star.performClick();
        assertEquals("", prefs().getString("DOCS_XML", null));
        assertIcon(R.drawable.fave_off, star);

        CheckBox watched = dialog.findViewById(R.id.listblock);
        watched.performClick();
        assertEquals("the_watched_listz\n" + title + "\n", prefs().getString("WATCHED", null));
        assertEquals(View.VISIBLE, cell.findViewById(R.id.listblock).getVisibility());
        prefs().edit().putString("WATCHED", "the_watched_listz\n").commit();
        controller.pause().resume();
        assertFalse("the box follows WATCHED on return", watched.isChecked());
        assertEquals(View.INVISIBLE, cell.findViewById(R.id.listblock).getVisibility());

        links.performItemClick(null, 1, 1);
        assertPlays(screen, base + "/hoster/mdcore.html", "resolve", title, " Link 2");

        search(screen.findViewById(R.id.searchBox), grid, "part", 1);
        click(grid, 0);
        assertEquals("Rivers of the North - Part 2",
                ((TextView) dialog().findViewById(R.id.text1)).getText().toString());
        search(screen.findViewById(R.id.searchBox), grid, "", 4);
    }

    @Test
    public void orderSettingsAndAFailingFeed() {
        prefs().edit().putString("BACKWARDS", "true").commit();
        GridView grid = loaded(listing("history.xml").get(), R.id.gridviewentry);
        assertEquals(Arrays.asList("Canal Builders - Part 2", "--- Earlier ---", "Lost Harbours",
                "*NEW* - Canal Builders"), titles(grid.getAdapter()));
        prefs().edit().putString("BACKWARDS", "false").putString("ATOZ", "true").commit();
        grid = loaded(listing("history.xml").get(), R.id.gridviewentry);
        assertEquals(Arrays.asList("*NEW* - Canal Builders", "--- Earlier ---", "Canal Builders - Part 2",
                "Lost Harbours"), titles(grid.getAdapter()));

        DocsListings failed = listing("missing.xml").get();
        assertTrue(waitFor(failed::isFinishing));
        assertEquals("There was an error please try again later!", ShadowToast.getTextOfLatestToast());
    }
}
