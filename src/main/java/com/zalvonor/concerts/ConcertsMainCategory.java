/*
 * Shows a grid of concert entries read from an XML feed, with a poster preview and buttons that
 * move through the grid. onCreate binds the views and button listeners, then calls loadItems. Its
 * success callback turns each item element into a title/href/poster map, installs a new
 * EpisodeAdapter over that list and wires the grid's selection and click listeners. Selecting an
 * entry swaps the poster, and clicking one also records its position and opens ConertListings with
 * the entry's link and poster. The grid, item list and adapter are static fields shared through
 * the class.
 */
package com.zalvonor.concerts;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import callbacks.LoadCallback;

import com.bumptech.glide.Glide;
import com.zalvonor.R;

import adapters.EpisodeAdapter;
import common.PageFetcher;

import com.bumptech.glide.load.DataSource;

import java.util.ArrayList;
import java.util.HashMap;

import com.bumptech.glide.load.engine.GlideException;

import app.media.XmlTemplates;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

public class ConcertsMainCategory extends AppCompatActivity{


      // Menu Items
    public static GridView gridView;
    /**
     * Replaced by a new list on each successful load. The adapter is built from this same list,
     * and the grid listeners index into it by position.
     */
    public static ArrayList<HashMap<String, String>> items;
    public static EpisodeAdapter adapter;
    /**
     * These must match the literal "poster" and "href" keys written in loadItems. The title is
     * stored only under the literal "title".
     */
    public static String POSTER_KEY = "poster";
    public static String HREF_KEY = "href";


    boolean loading = false;
    /**
     * Set to the clicked position just before the listing screen opens.
     */
    int selectedPosition = 0;

    ProgressBar progressBar;
    TextView statusText;
    ImageView posterView;
    SharedPreferences preferences;


    /**
     * Each call refetches the feed and replaces the list, the adapter and the grid listeners;
     * within this class only onCreate calls it.
     */
    public void loadItems(){
        // The constructed PageFetcher is not kept; the fetch goes through the static
        // PageFetcher.fetch.
        new PageFetcher(this, XmlTemplates.CONCERTS_FEED);
            PageFetcher.fetch(XmlTemplates.CONCERTS_FEED, new LoadCallback() {
                @Override
                public void onSuccess(String xml) {
                    // A null body leaves the grid, loader and status text as they were.
                    if (xml != null) {
                        items = new ArrayList<>();

                        // The feed is parsed as XML, not HTML, and every item element is visited
                        // in document order.
                        for (Element item : Jsoup.parse(xml, "", Parser.xmlParser()).select("item")) {
                            HashMap<String, String> data = new HashMap<>();
                            Element title = item.select("title").first();
                            Element link = item.select("link").first();
                            // Only the first matching child is read; the thumbnail's text is what
                            // Glide later loads as the poster.
                            Element poster = item.select("thumbnail").first();
                            String catTitle = title.text();
                            String catHref = link.text();
                            String catPoster = poster.text();

                            // a "zzz" marker in the feed title flags a new entry
                            if (catTitle.contains("zzz")){
                                // Every occurrence is replaced, so "zzzLive Set" becomes "*NEW* -
                                // Live Set".
                                catTitle = catTitle.replace("zzz","*NEW* - ");

                            }

                            data.put("title", catTitle);
                            data.put("href", catHref);
                            data.put("poster", catPoster);

                            items.add(data);
                        }

                        // A fresh adapter is created over the new list on each load.
                        adapter = new EpisodeAdapter(ConcertsMainCategory.this,items);

                        gridView.setAdapter(adapter);
                        // The loader and status are hidden only after a successful parse, so a
                        // failed or empty fetch leaves them showing.
                        progressBar.setVisibility(ProgressBar.INVISIBLE);
                        statusText.setVisibility(View.INVISIBLE);
                        // Shows the first item's poster; an empty feed shows none.
                        if (!items.isEmpty()) Glide.with(ConcertsMainCategory.this).load(items.get(0).get("poster")).listener(new RequestListener<Drawable>() {
                            // Returning false from both methods lets Glide go on to set the image,
                            // or handle the failure, on posterView itself.
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        }).into(posterView);
                        // The listeners look entries up in items by grid position, which works
                        // because the adapter holds that same list.
                        gridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                                HashMap<String, String> listItem = new HashMap<>();
                                listItem = items.get(position);
                                String poster = listItem.get(POSTER_KEY);
                                Glide.with(ConcertsMainCategory.this).load(poster).listener(new RequestListener<Drawable>() {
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
                        // A click previews the poster the same way a selection does, then records
                        // the position and opens the listing screen.
                        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                HashMap<String, String> listItem = new HashMap<>();
                                listItem = items.get(position);
                                String poster = listItem.get(POSTER_KEY);
                                Glide.with(ConcertsMainCategory.this).load(poster).listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        return false;
                                    }
                                }).into(posterView);

                                listItem  = new HashMap<>();
                                selectedPosition  = position;
                                listItem = items.get(position);
                                String activityURI = listItem.get(HREF_KEY);
                                String activityThumb = listItem.get(POSTER_KEY);
                                // Only the link as URI and the poster as CAT_THUMB are passed; the
                                // title is not sent.
                                startActivity(new Intent(ConcertsMainCategory.this, ConertListings.class).putExtra("URI", activityURI).putExtra("CAT_THUMB",activityThumb));
                            }
                        });
                    }
                }

            // A failed fetch does nothing here, so the loader and status text remain visible.
            @Override
            public void onError(String s) {

            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, or the framework throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_concerts_main_category);
        // Uses a preferences file named after the package, private to the app.
        preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        gridView = findViewById(R.id.gridview);
        progressBar = findViewById(R.id.loader);
        statusText = findViewById(R.id.status);
        posterView = findViewById(R.id.show_thumb_im);
        ImageButton upButton = findViewById(R.id.up_button);
        ImageButton downButton = findViewById(R.id.down_button);
        // Read once and captured by the button listeners, so a changed PAGECOUNT applies only when
        // the activity is created again.
        int pageCount = preferences.getInt("PAGECOUNT", 5);
        upButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the first visible position is 10 and pageCount is 5, the grid scrolls toward
                // position 5.
                int row = gridView.getFirstVisiblePosition();
                gridView.smoothScrollToPosition(row - pageCount);
            }
        });
        downButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the last visible position is 18 and pageCount is 5, the grid scrolls toward
                // position 23.
                int row = gridView.getLastVisiblePosition();
                gridView.smoothScrollToPosition(row + pageCount);
            }
        });
        ImageButton firstButton = findViewById(R.id.first);
        ImageButton lastButton = findViewById(R.id.last);

        firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps to the first entry and gives the grid focus, so key navigation continues
                // from there.
                gridView.setSelection(0);
                gridView.requestFocus();
                gridView.setSelected(true);
            }
        });
        lastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The last item the grid shows.
                gridView.setSelection(gridView.getCount() - 1);
                gridView.requestFocus();
                gridView.setSelected(true);
            }
        });

        // Runs last, once every view and button listener above is in place.
        loadItems();



    }



}
