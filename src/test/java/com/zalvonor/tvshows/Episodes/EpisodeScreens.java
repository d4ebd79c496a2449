package com.zalvonor.tvshows.Episodes;

import static com.zalvonor.tvshows.ShowsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;

import com.zalvonor.player.PlayerActivity;
import com.zalvonor.tvshows.ShowsTestSupport;

import org.junit.AfterClass;
import org.junit.Before;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Opens the episode screens against the stand-in server and drives their grids and dialogs. */
abstract class EpisodeScreens {
    @Before
    public void standIn() {
        ShowsTestSupport.startStandIn();
    }

    @AfterClass
    public static void stopStandIn() {
        ShowsTestSupport.stopStandIn();
    }

    static <T extends Activity> T open(Class<T> screen, String uri, String thumb, String seasonTitle, int gridId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("URI", uri).putExtra("CAT_THUMB", thumb).putExtra("SEASON_TITLE", seasonTitle);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        GridView grid = activity.findViewById(gridId);
        assertTrue("grid filled", waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0));
        return activity;
    }

    /** Clicks a grid cell the way the grid does, with that cell's own view; returns the view. */
    static View click(GridView grid, int position) {
        View cell = grid.getAdapter().getView(position, null, grid);
        grid.performItemClick(cell, position, position);
        return cell;
    }

    static Dialog dialogShown() {
        assertTrue("dialog", waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        return ShadowDialog.getLatestDialog();
    }

    static SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getPackageName(), 0);
    }

    /** True when the button shows the given plain-shape drawable (each has its own colour). */
    static boolean shows(ImageButton button, int drawable) {
        int want = ((GradientDrawable) button.getContext().getDrawable(drawable)).getColor().getDefaultColor();
        return ((GradientDrawable) button.getDrawable()).getColor().getDefaultColor() == want;
    }

    /** Asserts the last started screen is the player with these extras. */
    static void assertPlayer(Activity from, String key, String title, String quality) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(key, started.getStringExtra("key"));
        assertEquals("resolve", started.getStringExtra("link_type"));
        assertEquals(title, started.getStringExtra("Title"));
        assertEquals(quality, started.getStringExtra("Quality"));
    }
}
