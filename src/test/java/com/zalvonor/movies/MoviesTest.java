/*
 * Robolectric tests cover the movie section. This includes the category grid, the feed-based
 * MovieListings, the TmdbMovieListings screen with its paging and search, and stars and the
 * watched box stored in preferences. It also covers debrid links that need a sign-in.
 * MovieListings and TmdbMovieListings keep their grids and some state in static fields, so tests
 * read those after opening a screen and reset what they rely on. Debrid tests chain two helpers:
 * signIn lets Rd_Login finish at the local server and then builds the MainActivity it starts so
 * hosts are fetched. playDebridLink then follows the listing, the link, PlayerActivity and the
 * I4Player URL, and requests that URL to confirm the server serves it.
 */
package com.zalvonor.movies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalvonor.R;
import com.zalvonor.main.MainActivity;
import com.zalvonor.player.I4Player;
import com.zalvonor.player.PlayerActivity;
import com.zalvonor.realdebrid.Rd_Login;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;

import api.ApiClient;
import app.media.XmlTemplates;
import config.Urls;
import common.AppData;
import testsupport.ScreenTest;

@RunWith(RobolectricTestRunner.class)
public class MoviesTest extends ScreenTest {
    @Before
    @After
    public void signedOut() {
        XmlTemplates.isLoggedIn = false;
        AppData.debridHosts = new ArrayList<>();
    }

    /** Signs in with Rd_Login's device code at the stand-in, then restarts MainActivity as Rd_Login does. */
    private void signIn() {
        Rd_Login login = open(Rd_Login.class);
        // The device-code sign-in polls the server, so this wait allows five seconds; peek leaves
        // the intent queued for the next step.
        assertTrue(waitFor(() -> shadowOf(login).peekNextStartedActivity() != null, Duration.ofSeconds(5)));
        assertTrue(XmlTemplates.isLoggedIn);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        assertTrue(waitFor(() -> AppData.debridHosts.contains("127.0.0.1")));
    }

    /** Plays the Real-Debrid title's link through PlayerActivity; returns the address I4Player gets, checked served. */
    private String playDebridLink(int link) throws Exception {
        MovieListings screen = openMovies("/api/movies/debrid.xml");
        click(MovieListings.movieGrid, 0);
        click(MovieListings.linkGrid, link);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        // PlayerActivity resolves the link in the background, so the test waits for its started
        // intent before reading the URL extra.
        assertTrue(waitFor(() -> shadowOf(player).peekNextStartedActivity() != null));
        String url = shadowOf(player).getNextStartedActivity().getStringExtra(I4Player.URL_KEY);
        // A real HTTP request confirms that the resolved address answers with 200.
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
        return url;
    }

    private MovieListings openMovies(String feed) {
        MovieListings screen = open(MovieListings.class, "URI", base + feed, "CAT_THUMB", base + "/api/Images/cat.png");
        assertTrue(waitFor(() -> MovieListings.movieGrid.getAdapter() != null));
        return screen;
    }

    private TmdbMovieListings openTmdb(String category) {
        // TmdbMovieListings reads these static clients, so they are set before the screen opens.
        MainActivity.api = new ApiClient(XmlTemplates.tmdbApiKey);
        MainActivity.moviesService = new ApiClient(XmlTemplates.tmdbApiKey).moviesService();
        return open(TmdbMovieListings.class, "URI", category, "CAT_THUMB", base + "/api/Images/TMDBMovies.jpg");
    }

    /** The screen created but not yet shown: its feed has been asked for and has not answered. */
    private static <T extends Activity> ActivityController<T> created(Class<T> screen, String uri, String thumb) {
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("URI", uri).putExtra("CAT_THUMB", thumb)).create();
    }

    @Test
    public void categoriesFillAndOpenTheFeedOrTheTmdbScreen() {
        MoviesMainCategory screen = open(MoviesMainCategory.class);
        assertTrue(waitFor(() -> MoviesMainCategory.gridView.getAdapter() != null));
        GridView grid = MoviesMainCategory.gridView;
        assertEquals(5, grid.getAdapter().getCount());
        assertEquals("*NEW* - Action", title(grid, 0));

        // Category 1 opens a feed listing, while category 3 opens TmdbMoviesMain instead.
        click(grid, 1);
        assertOpened(screen, MovieListings.class, base + "/api/movies/comedy.xml", base + "/api/Images/movies_comedy.png");

        click(grid, 3);
        assertEquals(TmdbMoviesMain.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void feedsWithNoEntriesShowEmptyGrids() {
        // The JSON configuration holds no item elements, so both the category grid and the listing
        // parse to zero entries and the count reads "0 Titles".
        Urls.categoryFeed = base + "/config/remote.json";   // answers, with no item elements
        open(MoviesMainCategory.class);
        assertTrue(waitFor(() -> MoviesMainCategory.gridView.getAdapter() != null));
        assertEquals(0, MoviesMainCategory.gridView.getCount());

        MovieListings screen = openMovies("/config/remote.json");
        assertEquals(0, MovieListings.movieGrid.getCount());
        assertEquals("0 Titles", text(screen.findViewById(R.id.numberMoviesTextView)));
    }

    @Test
    public void searchAndLastBeforeTheFirstAnswerLeaveTheScreenLoading() {
        MovieListings.movieAdapter = null;   // no earlier listing, as on the app's first start
        ActivityController<MovieListings> listing = created(MovieListings.class, base + "/api/movies/action.xml", base + "/api/Images/cat.png");
        ((EditText) listing.get().findViewById(R.id.editText_searchBox)).setText("iron");
        listing.start().resume().visible();
        // The search text typed before the feed answered does not filter the result, and all five
        // movies load.
        assertEquals(5, loaded(listing.get(), R.id.movieGridView).getCount());

        MainActivity.moviesService = new ApiClient(XmlTemplates.tmdbApiKey).moviesService();
        TmdbMovieListings.movies = null;
        ActivityController<TmdbMovieListings> tmdb = created(TmdbMovieListings.class, "popular", base + "/api/Images/TMDBMovies.jpg");
        // Likewise, pressing the bottom button before any movies load leaves the first movie in
        // place once they arrive.
        tmdb.get().findViewById(R.id.bottomButton).performClick();
        tmdb.start().resume().visible();
        assertEquals("The Long Drop", title(loaded(tmdb.get(), R.id.movieGrid), 0));
    }

    @Test
    public void aMovieLinkStartsThePlayer() {
        MovieListings screen = openMovies("/api/movies/action.xml");
        GridView grid = MovieListings.movieGrid;
        assertEquals(5, grid.getAdapter().getCount());
        assertEquals("5 Titles", text(screen.findViewById(R.id.numberMoviesTextView)));
        click(grid, 2);
        assertNull(dialog());

        click(grid, 0);
        GridView links = MovieListings.linkGrid;
        assertEquals(3, links.getAdapter().getCount());
        // A link with a label in the feed shows that label; the later unlabeled links show " Link
        // n" with a leading space.
        assertEquals("1080p", title(links, 0));
        assertEquals(" Link 3", title(links, 2));
        click(links, 2);
        // Links to hoster pages go to the player with the "resolve" type.
        assertPlayer(screen, base + "/media/clip.mp4", "resolve", "*NEW* - The Long Drop", " Link 3");

        // Searching "iron" leaves one match, so the last button selects position 0 of the filtered
        // grid.
        search(screen.findViewById(R.id.editText_searchBox), grid, "iron", 1);
        screen.findViewById(R.id.buttonBottom).performClick();
        assertTrue("last selects the last match", waitFor(() -> grid.getSelectedItemPosition() == 0));
    }

    @Test
    public void starAndWatchedBoxStoreTheTitleAndTakeItOut() {
        MovieListings screen = openMovies("/api/movies/action.xml");
        click(MovieListings.movieGrid, 1);
        Dialog dialog = dialog();
        assertToggles(dialog.findViewById(R.id.watchlistButton), "MOVIES_XML", "<item><title>Iron Valley</title><link>" + base
                + "/hoster/mdcore.html(1080p)</link><link>" + base + "/hoster/mp4.html( Link 2)</link><thumbnail>" + base
                + "/api/Images/iron_valley.png</thumbnail></item>");

        dialog.findViewById(R.id.linkCheckBox).performClick();
        // WATCHED holds a newline-separated list that begins with the line "the_watched_listz";
        // the box appends the title or removes it, and linkCheck's visibility follows that state.
        assertEquals("the_watched_listz\nIron Valley\n", prefs().getString("WATCHED", null));
        assertEquals(View.VISIBLE, screen.linkCheck.getVisibility());
        dialog.findViewById(R.id.linkCheckBox).performClick();
        assertEquals("the_watched_listz\n", prefs().getString("WATCHED", null));
        assertEquals(View.INVISIBLE, screen.linkCheck.getVisibility());
    }

    @Test
    public void aMovieWhoseTitleIsPartOfASavedOneIsStarredBesideIt() {
        // The saved title contains "Iron Valley", so this checks that a title matching only by
        // containment does not count as already stored; the helper gets the saved text, the entry
        // the star should add and the empty-star drawable.
        String saved = entry("Iron Valley Returns", "<link>" + base + "/hoster/mp4.html(HD)</link>", "p.png");
        prefs().edit().putString("MOVIES_XML", saved).commit();
        openMovies("/api/movies/action.xml");
        click(MovieListings.movieGrid, 1);
        ImageView star = dialog().findViewById(R.id.watchlistButton);
        assertKeptBeside(star, "MOVIES_XML", saved, entry("Iron Valley", "<link>" + base + "/hoster/mdcore.html(1080p)</link><link>" + base
                + "/hoster/mp4.html( Link 2)</link>", base + "/api/Images/iron_valley.png"), R.drawable.star_empty);
    }

    @Test
    public void aTmdbMovieWhoseTitleIsPartOfASavedOneIsKeptBesideIt() {
        String saved = entry("The Long Drop Returns", "<link>" + base + "/hoster/mp4.html(HD)</link>", "p.png");
        prefs().edit().putString("MOVIES_XML", saved).commit();
        openTmdb("popular");
        assertTrue(waitFor(() -> TmdbMovieListings.movieGrid.getAdapter() != null));
        click(TmdbMovieListings.movieGrid, 0);
        ImageView heart = dialogShown().findViewById(R.id.favButton);
        // A Tmdb movie is stored with the movie id and "Watch Now" as its link and the poster
        // served under /tmdb.
        assertKeptBeside(heart, "MOVIES_XML", saved, entry("The Long Drop", "<link>1001(Watch Now)</link>", base + "/tmdb/t/p/w500/poster1001.jpg"),
                R.drawable.ic_baseline_favorite_border_24);
    }

    @Test
    public void withoutACategoryPosterTheStarStoresAnEmptyThumbnail() {
        // Without a CAT_THUMB extra the stored thumbnail element is empty.
        click(loaded(open(MovieListings.class, "URI", base + "/api/movies/action.xml"), R.id.movieGridView), 1);
        assertToggles(dialog().findViewById(R.id.watchlistButton), "MOVIES_XML", entry("Iron Valley", "<link>" + base
                + "/hoster/mdcore.html(1080p)</link><link>" + base + "/hoster/mp4.html( Link 2)</link>", ""));
    }

    @Test
    public void aMagnetLinkNeedsTheRealDebridLogin() {
        MovieListings screen = openMovies("/api/movies/debrid.xml");
        click(MovieListings.movieGrid, 0);
        click(MovieListings.linkGrid, 0);
        // While signed out, a magnet link only toasts; once isLoggedIn is set, the same link
        // starts a screen with the magnet URI in the "key" extra.
        assertEquals("You must be logged into your Real Debrid please goto setting and login!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        XmlTemplates.isLoggedIn = true;
        click(MovieListings.linkGrid, 0);
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra("key").startsWith("magnet:?xt="));
    }

    @Test
    public void signedInAMagnetPlaysItsRealDebridDownload() throws Exception {
        signIn();
        // Link 0 of the debrid feed is a magnet, which resolves to its download file on the
        // server.
        assertEquals(base + "/media/debrid/Night.Harbour.2160p.mp4", playDebridLink(0));
    }

    @Test
    public void signedInALinkOnASupportedHostIsUnrestrictedAndPlayed() throws Exception {
        signIn();
        // Link 1 is on a host in the fetched list, and it resolves to its unrestricted file.
        assertEquals(base + "/media/debrid/mp4.mp4", playDebridLink(1));
    }

    @Test
    public void tmdbListPagesOnScrollAndAMoviePlaysThroughItsEmbedPage() {
        // Paging below must still happen, so opening the list must not depend on this leftover
        // value.
        TmdbMovieListings.canLoadMore = false;   // as an earlier search leaves it
        TmdbMovieListings screen = openTmdb("popular");
        assertTrue(waitFor(() -> TmdbMovieListings.movieGrid.getAdapter() != null));
        GridView grid = TmdbMovieListings.movieGrid;
        assertEquals("The Long Drop", title(grid, 0));
        assertEquals(base + "/tmdb/t/p/w500/poster1001.jpg",
                ((java.util.HashMap<?, ?>) grid.getAdapter().getItem(0)).get("poster"));
        // Selecting the last item requests the next page, which brings the grid to 25 movies.
        grid.setSelection(grid.getCount() - 1);
        assertTrue(waitFor(() -> grid.getCount() == 25));
        assertEquals("Stormwatch", title(grid, 24));
        grid.setSelection(24);   // page 3 is empty: the list has ended and paging stops
        // After the empty page 3, page stays 3 and canLoadMore turns false, so no further requests
        // are made.
        assertTrue(waitFor(() -> screen.page == 3 && !TmdbMovieListings.canLoadMore));

        click(grid, 0);
        dialogShown();
        assertEquals("Watch Now", title(TmdbMovieListings.linkGrid, 0));
        click(TmdbMovieListings.linkGrid, 0);
        assertTrue(waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null));
        // The stream is played with the embed page address as its referer; assertPlayer returns
        // the player intent so the referer can be read.
        assertEquals(base + "/vidsrc/stream/1001",
                assertPlayer(screen, base + "/media/film.m3u8", "tmdb", "The Long Drop", "The Long Drop").getStringExtra("referer"));

        click(grid, 7);   // Paper Kites has no stream
        // The stream lookup runs in the background, so the test polls for the toast.
        assertTrue(waitFor(() -> "There are no links available for this movie yet!".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void tmdbSearchShowsTheMatchingMovies() {
        TmdbMovieListings screen = openTmdb("search");
        // The search runs when the text changes, and the wait ends only when exactly the two
        // matching movies are shown.
        screen.searchField.setText("glass");
        assertTrue(waitFor(() -> TmdbMovieListings.movieGrid.getAdapter() != null
                && TmdbMovieListings.movieGrid.getCount() == 2));
        assertEquals("Harbour of Glass", title(TmdbMovieListings.movieGrid, 0));
        assertEquals("The Glass Tower", title(TmdbMovieListings.movieGrid, 1));
    }
}
