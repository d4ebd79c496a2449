/*
 * Activity that fetches an XML category feed and parses each item into a map of title, link and
 * poster. It shows those maps in a grid and previews the poster of the focused or clicked item. A
 * click opens one of two listing screens, chosen by the link. onCreate binds the views and scroll
 * buttons before the first loadItems, and each later onResume fetches and rebuilds the grid again.
 * The list, adapter and grid live in static fields that every load replaces.
 */
package com.zalvonor.movies;

import com.bumptech.glide.request.target.Target;

import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;

import com.bumptech.glide.load.engine.GlideException;

import adapters.EpisodeAdapter;
import common.PageFetcher;

import org.jsoup.nodes.Element;

import com.bumptech.glide.request.RequestListener;
import org.jsoup.parser.Parser;
import callbacks.LoadCallback;
import com.bumptech.glide.load.DataSource;
import org.jsoup.Jsoup;
import config.Urls;
import com.zalvonor.R;

public class MoviesMainCategory extends AppCompatActivity {


    /**
     * Static, so they outlive the instance; each successful load replaces the adapter and sets it
     * on the current grid.
     */
    public static EpisodeAdapter adapter;
    public static GridView gridView;
    ProgressBar progressBar;
    TextView statusText;
    ImageView previewImage;
    SharedPreferences prefs;

    /**
     * Raw list of HashMaps keyed "title", "href" and "poster", rebuilt from scratch on every
     * successful fetch and read by the selection listener.
     */
    public static ArrayList items;
    /**
     * These values must match the literal keys written while parsing, or lookups through them
     * return null.
     */
    public static String posterKey = "poster";
    public static String linkKey = "href";
    /**
     * False until the first onResume, so the load started by onCreate is not repeated right away.
     */
    boolean resumed = false;
    /**
     * Index of the last clicked item, used to restore the preview image after a reload.
     */
    int selectedPosition = 0;

    /**
     * Fetches the category feed asynchronously; all parsing, adapter setup and listener wiring
     * happen inside onSuccess, so the grid stays empty until the callback runs.
     */
    public void loadItems() {
        new PageFetcher(MoviesMainCategory.this, Urls.categoryFeed);

        PageFetcher.fetch(Urls.categoryFeed, new LoadCallback() {
            @Override
            public void onSuccess(String html) {
                // A null body is ignored: the grid, spinner and status text keep their previous
                // state.
                if (html != null) {
                    // Start parsing xml
                    items = new ArrayList();
                    // Parsed in XML mode, and every <item> element becomes one map, in document
                    // order.
                    for (Element el : Jsoup.parse(html, "", Parser.xmlParser()).select("item")) {
                        HashMap item = new HashMap();

                        // Each item needs title, link and thumbnail children, since first() of an
                        // empty selection is null and the text() calls below depend on it.
                        Element vidTitle = el.select("title").first();
                        Element linkHref = el.select("link").first();
                        Element poster = el.select("thumbnail").first();

                        String title = vidTitle.text();
                        String href = linkHref.text();
                        String vidPoster = poster.text();

                        // Every "zzz" in the title is replaced, e.g. "zzzSpace Run" becomes "*NEW*
                        // - Space Run".
                        if (title.contains("zzz"))
                            title = title.replace("zzz", "*NEW* - ");

                        item.put("title", title);
                        item.put("href", href);
                        item.put("poster", vidPoster);

                        items.add(item);

                    }

                    // End parsing

                    adapter = new EpisodeAdapter(MoviesMainCategory.this, items);
                    // Built only after the list is complete; listeners are attached again after
                    // each reload.
                    gridView.setAdapter(adapter);
                    // INVISIBLE, not GONE, so the spinner and status text keep their layout space
                    // while hidden.
                    progressBar.setVisibility(View.INVISIBLE);
                    statusText.setVisibility(View.INVISIBLE);

                    // Glide refuses to start a load for a destroyed activity, and the feed
                    // callback can arrive after the user has left this screen. An empty or shorter
                    // feed has no entry at selectedPosition, so no preview is loaded then.
                    if (selectedPosition < items.size() && !MoviesMainCategory.this.isFinishing() && !MoviesMainCategory.this.isDestroyed()) {
                        // Shows the poster of the remembered position, e.g. item 3 after returning
                        // from a clicked item 3.
                        Glide.with(MoviesMainCategory.this).
                                load((String) ((HashMap) items.get(selectedPosition)).get("poster")).
                                listener(new RequestListener() {
                                    @Override
                                    public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                        // Returning false lets Glide go on and place the drawable
                                        // into previewImage itself; true would stop that.
                                        return handleResource((Drawable) resource, model, target, dataSource, isFirstResource);
                                    }

                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                                        // False keeps Glide's normal failure handling for the
                                        // target.
                                        return false;
                                    }

                                    public boolean handleResource(Drawable resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                        return false;
                                    }
                                })
                                .into(previewImage);
                    }


                    // Fires when focus moves across the grid, e.g. by D-pad, so the preview
                    // follows the highlighted item, not only clicks.
                    gridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView parent, View view,
                                                   int position, long id) {

                            // Reads this activity's static list, so the position indexes the maps
                            // built above.
                            ArrayList l = items;
                            HashMap m = new HashMap();


                            Glide.with(MoviesMainCategory.this).
                                    load((String) ((HashMap) l.get(position)).get(posterKey)).
                                    listener(new RequestListener() {
                                        @Override
                                        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                            return handleResource((Drawable) resource, model, target, dataSource, isFirstResource);
                                        }

                                        @Override
                                        public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                                            return false;
                                        }

                                        public boolean handleResource(Drawable resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                            return false;
                                        }
                                    })
                                    .into(previewImage);


                        }

                        @Override
                        public void onNothingSelected(AdapterView parent) {
                        }
                    });
                    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        // We pass the link to the next activity
                        @Override
                        public void onItemClick(AdapterView parent, View view, int position, long id) {

                            // Reads the list held by EpisodeAdapter's static field rather than
                            // this activity's items.
                            ArrayList l = EpisodeAdapter.items;
                            // Stored so that the reload on the next onResume previews the same
                            // entry.
                            selectedPosition = position;
                            HashMap m = new HashMap();


                            // The preview is updated before the next screen starts, so it already
                            // shows this poster when the user comes back.
                            Glide.with(MoviesMainCategory.this).
                                    load((String) ((HashMap) l.get(position)).get(posterKey)).
                                    listener(new RequestListener() {
                                        @Override
                                        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                            return handleResource((Drawable) resource, model, target, dataSource, isFirstResource);
                                        }

                                        @Override
                                        public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                                            return false;
                                        }

                                        public boolean handleResource(Drawable resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                            return false;
                                        }
                                    })
                                    .into(previewImage);


                            m = (HashMap) l.get(position);
                            String vidurl = (String) m.get(linkKey);

                            // Links containing this marker open TmdbMoviesMain, all others
                            // MovieListings. Both receive the link as "URI" and the poster as
                            // "CAT_THUMB".
                            if (vidurl.contains("thisshouldbeadummylink")) {
                                Intent in = new Intent(MoviesMainCategory.this, TmdbMoviesMain.class);
                                in.putExtra("URI", (String) m.get(linkKey));
                                in.putExtra("CAT_THUMB", (String) m.get(posterKey));
                                startActivity(in);
                            } else {
                                Intent in = new Intent(MoviesMainCategory.this, MovieListings.class);
                                in.putExtra("URI", (String) m.get(linkKey));
                                in.putExtra("CAT_THUMB", (String) m.get(posterKey));
                                startActivity(in);
                            }
                        }
                    });


                }
            }

            @Override
            public void onError(String error) {
                // Failures are only logged; the spinner and status text stay visible and no retry
                // follows until the next resume.
                Log.e("onError", "onError-> " + error);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FEATURE_NO_TITLE has to be requested before setContentView, or the
        // framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Full-screen flags are set with the window feature, before the layout is inflated.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        SearchManager searchManager = (SearchManager) getSystemService("search");
        // Preferences file named after the package; only PAGECOUNT is read here.
        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        gridView = (GridView) findViewById(R.id.gridView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        statusText = (TextView) findViewById(R.id.status);
        previewImage = findViewById(R.id.previewImage);
        View scrollUpButton = (ImageButton) findViewById(R.id.scrollUp);
        View scrollDownButton = (ImageButton) findViewById(R.id.scrollDown);

        // Number of positions the up and down buttons jump, 5 when unset; captured once for both
        // listeners.
        final int pageCount = prefs.getInt("PAGECOUNT", 5);


        scrollUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps back from the first visible cell, e.g. first visible 12 with pageCount 5
                // scrolls to position 7.
                int pos = gridView.getFirstVisiblePosition();
                int sPos = pos - pageCount;
                gridView.smoothScrollToPosition(sPos);
            }
        });

        scrollDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps forward from the last visible cell, e.g. last visible 20 with pageCount 5
                // scrolls to position 25.
                int pos = gridView.getLastVisiblePosition();
                int sPos = pos + pageCount;
                gridView.smoothScrollToPosition(sPos);
            }
        });


        // Scroll buttons
        View btTop = (ImageButton) findViewById(R.id.scrollBottom);
        // btTop is bound to the scrollBottom view and selects position 0, and btBottom to
        // scrollTop and selects the last position.
        View btBottom = (ImageButton) findViewById(R.id.scrollTop);

        btTop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                gridView.setSelection(0);
                // Focus and selected state are set with the selection so the grid, not the button,
                // keeps keyboard focus.
                gridView.requestFocus();
                gridView.setSelected(true);
            }
        });

        btBottom.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // getCount() reflects the adapter of the latest load, so this targets the last
                // parsed item.
                gridView.setSelection(gridView.getCount() - 1);
                gridView.requestFocus();
                gridView.setSelected(true);
            }
        });
        // End Scroll buttons


        loadItems();

    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume follows onCreate's own load and is skipped. Later ones, such as
        // returning from a listing screen, fetch the feed again and rebuild grid and listeners.
        if (resumed) {
            loadItems();
        } else {
            resumed = true;
        }


    }


}
