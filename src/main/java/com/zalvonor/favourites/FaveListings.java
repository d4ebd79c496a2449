/*
 * Shows a grid of favourite items kept as XML in shared preferences, one list per category picked
 * by the "URI" extra, and lets the user open a season, choose a link in a dialog, mark an item
 * watched or toggle it as a favourite. onCreate maps the category to a preferences key, parses the
 * cached XML with Jsoup into title/href/poster maps held in the static listingItems, and wires the
 * grid listeners. Clicking a plain item builds linkItems from its <link> elements and shows a
 * dialog whose grid either starts PlayerActivity directly or, for letter-free keys, hands the key
 * to LinkResolver. The onResolved callback sets baseUrl, builds the Retrofit service and starts a
 * one-minute repeating stream request before opening the player. The favourite toggle rewrites the
 * stored XML and redraws the grid through showListings, and onResume refreshes the watched state
 * and redraws season lists.
 */
package com.zalvonor.favourites;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.zalvonor.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zalvonor.cartoons.ToonsListings;
import com.zalvonor.player.PlayerActivity;
import com.zalvonor.tvshows.Episodes.SeasonCatchUpEpisodes;
import com.zalvonor.tvshows.Episodes.SeasonEpisodes;

import adapters.EpisodeAdapter;
import adapters.LinkAdapter;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

import resolver.LinkResolver;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Url;

import app.media.XmlTemplates;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the resolver callback so that LinkResolver reports back through onResolved with the
 * stream data or through onError with a message.
 */
public class FaveListings extends AppCompatActivity implements LinkResolver.ResolverCallback {
    /**
     * Preferences file holding each category's XML under keys such as "MOVIES_XML", the
     * newline-separated "WATCHED" list and the "PAGECOUNT" scroll step.
     */
    SharedPreferences prefs;

    TextView statusText;
    ProgressBar progressBar;
    ImageView posterView;
    /**
     * watchedIndicator is the checkbox inside the grid cell last clicked; watchedCheck is the one
     * in the link dialog, and toggling the latter shows or hides the former.
     */
    CheckBox watchedIndicator, watchedCheck;
    ImageButton favButton;
    /**
     * uri is the category name from the intent, catThumb fills the "ImageHere" placeholder in
     * thumbnails, currentTitle is the title of the item last clicked, and xmlKey is the
     * preferences key for the category, left null when uri matches no branch in onCreate.
     */
    String uri, catThumb, currentTitle, cachedXml, xmlKey;
    /**
     * Stays false until the first onResume, so the resume that directly follows onCreate does not
     * parse the list a second time.
     */
    boolean hasLoaded;
    /**
     * Map keys shared by every item map in both grids and read by the favourite toggle when it
     * rebuilds the link markup.
     */
    public static String titleKey = "title";
    public static String hrefKey = "href";
    public static String posterKey = "poster";

    // Favourite listings grid
    public static EpisodeAdapter listingAdapter;
    public static GridView listingGrid;
    /**
     * Raw list of HashMap<String, String> entries; it is static and replaced whole on every parse,
     * so handlers always read the latest list.
     */
    public static ArrayList listingItems;

    // Links dialog grid
    public static LinkAdapter linkAdapter;
    public static GridView linkGrid;
    /**
     * Rebuilt from the clicked item's links on each click, then read by the dialog's click handler
     * and by the favourite toggle.
     */
    public static ArrayList linkItems;

    /**
     * Set in onResolved before getRetrofit runs; only its origin becomes the Retrofit base, while
     * its path after "stream/" is requested by fetchStream.
     */
    private static String baseUrl;
    private StreamService streamService;
    private Handler handler;

    /**
     * Built once on first use; later calls get the same instance, whose base URL stays the origin
     * that baseUrl had at that first call.
     */
    private static Retrofit retrofit = null;

    // Retrofit client that sends browser headers
    public static Retrofit getRetrofit() throws MalformedURLException {
        // Lazy creation, so baseUrl must already hold a parseable URL the first time this runs.
        if (retrofit == null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(chain -> addBrowserHeaders(chain))
                    .build();

            retrofit = new Retrofit.Builder()
                    .baseUrl(getOrigin(baseUrl) + "/")
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }

        return retrofit;
    }

    // Helper method to extract origin from baseUrl
    public static String getOrigin(String url) throws MalformedURLException {
        URL parsed = new URL(url);
        return parsed.getProtocol() + "://" + parsed.getHost() + (parsed.getPort() == -1 ? "" : ":" + parsed.getPort());
    }

    // Adds browser-like headers to every request
    private static okhttp3.Response addBrowserHeaders(Interceptor.Chain chain) throws IOException {
        // header() replaces any value already set under the same name, so every request through
        // this client carries exactly these two values.
        return chain.proceed(chain.request().newBuilder()
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) "
                        + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/114.0.0.0 Safari/537.36")
                .header("Referer", "https://vidsrc.stream/")
                .build());
    }

    /*--------------------------------------------------------------------------*/
    // Resolve & play
    /*--------------------------------------------------------------------------*/
    private void resolveLink(String key) {
        // The outcome arrives later on this activity through onResolved or onError.
        new LinkResolver().resolve(key, this);
    }

    public interface StreamService {
        @GET
        Call<Void> getStream(@Url String path);
    }

    private void initService() throws MalformedURLException {
        // Every call starts its own one-minute refresh chain on a new Handler; the chain started
        // by an earlier call is stopped first.
        streamService = getRetrofit().create(StreamService.class);
        // The old handler must be cleared before the field is replaced, because once it is
        // overwritten the earlier chain can no longer be reached to stop it.
        if (handler != null) handler.removeCallbacks(refreshTask);
        handler = new Handler(Looper.getMainLooper());
        startRefresh();
    }

    /**
     * Reparses the given XML into a fresh listingItems and sets a new adapter on the grid; a null
     * or empty string ends the activity instead. Unlike onCreate it leaves "zzz" markers in titles
     * as they are.
     */
    public void showListings(String masterListingsXml) {
        if (masterListingsXml == null) {
            finish();
        } else if (TextUtils.isEmpty(masterListingsXml)) {
            finish();
        } else {
            listingItems = new ArrayList();
            // The XML parser keeps tag names as written; the empty base URI means no relative
            // links are resolved.
            Document document = Jsoup.parse(masterListingsXml, "", Parser.xmlParser());
            for (Element item : document.getElementsByTag("item")) {
                HashMap<String, String> map = new HashMap();
                // Each item is expected to carry title and thumbnail elements, since their text is
                // read without a check.
                Element title = item.getElementsByTag("title").first();
                Element thumb = item.getElementsByTag("thumbnail").first();

                String title_text, thumb_text, href_text;
                title_text = title.text();
                thumb_text = thumb.text().replace("ImageHere", catThumb);
                // Stores the outer markup of every <link> in the item joined by newlines, e.g.
                // "<link>a</link>\n<link>b</link>", which the click handler parses again to build
                // the link list.
                href_text = item.getElementsByTag("link").toString();

                map.put(titleKey, title_text);
                map.put(hrefKey, href_text);
                map.put(posterKey, thumb_text);
                listingItems.add(map);
            }

            // A list that yields no items clears the stored key by writing null, so the next visit
            // finds no cache, and the activity is closed.
            if (listingItems.size() == 0) {
                prefs.edit().putString(xmlKey, null).apply();
                finish();
            }

            // The grid gets a new adapter over the new list rather than a refresh of the old one.
            listingAdapter = new EpisodeAdapter(FaveListings.this, listingItems);
            listingGrid.setAdapter(listingAdapter);
        }
    }

    @Override
    public void onError(String error) {
        // The message is used as both log tag and text.
        Log.e(error, error);
    }

    @Override
    public void onResolved(List<String> results) {
        // Expects at least two results: index 0 is the host used as base and referer, index 1 the
        // stream link.
        String link = results.get(1);
        String streamLink = link.replace("https://https://", "https://");
        baseUrl = results.get(0);
        if (!baseUrl.contains("http")){
            baseUrl = "https://" + baseUrl;
        }
        try {
            // Starts the repeating stream request before the player opens; a malformed base is
            // rethrown unchecked.
            initService();
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }

        progressBar.setVisibility(View.INVISIBLE);
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("key", streamLink);
        // The referer extra carries the raw first result, not the scheme-prefixed baseUrl.
        intent.putExtra("referer", results.get(0));
        intent.putExtra("link_type", "tmdb");
        intent.putExtra("Title", currentTitle);
        // No quality label is known on this path, so the title fills that extra as well.
        intent.putExtra("Quality", currentTitle);
        startActivity(intent);
    }

    public boolean hasNoLetters(String url) {
        // True when the string holds no Unicode letter, e.g. "12345" gives true and "abc1" gives
        // false; link clicks use this to send numeric keys to the resolver.
        return !url.matches(".*\\p{L}.*");
    }

    public void fetchStream() {
        // Request the stream URL in the background; the response is ignored
        streamService.getStream(baseUrl.split("stream/")[1])
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                    }
                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                    }
                });
    }

    /**
     * The first run happens at once on the calling thread; later runs come from the handler.
     */
    void startRefresh() { refreshTask.run(); }

    // Repeats fetchStream every minute
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            try {
                fetchStream();
            } finally {
                // Posting in finally keeps the one-minute (60000 ms) chain alive even when
                // fetchStream throws; only removeCallbacks ends it.
                handler.postDelayed(this, 60000);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title feature must be requested before setContentView, or the window throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setFlags(flags, flags);
        setContentView(R.layout.faves_grid);

        // Private preferences file named after the package, shared with other screens that use the
        // same keys.
        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        hasLoaded=false;

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // The intent must carry extras; "URI" names the category and "CAT_THUMB" the image that
        // replaces "ImageHere" in thumbnails.
        uri = extras.getString("URI");
        catThumb = extras.getString("CAT_THUMB");

        listingGrid = findViewById(R.id.showselect);
        progressBar = findViewById(R.id.seasonloading);
        statusText = findViewById(R.id.loadingseason);
        posterView = findViewById(R.id.showposter);

        String ce;
        try {
            // Each branch sets xmlKey and reads the cached XML under the same key; an unknown uri
            // leaves both null, so no list or grid listeners are set up, and a null uri throws
            // here and is only logged.
            if (uri.equals("LIVETV")) {
                xmlKey="LIVE_TV_XML";
                ce = prefs.getString("LIVE_TV_XML", null);
                cachedXml = ce;
            } else if (uri.equals("MOVIES")) {
                xmlKey="MOVIES_XML";
                ce = prefs.getString("MOVIES_XML", null);
                cachedXml = ce;
            } else if (uri.equals("DOCS")) {
                xmlKey="DOCS_XML";
                ce = prefs.getString("DOCS_XML", null);
                cachedXml = ce;
            } else if (uri.equals("STANDUP")) {
                xmlKey="STANDUP_XML";
                ce = prefs.getString("STANDUP_XML", null);
                cachedXml = ce;
            } else if (uri.equals("TOONS")) {
                xmlKey="TOONS_XML";
                ce = prefs.getString("TOONS_XML", null);
                cachedXml = ce;
            } else if (uri.equals("RADIO")) {
                xmlKey="RADIO_XML";
                ce = prefs.getString("RADIO_XML", null);
                cachedXml = ce;
            } else if (uri.equals("MUSIC")) {
                xmlKey="MUSIC_XML";
                ce = prefs.getString("MUSIC_XML", null);
                cachedXml = ce;
            } else if (uri.equals("SHOWS")) {
                xmlKey="SHOWS_XML";
                ce = prefs.getString("SHOWS_XML", null);
                cachedXml = ce;
            } else if (uri.equals("SEASONS")) {
                xmlKey="SEASONS_XML";
                ce = prefs.getString("SEASONS_XML", null);
                cachedXml = ce;
            } else if (uri.equals("TOONS_SEASONS")) {
                xmlKey="TOONS_SEASONS_XML";
                ce = prefs.getString("TOONS_SEASONS_XML", null);
                cachedXml = ce;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With nothing cached the grid stays empty; the page and scroll buttons below are wired
        // either way.
        if (cachedXml != null) {
            listingItems = new ArrayList();
            Document document = Jsoup.parse(cachedXml, "", Parser.xmlParser());
            Elements items = document.getElementsByTag("item");
            for (Element item : items) {
                HashMap<String, String> map = new HashMap();
                Element listing_title = item.getElementsByTag("title").first();
                Element listing_thumb = item.getElementsByTag("thumbnail").first();

                String title_text, thumb_text, href_text;
                title_text = listing_title.text();
                thumb_text = listing_thumb.text().replace("ImageHere", catThumb);
                href_text = item.getElementsByTag("link").toString();

                // A "zzz" marker becomes a visible label, e.g. "zzzFilm" is shown as "*NEW* -
                // Film".
                if (title_text.contains("zzz")) {
                    title_text = title_text.replace("zzz", "*NEW* - ");
                }

                map.put(titleKey, title_text);
                map.put(hrefKey, href_text);
                map.put(posterKey, thumb_text);
                listingItems.add(map);
            }

            listingAdapter = new EpisodeAdapter(this, listingItems);
            listingGrid.setAdapter(listingAdapter);
            // The loading spinner and status text are hidden as soon as the cached list is shown.
            progressBar.setVisibility(View.INVISIBLE);
            statusText.setVisibility(View.INVISIBLE);

            // Previews the first item's poster until the user moves the selection.
            if (!listingItems.isEmpty()) {
                Glide.with(FaveListings.this).load((String) ((HashMap) listingItems.get(0)).get(posterKey)).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Returning false lets Glide go on to set the result or error drawable on
                        // the target as usual.
                        return false;
                    }
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                }).into(posterView);
            }

            // Selection changes, such as moving focus with a remote or keyboard, swap the large
            // poster to the selected item.
            listingGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    ArrayList links = linkItems;
                    // Reads listingItems, the list this grid shows, as the click handler does.
                    ArrayList<HashMap<String, String>> items = listingItems;
                    HashMap<String, String> map = new HashMap<>();
                    map = items.get(position);

                    Glide.with(FaveListings.this).load(map.get(posterKey)).listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    }).into(posterView);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // What a click does depends on the category: season lists open episode screens, other
            // lists open the link dialog.
            listingGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    HashMap<String, String> item = (HashMap) listingItems.get(position);

                    if (xmlKey.equals("SEASONS_XML")) {
                        HashMap<String, String> seasonItem = (HashMap) listingItems.get(position);

                        // Strips the link tags, e.g. "<link>a/srstop/1</link>" becomes
                        // "a/srstop/1"; an href containing "srstop" opens the catch-up episode
                        // screen and any other opens the normal one.
                        String season_href = seasonItem.get(hrefKey).replace("<link>", "").replace("</link>", "");

                        if (season_href.contains("srstop")) {
                            Intent intent = new Intent(FaveListings.this, SeasonCatchUpEpisodes.class);
                            String newpage = seasonItem.get(hrefKey).replace("<link>", "").replace("</link>", "");
                            String thumb = seasonItem.get(posterKey);
                            String name = seasonItem.get(titleKey);

                            intent.putExtra("URI", newpage);
                            intent.putExtra("CAT_THUMB", thumb);
                            intent.putExtra("SEASON_TITLE", name);

                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(FaveListings.this, SeasonEpisodes.class);
                            String newpage = seasonItem.get(hrefKey).replace("<link>", "").replace("</link>", "");
                            String thumb = seasonItem.get(posterKey);
                            String name = seasonItem.get(titleKey);

                            intent.putExtra("URI", newpage);
                            intent.putExtra("CAT_THUMB", thumb);
                            intent.putExtra("SEASON_TITLE", name);

                            startActivity(intent);
                        }
                    } else if (xmlKey.equals("TOONS_SEASONS_XML")) {
                        HashMap<String, String> toonsSeasonItem = (HashMap) listingItems.get(position);
                        // Toon seasons open the toons listing with the same three extras as the
                        // season screens.
                        Intent intent = new Intent(FaveListings.this, ToonsListings.class);
                        String newpage = toonsSeasonItem.get(hrefKey).replace("<link>", "").replace("</link>", "");
                        String thumb = toonsSeasonItem.get(posterKey);
                        String name = toonsSeasonItem.get(titleKey);

                        intent.putExtra("URI", newpage);
                        intent.putExtra("CAT_THUMB", thumb);
                        intent.putExtra("SEASON_TITLE", name);

                        startActivity(intent);
                    } else {
                        // Remembers the clicked cell's checkbox so the dialog's watched toggle can
                        // show or hide it.
                        watchedIndicator = (CheckBox) view.findViewById(R.id.listblock);
                        ArrayList<HashMap<String, String>> listz = listingItems;
                        Glide.with(FaveListings.this).load(listz.get(position).get(posterKey)).listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }
                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        }).into(posterView);

                        HashMap<String, String> map = new HashMap<>();
                        map = listz.get(position);
                        currentTitle = map.get(titleKey);

                        String thumb = map.get(posterKey);
                        // Titles containing "---" open no dialog.
                        if (!currentTitle.contains("---")) {
                            // Parses the stored link markup again to get each <link> element
                            // separately.
                            Document document = Jsoup.parse(map.get(hrefKey), "", Parser.xmlParser());
                            Elements items = document.getElementsByTag("link");
                            linkItems = new ArrayList();
                            for (Element link : items) {
                                HashMap<String, String> map2 = new HashMap<>();
                                String link_text, title_text, thumb_text;
                                if (link.text().contains("(")) {
                                    // Format: link_text (title_text)
                                    String[] textSplit = link.text().split("\\(");
                                    String postSplit = textSplit[1];

                                    link_text = textSplit[0];
                                    title_text = postSplit.replace(")", "");
                                    thumb_text = thumb;
                                } else {
                                    // Unlabelled links are numbered by position with a leading
                                    // space, e.g. the third link becomes " Link 3".
                                    title_text = " Link " + String.valueOf(linkItems.size() + 1);
                                    link_text = link.text();
                                    thumb_text = thumb;
                                }

                                map2.put(titleKey, title_text);
                                map2.put(hrefKey, link_text);
                                map2.put(posterKey, thumb_text);
                                linkItems.add(map2);
                            }

                            Dialog dialog = new Dialog(FaveListings.this, R.style.LinkDialog);
                            dialog.setContentView(R.layout.link_dialog);
                            // The dialog window is sized to its content rather than the screen.
                            dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            linkGrid = (GridView) dialog.findViewById(R.id.gridviewcategories);

                            Glide.with(FaveListings.this).load(thumb).listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    return false;
                                }
                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    return false;
                                }
                            }).into((ImageView) dialog.findViewById(R.id.imploh));

                            TextView title = (TextView) dialog.findViewById(R.id.text1);
                            title.setText(currentTitle);
                            linkAdapter = new LinkAdapter(FaveListings.this, linkItems);
                            linkGrid.setAdapter(linkAdapter);

                            ProgressBar linkProgress = (ProgressBar) dialog.findViewById(R.id.seasonloading);
                            linkProgress.setVisibility(View.INVISIBLE);

                            watchedCheck = (CheckBox) dialog.findViewById(R.id.listblock);
                            // "WATCHED" is one string of newline-separated titles under a
                            // "the_watched_listz" first line; the test is a substring match, so a
                            // title that is part of another watched title also shows as watched.
                            String watchedString = prefs.getString("WATCHED", null);
                            String watched = watchedString;
                            if (watchedString == null) {
                                watched = "the_watched_listz" + "\n";
                            }
                            if (watched.contains(currentTitle)) {
                                watchedCheck.setChecked(true);
                            } else {
                                watchedCheck.setChecked(false);
                            }

                            favButton = dialog.findViewById(R.id.star_button);
                            String list;
                            try {
                                // With nothing stored the list is null, the exception is swallowed
                                // and the star keeps its layout default; otherwise a substring
                                // match of the title decides the icon.
                                list = prefs.getString(xmlKey, null);

                                if (list.contains(currentTitle)) {
                                    favButton.setImageResource(R.drawable.fave_on);
                                } else {
                                    favButton.setImageResource(R.drawable.fave_off);
                                }
                            } catch (Exception e) {
                            }

                            try {
                                // Focus goes to the link grid so a remote or keyboard can move
                                // through it at once.
                                linkGrid.requestFocus();
                                dialog.show();
                            } catch (Exception e) {

                            }

                            linkGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, final View view, int position, final long id) {
                                    ArrayList<HashMap<String, String>> listz = linkItems;
                                    HashMap<String, String> map = new HashMap<>();
                                    map = listz.get(position);
                                    String link = map.get(hrefKey);

                                    // Letter-free keys go to LinkResolver, which later starts the
                                    // player from onResolved; anything else is passed straight to
                                    // the player.
                                    if (hasNoLetters(link)) {

                                        resolveLink(link);
                                        dialog.dismiss();
                                    } else {
                                        String type = "resolve";
                                        // Live TV and radio links are played as "live_tv", all
                                        // others as "resolve".
                                        if (xmlKey.equals("LIVE_TV_XML") || xmlKey.equals("RADIO_XML")) {
                                            type = "live_tv";
                                        }

                                        Intent intent = new Intent(FaveListings.this, PlayerActivity.class);
                                        intent.putExtra("key", link);
                                        intent.putExtra("link_type", type);
                                        intent.putExtra("Title", currentTitle);
                                        // Quality carries the clicked link's label, e.g. "720p".
                                        intent.putExtra("Quality", map.get(titleKey));

                                        startActivity(intent);
                                        dialog.dismiss();
                                    }
                                }
                            });

                            favButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Turns the links back into the stored form, the reverse of
                                    // the parse above, e.g. key "abc123 " with label "720p" gives
                                    // "<link>abc123 (720p)</link>".
                                    String links = "";
                                    for (HashMap<String, String> l : (ArrayList<HashMap<String, String>>) linkItems) {
                                        String link_title = l.get("title");
                                        String link_href = l.get("href");

                                        String newl = "";
                                        newl = link_href + "(" + link_title + ")";
                                        links = links + "<link>" + newl + "</link>".replace("null", "");
                                    }
                                    // Fills the XML template's placeholders with this item's
                                    // title, links and thumbnail to form one stored entry.
                                    String xml = XmlTemplates.template
                                            .replace("TITLES", currentTitle)
                                            .replace("ARRAYS", links)
                                            .replace("THUMBS", thumb);

                                    try {
                                        String favList = prefs.getString(xmlKey, null);

                                        // The first favourite in a category is stored as the
                                        // template output alone.
                                        if (favList == null) {
                                            prefs.edit().putString(xmlKey, xml).apply();
                                            favButton.setImageResource(R.drawable.fave_on);
                                        } else {
                                            // Presence is tested by this exact title, and removal
                                            // deletes the stored <item> around it as it was saved,
                                            // whatever labels and thumbnail the dialog shows for it.
                                            String storedTitle = "<title>" + currentTitle + "</title>";
                                            if (favList.contains(storedTitle)) {
                                                // Remove entry
                                                int at = favList.indexOf(storedTitle);
                                                String replace = favList.substring(0, favList.lastIndexOf("<item>", at))
                                                        + favList.substring(favList.indexOf("</item>", at) + "</item>".length());
                                                prefs.edit().putString(xmlKey, replace).apply();
                                                favButton.setImageResource(R.drawable.fave_off);
                                                // Redraws the grid from the new XML; if nothing is
                                                // left, showListings closes the activity.
                                                showListings(replace);
                                            } else {
                                                // Add entry
                                                favList = favList + xml;
                                                prefs.edit().putString(xmlKey, favList).apply();
                                                favButton.setImageResource(R.drawable.fave_on);
                                                showListings(favList);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            watchedCheck.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    CompoundButton c = (CompoundButton) view;

                                    // A missing list starts from the same header line the dialog
                                    // uses when reading it.
                                    String wList = prefs.getString("WATCHED", null);
                                    String wat = wList;
                                    if (wat == null) {
                                        wat = "the_watched_listz" + "\n";
                                    }

                                    if (c.isChecked()) {
                                        // Checking appends the title and a newline, e.g.
                                        // "the_watched_listz\n" becomes
                                        // "the_watched_listz\nFilm\n".
                                        String wList2 = wat + currentTitle + "\n";

                                        prefs.edit().putString("WATCHED", wList2).apply();
                                        watchedIndicator.setVisibility(View.VISIBLE);

                                    } else {
                                        // Unchecking removes every occurrence of the title
                                        // followed by a newline.
                                        String wList2 = wat.replace(currentTitle + "\n", "");

                                        prefs.edit().putString("WATCHED", wList2).apply();
                                        watchedIndicator.setVisibility(View.INVISIBLE);

                                    }
                                }
                            });
                        }
                    }
                }
            });

        }

        ImageButton pageBackButton = (ImageButton) findViewById(R.id.backpage);
        ImageButton pageForwardButton = (ImageButton) findViewById(R.id.forpage);
        // Items to jump per page press, 5 when no "PAGECOUNT" has been stored.
        final int pageCount = prefs.getInt("PAGECOUNT", 5);

        pageBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int s = FaveListings.listingGrid.getFirstVisiblePosition();
                // Scrolls back one step from the first visible cell, e.g. first visible 12 with a
                // step of 5 scrolls to 7.
                int numb = s - pageCount;
                FaveListings.listingGrid.smoothScrollToPosition(numb);
            }
        });

        pageForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int s = FaveListings.listingGrid.getLastVisiblePosition();
                // Scrolls on from the last visible cell, e.g. last visible 9 with a step of 5
                // scrolls to 14.
                int numb = s + pageCount;
                FaveListings.listingGrid.smoothScrollToPosition(numb);
            }
        });

        final ImageButton scrollTop = (ImageButton) findViewById(R.id.seasonup);
        final ImageButton scrollBottom = (ImageButton) findViewById(R.id.seasondown);
        scrollTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selecting, focusing and marking the grid selected together move the focus
                // highlight to the first item.
                FaveListings.listingGrid.setSelection(0);
                FaveListings.listingGrid.requestFocus();
                FaveListings.listingGrid.setSelected(true);
            }
        });

        scrollBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The last item the grid shows; none while nothing is stored.
                FaveListings.listingGrid.setSelection(FaveListings.listingGrid.getCount() - 1);
                FaveListings.listingGrid.requestFocus();
                FaveListings.listingGrid.setSelected(true);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the keep-alive chain with the screen.
        if (handler != null) handler.removeCallbacks(refreshTask);
    }

    @Override
    public void onResume() {
        super.onResume();
        String wList = prefs.getString("WATCHED", null);

        try {
            if (wList == null) {
                watchedCheck.setChecked(false);
            }
            if (wList.contains(currentTitle)) {
                watchedCheck.setChecked(true);
            } else {
                watchedCheck.setChecked(false);
            }
        } catch (Exception e) {

        }

        try {
            if (wList.contains(currentTitle)) watchedIndicator.setVisibility(View.VISIBLE);
            else watchedIndicator.setVisibility(View.INVISIBLE);
        } catch (Exception e) {

        }

        // The first resume only sets the flag, since onCreate has just built the list; later
        // resumes re-read season lists that other screens may have changed in preferences.
        if (hasLoaded) {
            if (xmlKey.equals("SEASONS_XML")) {
                String list = prefs.getString(xmlKey, null);
                showListings(list);
            } else if (xmlKey.equals("TOONS_SEASONS_XML")) {
                String list = prefs.getString(xmlKey, null);
                showListings(list);
            }
        } else hasLoaded=true;
    }
}
