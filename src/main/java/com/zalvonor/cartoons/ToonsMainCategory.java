/*
 * Shows a grid of cartoon categories read from an XML feed, with a poster preview, a search box
 * and buttons that move through the grid. onCreate binds the views and their listeners, then calls
 * loadItems. loadItems fetches the feed through PageFetcher; its success callback turns each item
 * element into a title/href/poster map, installs a new CategoryAdapter over those maps and wires
 * the grid's selection and click listeners. Selecting an entry swaps the poster, and clicking one
 * also records its position and opens ToonsListings with the entry's link, poster and title. The
 * grid, item list and adapter are static fields, so they belong to the class rather than to one
 * activity instance.
 */
package com.zalvonor.cartoons;

import com.bumptech.glide.request.target.Target;

import app.adapter.CategoryAdapter;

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

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import callbacks.LoadCallback;

import com.bumptech.glide.Glide;
import com.zalvonor.R;

import common.PageFetcher;

import com.bumptech.glide.load.DataSource;

import java.util.ArrayList;
import java.util.HashMap;

import com.bumptech.glide.load.engine.GlideException;

import app.media.XmlTemplates;

import org.jsoup.nodes.Element;

public class ToonsMainCategory extends AppCompatActivity{


      // Menu Items
    public static GridView gridView;
    /**
     * Each successful load builds a new list, so it replaces the earlier entries instead of adding
     * to them.
     */
    public static ArrayList<HashMap<String, String>> items;
    public static CategoryAdapter adapter;
    /**
     * These keys must match the literal strings written with data.put in loadItems, because the
     * grid listeners read entries back through these constants.
     */
    public static String TITLE_KEY = "title";
    public static String POSTER_KEY = "poster";
    public static String HREF_KEY = "href";


    boolean loading = false;
    /**
     * Index whose poster is shown when a load finishes, if the newly loaded list has that entry.
     * Clearing the search sets it back to 0.
     */
    int selectedPosition = 0;

    ProgressBar progressBar;
    TextView statusText;
    ImageView posterView;
    /**
     * Read once in onCreate to get the PAGECOUNT scroll step.
     */
    SharedPreferences preferences;

    EditText searchField;
    /**
     * Holds the latest non-empty search text; emptying the field leaves it unchanged.
     */
    CharSequence query;

    /**
     * Work that needs the data happens in onSuccess. Each call, including each time the search
     * field is emptied, rebuilds the list, the adapter and the grid listeners from a fresh fetch.
     */
    public void loadItems(){
        // The constructed PageFetcher is not kept; the fetch itself goes through the static
        // PageFetcher.fetch.
        new PageFetcher(this, XmlTemplates.TOONS_FEED);
            PageFetcher.fetch(XmlTemplates.TOONS_FEED, new LoadCallback() {
                @Override
                public void onSuccess(String xml) {
                    // A null body leaves the current grid, adapter, loader and status text
                    // untouched.
                    if (xml != null) {
                        items = new ArrayList<>();

                        // jsoup's XML parser reads the feed as XML rather than HTML, and the loop
                        // visits every item element in document order.
                        for (Element item : org.jsoup.Jsoup.parse(xml, "", org.jsoup.parser.Parser.xmlParser()).select("item")) {
                            HashMap<String, String> data = new HashMap<>();
                            // Only the first title, link and thumbnail child of each item is used.
                            Element title = item.select("title").first();
                            Element link = item.select("link").first();
                            Element poster = item.select("thumbnail").first();
                            String catTitle = title.text();
                            String catHref = link.text();
                            String catPoster = poster.text();

                            // a "zzz" marker in the feed title flags a new entry
                            if (catTitle.contains("zzz")){
                                // replace swaps every occurrence, so "zzzBatman" becomes "*NEW* -
                                // Batman".
                                catTitle = catTitle.replace("zzz","*NEW* - ");

                            }



                            data.put("title", catTitle);
                            data.put("href", catHref);
                            data.put("poster", catPoster);

                            items.add(data);
                        }

                        // A fresh adapter is built on each load, so a filter applied to the
                        // earlier adapter does not carry over.
                        adapter = new CategoryAdapter(ToonsMainCategory.this,items);

                        TextView countText = (TextView) findViewById(R.id.total_count);
                        // For 42 parsed items this shows "42 Titles". It counts every parsed item
                        // and is set only here.
                        String showNum = String.valueOf(items.size() +" Titles");
                        countText.setText(showNum);

                        gridView.setAdapter(adapter);
                        // The loader and status are hidden only after the adapter is set, so they
                        // stay visible until a load succeeds.
                        progressBar.setVisibility(ProgressBar.INVISIBLE);
                        statusText.setVisibility(View.INVISIBLE);
                        // Only a list with an entry at selectedPosition shows its poster.
                        if (selectedPosition < items.size()) Glide.with(ToonsMainCategory.this).load(items.get(selectedPosition).get("poster")).listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                            // Both listener methods return false, so Glide still applies the
                            // image, or its own failure handling, to posterView.
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        }).into(posterView);

                        // The listeners are attached again on each load. They look entries up by
                        // grid position in CategoryAdapter.listings, not in items.
                        gridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                                HashMap<String, String> listItem = new HashMap<>();
                                listItem = CategoryAdapter.listings.get(position);
                                String poster = listItem.get(POSTER_KEY);
                                Glide.with(ToonsMainCategory.this).load(poster).listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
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
                        // A click first previews the poster the same way a selection does, then
                        // opens the detail screen.
                        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                HashMap<String, String> listItem = new HashMap<>();
                                listItem = CategoryAdapter.listings.get(position);
                                String poster = listItem.get(POSTER_KEY);
                                Glide.with(ToonsMainCategory.this).load(poster).listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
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
                                // Stored in selectedPosition, which picks the poster shown when a
                                // load finishes.
                                selectedPosition  = position;
                                listItem = CategoryAdapter.listings.get(position);
                                String activityURI = listItem.get(HREF_KEY);
                                String activityThumb = listItem.get(POSTER_KEY);
                                String activityTitle = listItem.get(TITLE_KEY);
                                // ToonsListings receives the link as URI, the poster as CAT_THUMB,
                                // and the title, including any *NEW* prefix, as SEASON_TITLE.
                                startActivity(new Intent(ToonsMainCategory.this, ToonsListings.class).putExtra("URI", activityURI).putExtra("CAT_THUMB",activityThumb).putExtra("SEASON_TITLE", activityTitle));
                            }
                        });
                    }
                }

            // A failed fetch does nothing here, so the loader and status text stay as they were.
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
        setContentView(R.layout.activity_toons_main_category);
        // Uses a preferences file named after the package, private to the app.
        preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        gridView = findViewById(R.id.gridview);
        progressBar = findViewById(R.id.loader);
        statusText = findViewById(R.id.status);
        posterView = findViewById(R.id.show_thumb_im);
        searchField = findViewById(R.id.search);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Emptying the box resets the poster index to 0 and refetches the feed instead of
                // clearing the filter on the current adapter.
                if (s.length() == 0) {
                    selectedPosition = 0;
                    loadItems(); // an empty search reloads the full list

                }
                else {
                    query = s;
                    // Text typed before the first successful load is not applied, since no adapter
                    // exists until then.
                    if (adapter != null) adapter.getFilter().filter(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        ImageButton upButton = findViewById(R.id.up_button);
        ImageButton downButton = findViewById(R.id.down_button);
        // Read once here and captured by the click listeners, so a changed PAGECOUNT takes effect
        // only when the activity is created again.
        int pageCount = preferences.getInt("PAGECOUNT", 5);
        upButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the first visible position is 12 and pageCount is 5, the grid scrolls toward
                // position 7.
                int row = gridView.getFirstVisiblePosition();
                gridView.smoothScrollToPosition(row - pageCount);
            }
        });
        downButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the last visible position is 20 and pageCount is 5, the grid scrolls toward
                // position 25.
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

                // The last item the grid shows, also while a search narrows it.
                gridView.setSelection(gridView.getCount() - 1);
                gridView.requestFocus();
                gridView.setSelected(true);
            }
        });

        // Runs last, after every view and listener above is in place.
        loadItems();



    }

    @Override
    public void onResume() {
        // Only defers to the superclass, so returning to this screen does not refetch the feed.
        super.onResume();

    }

}
