package com.zalvonor.radio;

import static com.zalvonor.documentaries.StandInScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    private String base;

    @Before
    public void server() {
        base = start();
    }

    @AfterClass
    public static void stopServer() {
        stop();
    }

    private RadioListings stations(String feed) {
        Intent intent = new Intent().putExtra("URI", base + "/api/radio/" + feed)
                .putExtra("CAT_THUMB", base + "/api/Images/radio_stations.png");
        return Robolectric.buildActivity(RadioListings.class, intent).setup().get();
    }

    @Test
    public void categoriesOpenStationsThatPlayLive() throws Exception {
        RadioMainCategory main = Robolectric.buildActivity(RadioMainCategory.class).setup().get();
        GridView grid = loaded(main, R.id.item_grid);
        assertEquals(Arrays.asList("*NEW* - News Channels", "Premium Sports", "Radio Stations", "Radio Talk"),
                titles(grid.getAdapter()));
        assertNavigation(main, grid, R.id.first_page, R.id.last_page, R.id.page_back, R.id.page_forward);
        click(grid, 2);
        assertEquals(base + "/api/Images/radio_stations.png", shown(main.findViewById(R.id.media_poster)));
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(RadioListings.class.getName(), opened.getComponent().getClassName());
        assertEquals(base + "/api/radio/stations.xml", opened.getStringExtra("URI"));
        assertEquals(base + "/api/Images/radio_stations.png", opened.getStringExtra("CAT_THUMB"));

        RadioListings screen = Robolectric.buildActivity(RadioListings.class, opened).setup().get();
        grid = loaded(screen, R.id.item_grid);
        assertEquals(Arrays.asList("*NEW* - Harbour FM", "Classic Hits", "--- Local ---", "Valley Sound"),
                titles(grid.getAdapter()));
        assertNavigation(screen, grid, R.id.first_page, R.id.last_page, R.id.page_back, R.id.page_forward);
        click(grid, 2);
        assertNull("a separator opens nothing", dialog());

        click(grid, 0);
        Dialog dialog = dialog();
        String title = "*NEW* - Harbour FM";
        assertEquals(title, ((TextView) dialog.findViewById(R.id.source_title)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.android_favorites_checkbox).getVisibility());
        GridView links = dialog.findViewById(R.id.link_grid);
        assertEquals(Arrays.asList("128k", " Link 2"), titles(links.getAdapter()));

        ImageButton favourite = dialog.findViewById(R.id.android_favorites_add);
        favourite.performClick();
        assertEquals(entry(title, "<link>" + base + "/media/radio.m3u8(128k)</link><link>" + base
                + "/media/radio.m3u8( Link 2)</link>", base + "/api/Images/harbour_fm.png"),
                prefs().getString("RADIO_XML", null));
        assertIcon(R.drawable.note_del, favourite);
        favourite.performClick();
        assertEquals("", prefs().getString("RADIO_XML", null));
        assertIcon(R.drawable.note_add, favourite);

        links.performItemClick(null, 0, 0);
        assertPlays(screen, base + "/media/radio.m3u8", "live_tv", title, "128k");
    }

    @Test
    public void searchOrderAndAFailingFeed() {
        RadioListings screen = stations("stations.xml");
        GridView grid = loaded(screen, R.id.item_grid);
        search(screen.findViewById(R.id.item_search), grid, "valley", 1);
        click(grid, 0);
        assertEquals("Valley Sound", ((TextView) dialog().findViewById(R.id.source_title)).getText().toString());
        search(screen.findViewById(R.id.item_search), grid, "no such station", 0);
        search(screen.findViewById(R.id.item_search), grid, "", 4);

        prefs().edit().putString("BACKWARDS", "true").commit();
        grid = loaded(stations("talk.xml"), R.id.item_grid);
        assertEquals(Arrays.asList("Night Calls", "--- Late ---", "*NEW* - Talk Today"), titles(grid.getAdapter()));
        prefs().edit().putString("BACKWARDS", "false").putString("ATOZ", "true").commit();
        grid = loaded(stations("stations.xml"), R.id.item_grid);
        assertEquals(Arrays.asList("*NEW* - Harbour FM", "--- Local ---", "Classic Hits", "Valley Sound"),
                titles(grid.getAdapter()));

        RadioListings failed = stations("missing.xml");
        assertTrue(waitFor(failed::isFinishing));
        assertEquals("There was an error please try again later!", ShadowToast.getTextOfLatestToast());
    }
}
