/*
 * Tests the favourites hub, which has one tile for each stored-favourites preference key.
 * FaveListings is opened with a section code as its URI, and from there a stored item can play a
 * link, be removed with the star, be marked as watched, or open a season. Stored items are written
 * straight into the preferences with the two-argument entry below. Static state in FaveListings,
 * XmlTemplates.isLoggedIn and ApiConstants.accessToken is set by the tests that need it.
 */
package com.zalvonor.favourites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;

import com.zalvonor.R;
import com.zalvonor.player.PlayerActivity;
import com.zalvonor.tvshows.Episodes.SeasonCatchUpEpisodes;
import com.zalvonor.tvshows.Episodes.SeasonEpisodes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import api.ApiConstants;
import app.media.XmlTemplates;
import testsupport.ScreenTest;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest extends ScreenTest {
    /** One stored favourite, as the listing screens write it with XmlTemplates.template. */
    private String entry(String title, String links) {
        // Unlike the three-argument entry used elsewhere, this one always uses fave.png as the
        // thumbnail.
        return "<item><title>" + title + "</title>" + links + "<thumbnail>" + base + "/api/Images/fave.png</thumbnail></item>";
    }

    private FaveListings openList(String uri) {
        // The URI here is a section code such as "LIVETV", not a feed URL.
        return open(FaveListings.class, "URI", uri, "CAT_THUMB", base + "/api/Images/hub.png");
    }

    @Test
    public void eachSectionTileOpensItsStoredFavourites() {
        // Each row holds a preference key, the section code passed as URI, and the label used in
        // the toast.
        String[][] sections = {
                {"LIVE_TV_XML", "LIVETV", "Live TV"}, {"SHOWS_XML", "SHOWS", "TV Episode"},
                {"SEASONS_XML", "SEASONS", "TV Season"}, {"MOVIES_XML", "MOVIES", "Movies"},
                {"DOCS_XML", "DOCS", "Documentaries"}, {"TOONS_XML", "TOONS", "Cartoons Episode"},
                {"TOONS_SEASONS_XML", "TOONS_SEASONS", "Cartoons Season"}, {"MUSIC_XML", "MUSIC", "Concerts"},
                {"RADIO_XML", "RADIO", "Radio"}, {"STANDUP_XML", "STANDUP", "Standup"}};
        ActivityController<FavesMainCategory> hub = launch(FavesMainCategory.class);
        assertEquals(sections.length, FavesMainCategory.gridView.getAdapter().getCount());
        for (int i = 0; i < sections.length; i++) {
            click(FavesMainCategory.gridView, i);
            // When a section has nothing stored, a click shows "<label> Favourites Empty!" and
            // starts no screen.
            assertEquals(sections[i][2] + " Favourites Empty!", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(hub.get()).getNextStartedActivity());

            // The stored title starts with "zzz", and the list at 644 shows it as "*NEW* - ", so
            // "zzzShow 3" is shown as "*NEW* - Show 3".
            prefs().edit().putString(sections[i][0], entry("zzzShow " + i, "<link>" + base + "/media/live.m3u8</link>")).commit();
            click(FavesMainCategory.gridView, i);
            Intent started = shadowOf(hub.get()).getNextStartedActivity();
            assertEquals(sections[i][1], started.getStringExtra("URI"));
            Robolectric.buildActivity(FaveListings.class, started).setup();
            GridView list = FaveListings.listingGrid;
            assertEquals(1, list.getAdapter().getCount());
            assertEquals("*NEW* - Show " + i, ((HashMap<?, ?>) list.getAdapter().getItem(0)).get("title"));
            // The pause and resume bring the hub back into the foreground before the next tile is
            // clicked.
            hub.pause().resume();   // back on the hub
        }
    }

    @Test
    public void aFavouriteLinkPlaysThroughThePlayer() {
        prefs().edit().putString("LIVE_TV_XML", entry("City News", "<link>" + base + "/media/live.m3u8(HD)</link>")).commit();
        prefs().edit().putString("DOCS_XML", entry("Deep Sea", "<link>" + base + "/hoster/mp4.html</link>")).commit();

        FaveListings live = openList("LIVETV");
        click(FaveListings.listingGrid, 0);
        click((GridView) dialog().findViewById(R.id.gridviewcategories), 0);
        // A link to an m3u8 file with the label "HD" goes to the player in "live_tv" mode with
        // that label.
        assertPlayer(live, base + "/media/live.m3u8", "live_tv", "City News", "HD");

        FaveListings docs = openList("DOCS");
        click(FaveListings.listingGrid, 0);
        click((GridView) dialog().findViewById(R.id.gridviewcategories), 0);
        // An unlabelled hoster link is played in "resolve" mode under the label " Link 1".
        assertPlayer(docs, base + "/hoster/mp4.html", "resolve", "Deep Sea", " Link 1");
    }

    @Test
    public void aTmdbFavouriteIsResolvedAndPlaysWithItsReferer() throws Exception {
        // The link is a bare number, "1001", with a label.
        prefs().edit().putString("MOVIES_XML", entry("The Long Drop", "<link>1001(Watch Now)</link>")).commit();
        FaveListings movies = openList("MOVIES");
        click(FaveListings.listingGrid, 0);
        click((GridView) dialog().findViewById(R.id.gridviewcategories), 0);
        // Resolving takes time, so the test waits for the player intent.
        assertTrue(waitFor(() -> shadowOf(movies).peekNextStartedActivity() != null));
        assertEquals(base + "/vidsrc/stream/1001",
                assertPlayer(movies, base + "/media/film.m3u8", "tmdb", "The Long Drop", "The Long Drop").getStringExtra("referer"));
        // The keep-alive pings the stream's own server (its port included).
        assertEquals(base + "/", FaveListings.getRetrofit().baseUrl().toString());
    }

    @Test
    public void aStarredMagnetNeedsTheSignInAndATokenTheServerIssued() {
        prefs().edit().putString("MOVIES_XML", entry("Night Harbour",
                "<link>magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567(4K)</link>")).commit();
        FaveListings movies = openList("MOVIES");
        // The token is set to a value the server never issued.
        ApiConstants.accessToken = "not-issued";
        for (boolean signedIn : new boolean[] {false, true}) {
            XmlTemplates.isLoggedIn = signedIn;
            click(FaveListings.listingGrid, 0);
            click((GridView) dialog().findViewById(R.id.gridviewcategories), 0);
            PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(movies).getNextStartedActivity()).setup().get();
            assertTrue(waitFor(player::isFinishing));
            // Signed out gives LOGIN_NEEDED, and signed in with the unissued token gives
            // DEBRID_FAILED. Both close the player without starting anything.
            assertEquals(signedIn ? PlayerActivity.DEBRID_FAILED : PlayerActivity.LOGIN_NEEDED, ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(player).getNextStartedActivity());
        }
        // The login flag is static, so it is reset for later tests.
        XmlTemplates.isLoggedIn = false;
    }

    @Test
    public void theStarRemovesAnEntryAndTheLastOneClosesTheList() {
        String first = entry("Jazz FM", "<link>" + base + "/media/radio.m3u8(128k)</link>");
        String second = entry("Talk One", "<link>" + base + "/media/radio.m3u8( Link 1)</link>");
        // stored with an unlabelled link and the placeholder thumbnail, which the list shows otherwise
        String placeholder = "<item><title>Night Mix</title><link>" + base + "/media/radio.m3u8</link><thumbnail>ImageHere</thumbnail></item>";
        prefs().edit().putString("RADIO_XML", first + placeholder + second).commit();
        FaveListings radio = openList("RADIO");

        click(FaveListings.listingGrid, 0);
        dialog().findViewById(R.id.star_button).performClick();
        // The star removes only the first item, so the placeholder item that follows is kept word
        // for word.
        assertEquals(placeholder + second, prefs().getString("RADIO_XML", null));
        assertEquals(2, FaveListings.listingGrid.getAdapter().getCount());

        click(FaveListings.listingGrid, 0);
        dialog().findViewById(R.id.star_button).performClick();
        // The placeholder is removed by its stored form, even though the list shows it
        // differently.
        assertEquals(second, prefs().getString("RADIO_XML", null));
        assertEquals(1, FaveListings.listingGrid.getAdapter().getCount());

        click(FaveListings.listingGrid, 0);
        dialog().findViewById(R.id.star_button).performClick();
        // Removing the last item closes the list screen.
        assertTrue(radio.isFinishing());
    }

    @Test
    public void bottomOnAListWithNothingStored() {
        FaveListings.listingItems = null;   // no list opened yet
        // The DOCS preference is empty, and pressing this button leaves nothing selected.
        openList("DOCS").findViewById(R.id.seasondown).performClick();
        assertEquals(AdapterView.INVALID_POSITION, FaveListings.listingGrid.getSelectedItemPosition());
    }

    @Test
    public void theWatchedBoxMarksTheTitleAndASeparatorOpensNothing() {
        prefs().edit().putString("STANDUP_XML", entry("Late Set", "<link>" + base + "/hoster/mp4.html</link>")
                + entry("--- Classics ---", "")).commit();
        openList("STANDUP");
        click(FaveListings.listingGrid, 1);
        assertNull(dialog());

        View cell = click(FaveListings.listingGrid, 0);
        dialog().findViewById(R.id.listblock).performClick();
        assertEquals("the_watched_listz\nLate Set\n", prefs().getString("WATCHED", null));
        // The watched checkbox inside the grid cell becomes visible.
        assertEquals(View.VISIBLE, ((CheckBox) cell.findViewById(R.id.listblock)).getVisibility());
    }

    @Test
    public void aSeasonFavouriteOpensItsEpisodes() {
        prefs().edit().putString("SEASONS_XML", entry("Corner Shop S2", "<link>" + base + "/api/shows/cornershop2.xml</link>")
                + entry("Old Show", "<link>" + base + "/srstop/show/old-show</link>")).commit();
        FaveListings seasons = openList("SEASONS");
        click(FaveListings.listingGrid, 0);
        // A season whose link is an XML feed opens SeasonEpisodes, with the stored title passed as
        // SEASON_TITLE.
        assertEquals("Corner Shop S2", assertOpened(seasons, SeasonEpisodes.class, base + "/api/shows/cornershop2.xml",
                base + "/api/Images/fave.png").getStringExtra("SEASON_TITLE"));
        click(FaveListings.listingGrid, 1);
        // A season linked to a /srstop/show/ page opens SeasonCatchUpEpisodes instead.
        assertEquals(SeasonCatchUpEpisodes.class.getName(), shadowOf(seasons).getNextStartedActivity().getComponent().getClassName());
    }
}
