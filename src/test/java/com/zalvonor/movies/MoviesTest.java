package com.zalvonor.movies;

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
import com.zalvonor.main.MainActivity;
import com.zalvonor.player.PlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import api.ApiClient;
import app.media.XmlTemplates;

@RunWith(RobolectricTestRunner.class)
public class MoviesTest {
    private String base;

    @Before
    public void setUp() {
        base = StandIn.start();
        XmlTemplates.isLoggedIn = false;
    }

    private MovieListings openMovies(String feed) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MovieListings.class)
                .putExtra("URI", base + feed).putExtra("CAT_THUMB", base + "/api/Images/cat.png");
        MovieListings screen = Robolectric.buildActivity(MovieListings.class, intent).setup().get();
        assertTrue(waitFor(() -> MovieListings.movieGrid.getAdapter() != null));
        return screen;
    }

    private TmdbMovieListings openTmdb(String category) {
        MainActivity.api = new ApiClient(XmlTemplates.tmdbApiKey);
        MainActivity.session = new ApiClient(XmlTemplates.tmdbApiKey).openSession();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TmdbMovieListings.class)
                .putExtra("URI", category).putExtra("CAT_THUMB", base + "/api/Images/TMDBMovies.jpg");
        return Robolectric.buildActivity(TmdbMovieListings.class, intent).setup().get();
    }

    @Test
    public void categoriesFillAndOpenTheFeedOrTheTmdbScreen() {
        MoviesMainCategory screen = Robolectric.buildActivity(MoviesMainCategory.class).setup().get();
        assertTrue(waitFor(() -> MoviesMainCategory.gridView.getAdapter() != null));
        GridView grid = MoviesMainCategory.gridView;
        assertEquals(4, grid.getAdapter().getCount());
        assertEquals("*NEW* - Action", title(grid, 0));

        click(grid, 1);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(MovieListings.class.getName(), started.getComponent().getClassName());
        assertEquals(base + "/api/movies/comedy.xml", started.getStringExtra("URI"));
        assertEquals(base + "/api/Images/movies_comedy.png", started.getStringExtra("CAT_THUMB"));

        click(grid, 3);
        assertEquals(TmdbMoviesMain.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aMovieLinkStartsThePlayer() {
        MovieListings screen = openMovies("/api/movies/action.xml");
        GridView grid = MovieListings.movieGrid;
        assertEquals(5, grid.getAdapter().getCount());
        assertEquals("5 Titles", ((TextView) screen.findViewById(R.id.numberMoviesTextView)).getText().toString());
        click(grid, 2);
        assertNull(ShadowDialog.getLatestDialog());

        click(grid, 0);
        GridView links = MovieListings.linkGrid;
        assertEquals(3, links.getAdapter().getCount());
        assertEquals("1080p", title(links, 0));
        assertEquals(" Link 3", title(links, 2));
        click(links, 2);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(base + "/media/clip.mp4", started.getStringExtra("key"));
        assertEquals("resolve", started.getStringExtra("link_type"));
        assertEquals("*NEW* - The Long Drop", started.getStringExtra("Title"));
        assertEquals(" Link 3", started.getStringExtra("Quality"));
    }

    @Test
    public void starAndWatchedBoxStoreTheTitleAndTakeItOut() {
        MovieListings screen = openMovies("/api/movies/action.xml");
        click(MovieListings.movieGrid, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.watchlistButton).performClick();
        assertEquals("<item><title>Iron Valley</title><link>" + base + "/hoster/mdcore.html(1080p)</link><link>" + base
                + "/hoster/mp4.html( Link 2)</link><thumbnail>" + base + "/api/Images/iron_valley.png</thumbnail></item>",
                prefs().getString("MOVIES_XML", null));
        dialog.findViewById(R.id.watchlistButton).performClick();
        assertEquals("", prefs().getString("MOVIES_XML", null));

        dialog.findViewById(R.id.linkCheckBox).performClick();
        assertEquals("the_watched_listz\nIron Valley\n", prefs().getString("WATCHED", null));
        assertEquals(View.VISIBLE, screen.linkCheck.getVisibility());
        dialog.findViewById(R.id.linkCheckBox).performClick();
        assertEquals("the_watched_listz\n", prefs().getString("WATCHED", null));
        assertEquals(View.INVISIBLE, screen.linkCheck.getVisibility());
    }

    @Test
    public void aMagnetLinkNeedsTheRealDebridLogin() {
        MovieListings screen = openMovies("/api/movies/debrid.xml");
        click(MovieListings.movieGrid, 0);
        click(MovieListings.linkGrid, 0);
        assertEquals("You must be logged into your Real Debrid please goto setting and login!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        XmlTemplates.isLoggedIn = true;
        click(MovieListings.linkGrid, 0);
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra("key").startsWith("magnet:?xt="));
    }

    @Test
    public void tmdbListPagesOnScrollAndAMoviePlaysThroughItsEmbedPage() {
        TmdbMovieListings.canLoadMore = false;   // as an earlier search leaves it
        TmdbMovieListings screen = openTmdb("popular");
        assertTrue(waitFor(() -> TmdbMovieListings.movieGrid.getAdapter() != null));
        GridView grid = TmdbMovieListings.movieGrid;
        assertEquals("The Long Drop", title(grid, 0));
        assertEquals(base + "/tmdb/t/p/w500/poster1001.jpg",
                ((java.util.HashMap<?, ?>) grid.getAdapter().getItem(0)).get("poster"));
        grid.setSelection(grid.getCount() - 1);
        assertTrue(waitFor(() -> grid.getCount() == 25));
        assertEquals("Stormwatch", title(grid, 24));
        grid.setSelection(24);   // page 3 is empty: the list has ended and paging stops
        assertTrue(waitFor(() -> screen.page == 3 && !TmdbMovieListings.canLoadMore));

        click(grid, 0);
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
        assertEquals("Watch Now", title(TmdbMovieListings.linkGrid, 0));
        click(TmdbMovieListings.linkGrid, 0);
        Intent[] started = new Intent[1];
        assertTrue(waitFor(() -> (started[0] = shadowOf(screen).getNextStartedActivity()) != null));
        assertEquals(PlayerActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals(base + "/media/film.m3u8", started[0].getStringExtra("key"));
        assertEquals(base + "/vidsrc/stream/1001", started[0].getStringExtra("referer"));
        assertEquals("tmdb", started[0].getStringExtra("link_type"));
        assertEquals("The Long Drop", started[0].getStringExtra("Title"));

        click(grid, 7);   // Paper Kites has no stream
        assertTrue(waitFor(() -> "There are no links available for this movie yet!".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void tmdbSearchShowsTheMatchingMovies() {
        TmdbMovieListings screen = openTmdb("search");
        screen.searchField.setText("glass");
        assertTrue(waitFor(() -> TmdbMovieListings.movieGrid.getAdapter() != null
                && TmdbMovieListings.movieGrid.getCount() == 2));
        assertEquals("Harbour of Glass", title(TmdbMovieListings.movieGrid, 0));
        assertEquals("The Glass Tower", title(TmdbMovieListings.movieGrid, 1));
    }
}
