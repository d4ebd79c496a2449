package com.zalvonor.tvshows.Seasons;

import static com.zalvonor.tvshows.ShowsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.zalvonor.R;
import com.zalvonor.tvshows.Episodes.SeasonEpisodes;
import com.zalvonor.tvshows.ShowsTestSupport;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import adapters.ListingAdapter;
import app.media.XmlTemplates;

@RunWith(RobolectricTestRunner.class)
public class SeasonListingsTest {
    static final String FEED = "/api/shows/crime.xml";
    static final String THUMB = "/api/Images/shows_crime.png";

    @BeforeClass
    public static void server() {
        ShowsTestSupport.startStandIn();
    }

    @AfterClass
    public static void stop() {
        ShowsTestSupport.stopStandIn();
    }

    @Before
    public void reset() {
        ShowsTestSupport.startStandIn();
        SeasonListings.seasonItems = null;
    }

    private SeasonListings open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SeasonListings.class)
                .putExtra("URI", XmlTemplates.baseUrl + FEED).putExtra("CAT_THUMB", XmlTemplates.baseUrl + THUMB);
        SeasonListings activity = Robolectric.buildActivity(SeasonListings.class, intent).setup().get();
        GridView grid = activity.findViewById(R.id.listview);
        assertTrue(waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0));
        return activity;
    }

    private static List<String> shownTitles() {
        List<String> titles = new ArrayList<>();
        for (HashMap<String, String> item : ListingAdapter.items) {
            titles.add(item.get("title"));
        }
        return titles;
    }

    @Test
    public void seasonGridFillsAndOpensTheSeasonsEpisodes() {
        SeasonListings activity = open();
        int count = SeasonListings.seasonItems.size();
        assertTrue(count >= 4);
        assertEquals(count + " Titles", ((TextView) activity.findViewById(R.id.itemCount)).getText().toString());
        assertEquals(XmlTemplates.baseUrl + THUMB, ListingAdapter.items.get(1).get("poster"));
        assertTrue(shownTitles().contains("*NEW* - Night Shift - Season 1"));

        GridView grid = activity.findViewById(R.id.listview);
        grid.performItemClick(null, 1, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        HashMap<String, String> second = ListingAdapter.items.get(1);
        assertEquals(SeasonEpisodes.class.getName(), started.getComponent().getClassName());
        assertEquals(second.get("href"), started.getStringExtra("URI"));
        assertEquals(second.get("poster"), started.getStringExtra("CAT_THUMB"));
        assertEquals(second.get("title"), started.getStringExtra("SEASON_TITLE"));

        activity.findViewById(R.id.bottomButton).performClick();
        assertTrue(waitFor(() -> grid.getSelectedItemPosition() == count - 1));
        activity.findViewById(R.id.topButton).performClick();
        assertTrue(waitFor(() -> grid.getSelectedItemPosition() == 0));
    }

    @Test
    public void searchNarrowsTheGridAndClearingBringsTheFullListBack() {
        SeasonListings activity = open();
        int count = SeasonListings.seasonItems.size();
        GridView grid = activity.findViewById(R.id.listview);
        EditText search = activity.findViewById(R.id.searchText);
        search.setText("night");
        assertTrue(waitFor(() -> grid.getAdapter().getCount() == 1));
        grid.performItemClick(null, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("*NEW* - Night Shift - Season 1", started.getStringExtra("SEASON_TITLE"));

        search.setText("no such season");
        assertTrue(waitFor(() -> grid.getAdapter().getCount() == 0));
        search.setText("");
        assertTrue(waitFor(() -> grid.getAdapter().getCount() == count));
    }

    @Test
    public void orderSettingsChangeTheListingOrder() {
        open();
        List<String> feedOrder = shownTitles();
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(context.getPackageName(), 0).edit().putString("ATOZ", "true").commit();
        open();
        List<String> sorted = new ArrayList<>(feedOrder);
        java.util.Collections.sort(sorted);
        assertEquals(sorted, shownTitles());

        context.getSharedPreferences(context.getPackageName(), 0).edit().putString("BACKWARDS", "true").commit();
        open();
        List<String> reversed = new ArrayList<>(feedOrder);
        java.util.Collections.reverse(reversed);
        assertEquals(reversed, shownTitles());
    }
}
