/*
 * Shows a grid of seasons read from an XML feed at the URI passed in the launching intent, with a
 * poster preview, a search box and scroll buttons. onCreate binds the views and listeners, then
 * calls loadListings. loadListings fetches the feed through PageFetcher, turns each item element
 * into a title/href/poster map, orders the list from shared preferences, and installs a new
 * ListingAdapter and grid listeners. The list, adapter and grid are static fields, so one copy is
 * shared by every instance. Clicking an entry opens SeasonEpisodes with that entry's link, poster
 * and title.
 */
package com.zalvonor.tvshows.Seasons;

import com.bumptech.glide.request.target.Target;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.zalvonor.R;
import com.zalvonor.movies.MovieListings;
import com.zalvonor.tvshows.Episodes.SeasonEpisodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Objects;

import com.bumptech.glide.request.RequestListener;
import org.jsoup.parser.Parser;
import com.bumptech.glide.load.DataSource;
import callbacks.LoadCallback;
import com.bumptech.glide.load.engine.GlideException;
import common.PageFetcher;
import adapters.ListingAdapter;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class SeasonListings extends AppCompatActivity {
    public static String POSTER_KEY = "poster";
    public static String TITLE_KEY = "title";
    public static String HREF_KEY = "href";
    String uri, categoryThumb;
    /**
     * Static, so every instance of the class shares one list; each successful load replaces it
     * with a new list.
     */
    public static ArrayList seasonItems, pendingItems;
    EditText searchField;
    /**
     * The search watcher filters through this field; it stays null until the first successful
     * load.
     */
    public static ListingAdapter listAdapter;
    public static GridView gridView;
    ProgressBar progressBar;
    TextView statusText;
    CharSequence lastQuery;
    ImageView posterView;
    SharedPreferences prefs;
    boolean filterActive = false;
    /**
     * Grid position of the last clicked entry; loadListings uses it to pick the poster shown after
     * a reload, and clearing the search resets it to 0.
     */
    int selectedPosition = 0;

    /**
     * Fetches uri and rebuilds seasonItems, the adapter and every grid listener on each call. It
     * runs at start-up and whenever the search text is cleared. A null page leaves the current
     * list and adapter as they were, and a failed fetch shows the error toast and closes the
     * screen.
     */
    public void loadListings(){
        PageFetcher fetcher = new PageFetcher(this, uri);
        // The listing is built inside the callback, so everything below runs when the fetch
        // completes, not when loadListings returns.
        fetcher.fetch(uri, new LoadCallback() {
            @Override
            public void onSuccess(String html) {
                // A null page changes nothing: the old list stays, and the progress bar and status
                // text keep showing.
                if (html != null) {
                    seasonItems = new ArrayList();
                    pendingItems = new ArrayList();
                    String title, href, thumb;
                    // Jsoup's XML parser matches tag names such as thumbnail as written rather
                    // than by HTML rules; each item element becomes one map.
                    for (Element episode : Jsoup.parse(html, "", Parser.xmlParser()).select("item")){
                        HashMap episodeMap = new HashMap();
                        // first() returns null when a child is absent and text() is called on the
                        // result, so each item is expected to carry title, link and thumbnail
                        // children.
                        Element titles = episode.select("title").first();
                        Element links = episode.select("link").first();
                        Element thumbnails = episode.select("thumbnail").first();

                        title = titles.text();
                        href = links.text();
                        // The ImageHere marker is swapped for the category thumbnail from the
                        // intent; for example, a thumbnail of exactly ImageHere becomes the
                        // CAT_THUMB value.
                        thumb = thumbnails.text().replace("ImageHere", categoryThumb);
                        // "zzz" in a title marks a new entry
                        if (title.contains("zzz")){
                            // replace changes every occurrence, so zzzPilot becomes *NEW* - Pilot.
                            title = title.replace("zzz", "*NEW* - ");
                        }
                        // These keys equal TITLE_KEY, HREF_KEY and POSTER_KEY, which the grid
                        // listeners use to read the entry back.
                        episodeMap.put("title", title);
                        episodeMap.put("href", href);
                        episodeMap.put("poster", thumb);
                        seasonItems.add(episodeMap);
                    }
                    // Ordering follows the BACKWARDS and ATOZ preferences
                    try {
                        // Any BACKWARDS value other than "false" reverses the feed order and ATOZ
                        // is then ignored. With BACKWARDS "false", only an ATOZ value of "true"
                        // sorts; otherwise the feed order is kept.
                        if (prefs.getString("BACKWARDS", "false").equals("false")) {
                            String atoz = prefs.getString("ATOZ", null);
                            if (atoz != null) {
                                if (atoz.equals("true")) {
                                    // String.compareTo is case-sensitive and goes character by
                                    // character, so "Season 10" sorts before "Season 2" because
                                    // '1' is below '2', and uppercase letters come before
                                    // lowercase.
                                    Collections.sort(seasonItems, new Comparator() {
                                        @Override
                                        public int compare(Object o1, Object o2) {
                                            return compareTitles((HashMap) o1, (HashMap) o2);
                                        }

                                        int compareTitles(HashMap first, HashMap second) {
                                            String title1 = (String) first.get("title");
                                            Objects.requireNonNull(title1);
                                            String title2 = (String) second.get("title");
                                            Objects.requireNonNull(title2);
                                            return title1.compareTo(title2);
                                        }
                                    });
                                }
                            }
                        }else{
                            // Copies each map into a new list in reverse order, so feed order S1,
                            // S2, S3 becomes S3, S2, S1; seasonItems then refers to the copy.
                            ArrayList backItems = new ArrayList();
                            for (HashMap item : (Iterable<HashMap>) MovieListings.ReverseIterable.reverseOf(seasonItems)) {
                                HashMap backMap = new HashMap();
                                backMap.put("title", (String)item.get("title"));
                                backMap.put("href", (String)item.get("href"));
                                backMap.put("poster", (String)item.get("poster"));
                                backItems.add(backMap);
                            }
                            seasonItems.clear();
                            seasonItems = backItems;
                        }
                    } catch (Exception ignored) {
                    }
                    // An exception from the ordering step is swallowed above, so the adapter is
                    // still built from seasonItems as it stands.
                    listAdapter = new ListingAdapter(SeasonListings.this, seasonItems);
                    TextView itemCount = findViewById(R.id.itemCount);
                    // For example, 12 entries show as "12 Titles".
                    itemCount.setText(String.valueOf(seasonItems.size()+" Titles"));
                    gridView.setAdapter(listAdapter);
                    // These are hidden only here, after a non-null page.
                    progressBar.setVisibility(View.INVISIBLE);
                    statusText.setVisibility(View.INVISIBLE);
                    // selectedPosition is the last clicked grid position. A list without that entry
                    // (an empty feed) leaves the poster empty.
                    HashMap item = selectedPosition < seasonItems.size() ? (HashMap) seasonItems.get(selectedPosition) : new HashMap();
                    String tmpPoster = (String)item.get("poster");
                    // Returning false from both Glide callbacks lets Glide proceed normally: it
                    // sets the image on posterView on success and runs its own failure handling
                    // otherwise.
                    Glide.with(SeasonListings.this).load(tmpPoster).listener(new RequestListener() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                            return handleDrawable((Drawable) resource, model, target, dataSource, isFirstResource);
                        }

                        public boolean handleDrawable(Drawable drawable, Object model, Target target, DataSource dataSource, boolean isFirstResource){
                            return false;
                        }
                    }).into(posterView);

                    // Selection, for example by keys, only swaps the preview poster and leaves
                    // selectedPosition unchanged, so a reload shows the last clicked entry, not
                    // the last focused one.
                    gridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            String poster_key = POSTER_KEY;
                            // Positions are looked up in ListingAdapter's static items list, not
                            // in seasonItems.
                            ArrayList items = ListingAdapter.items;
                            HashMap item = new HashMap();
                            item = (HashMap) items.get(position);
                            String tmpPoster = (String)item.get(poster_key);
                            Glide.with(SeasonListings.this).load(tmpPoster).listener(new RequestListener() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                    return handleDrawable((Drawable) resource, model, target, dataSource, isFirstResource);
                                }

                                public boolean handleDrawable(Drawable drawable, Object model, Target target, DataSource dataSource, boolean isFirstResource){
                                    return false;
                                }
                            }).into(posterView);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });

                    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            String poster_key = POSTER_KEY;
                            ArrayList items = ListingAdapter.items;
                            // Recorded so a reload after the search is cleared previews this
                            // entry's poster.
                            selectedPosition = position;
                            HashMap item = new HashMap();
                            item = (HashMap) items.get(position);
                            String tmpPoster = (String)item.get(poster_key);
                            Glide.with(SeasonListings.this).load(tmpPoster).listener(new RequestListener() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                    return handleDrawable((Drawable) resource, model, target, dataSource, isFirstResource);
                                }

                                public boolean handleDrawable(Drawable drawable, Object model, Target target, DataSource dataSource, boolean isFirstResource){
                                    return false;
                                }
                            }).into(posterView);
                            item = (HashMap) items.get(position);
                            // The extras use the same URI and CAT_THUMB keys this screen reads in
                            // onCreate, plus SEASON_TITLE.
                            Intent i = new Intent(SeasonListings.this, SeasonEpisodes.class);
                            i.putExtra("URI", (String) item.get(HREF_KEY));
                            i.putExtra("CAT_THUMB", (String) item.get(POSTER_KEY));
                            i.putExtra("SEASON_TITLE", (String) item.get(TITLE_KEY));
                            startActivity(i);
                        }
                    });
                }
            }

            @Override
            public void onError(String error) {
                Toast.makeText(SeasonListings.this, "There was an error please try again later!", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.listing_layout);

        // Preferences named after the package supply BACKWARDS, ATOZ and PAGECOUNT, read below and
        // in loadListings.
        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

        // The launching intent must carry extras with URI, the feed to fetch, and CAT_THUMB, which
        // fills thumbnail placeholders.
        final Bundle b = getIntent().getExtras();
        uri = b.getString("URI");
        categoryThumb = b.getString("CAT_THUMB");

        // All views are bound before the final loadListings call, because its callback writes to
        // the grid, progress bar, status text and poster.
        gridView = (GridView) findViewById(R.id.listview);
        progressBar = findViewById(R.id.progressBar);
        statusText = findViewById(R.id.statusText);
        posterView = findViewById(R.id.moviePoster);
        searchField = (EditText) findViewById(R.id.searchText);
        searchField.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // An empty query reloads the full listing
                if (s.length() == 0) {
                    // Clearing the box fetches the feed again rather than undoing the filter, and
                    // the poster restarts at the first entry.
                    selectedPosition = 0;
                    loadListings();
                } else {
                    lastQuery = s;
                    // Filtering uses the static adapter, which exists only after a load has
                    // finished; before then the text waits for that load.
                    if (SeasonListings.listAdapter != null) SeasonListings.listAdapter.getFilter().filter(s);
                }
            }

        });

        final ImageButton leftButton = (ImageButton) findViewById(R.id.leftButton);
        final ImageButton rightButton = (ImageButton) findViewById(R.id.rightButton);
        // Number of items the page buttons scroll by
        final int pageCount = prefs.getInt("PAGECOUNT", 5);
        // pageCount is read once in onCreate, so a changed preference applies only when the screen
        // is next created.
        leftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With the default of 5, a first visible position of 12 scrolls toward 7.
                final int first_vis = gridView.getFirstVisiblePosition() - pageCount;
                gridView.smoothScrollToPosition(first_vis);
            }
        });

        rightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With the default of 5, a last visible position of 20 scrolls toward 25.
                final int last_vis = gridView.getLastVisiblePosition() + pageCount;
                gridView.smoothScrollToPosition(last_vis);
            }
        });

        final ImageButton topButton = (ImageButton) findViewById(R.id.topButton);
        final ImageButton bottomButton = (ImageButton) findViewById(R.id.bottomButton);
        topButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Selecting and focusing the grid lets key navigation continue from the first
                // entry.
                gridView.setSelection(0);
                gridView.requestFocus();
                gridView.setSelected(true);
            }
        });

        bottomButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The last item the grid shows, also while a search narrows it.
                gridView.setSelection(gridView.getCount() - 1);
                gridView.requestFocus();
                gridView.setSelected(true);
            }
        });
        // Runs last, once every view and listener is ready.
        loadListings();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
