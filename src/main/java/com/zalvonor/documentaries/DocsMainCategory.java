/*
 * Shows the documentary categories from the fixed XmlTemplates.docsCategoriesUrl feed as a poster
 * grid and opens DocsListings for the clicked category. onCreate wires the search box and scroll
 * buttons, then loadCategories fetches the feed, builds one title/href/poster map per item and
 * binds them through CategoryAdapter. A category's href and poster become the URI and CAT_THUMB
 * extras that DocsListings reads, so the poster also fills that screen's ImageHere placeholders.
 * Grid positions index CategoryAdapter.listings, which follows the search filter.
 */
package com.zalvonor.documentaries;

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

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.request.RequestListener;
import app.media.XmlTemplates;
import app.adapter.CategoryAdapter;

import com.bumptech.glide.Glide;
import com.zalvonor.R;

import com.bumptech.glide.load.DataSource;

import callbacks.LoadCallback;

import java.util.ArrayList;
import java.util.HashMap;

import com.bumptech.glide.load.engine.GlideException;

import common.PageFetcher;

import org.jsoup.nodes.Element;

import org.jsoup.Jsoup;
import org.jsoup.parser.Parser;

public class DocsMainCategory extends AppCompatActivity {
    SharedPreferences prefs;
    public static CategoryAdapter categoryAdapter;
    /**
     * Each element is a HashMap<String, String> with keys title, href and poster, in feed order. A
     * fresh list is built on every load.
     */
    public static ArrayList categories;
    public static GridView gridView;
    TextView countLabel;
    ProgressBar progressBar;
    ImageView posterView;
    EditText searchBox;
    CharSequence searchQuery;
    boolean searchActive = false;
    /**
     * Index of the poster shown after a load. It is reset to 0 whenever the search box is cleared.
     */
    int selectedIndex = 0;
    public static String KEY_TITLE = "title";
    public static String KEY_HREF = "href";
    public static String KEY_POSTER = "poster";

    /**
     * Fetches the category feed and rebuilds the grid. It runs from onCreate and whenever the
     * search box is emptied, and replaces the list, the adapter and the listeners each time.
     */
    public void loadCategories(){
        // Instance the page loader and dispatch url
        PageFetcher fetcher = new PageFetcher(this, XmlTemplates.docsCategoriesUrl);
        //  Its callback
        fetcher.fetch(XmlTemplates.docsCategoriesUrl, new LoadCallback() {
            @Override
            public void onSuccess(String data) {
                // Checking the page was successfully loaded
                if (data != null) {
                    // Inserting to array for use
                    categories = new ArrayList();
                    // Parse the page as XML
                    Iterable<Element> nodes = Jsoup.parse(data, "", Parser.xmlParser()).select("item");
                    // Iterate through page
                    for (final Element node : nodes) {
                        HashMap<String, String> item = new HashMap<String, String>();
                        // Extract title, link and thumbnail of each item
                        final Element element = node.select("title").first();
                        final Element linkElement = node.select("link").first();
                        final Element posterElement = node.select("thumbnail").first();
                        String title = element.text();
                        // Unlike the listings screen, href here is the text of the first link
                        // element, which DocsListings uses as its feed URL.
                        String href = linkElement.text();
                        String poster = posterElement.text();
                        // New categories are marked the same way as titles, so "zzzNature" becomes
                        // "*NEW* - Nature".
                        if (title.contains("zzz")) {
                            title = title.replace("zzz", "*NEW* - ");

                        }
                        item.put("title", title);
                        item.put("href", href);
                        item.put("poster", poster);
                        categories.add(item);

                    }

                    // Grid positions refer to CategoryAdapter.listings, which follows the
                    // search filter.
                    categoryAdapter = new CategoryAdapter(DocsMainCategory.this, categories);
                    // set grid view to image adapter
                    gridView.setAdapter(categoryAdapter);
                    progressBar.setVisibility(View.INVISIBLE);

                    countLabel.setVisibility(View.INVISIBLE);

                    // An empty feed shows no poster. selectedIndex is 0 on the first load and after
                    // the search box is cleared.
                    if (selectedIndex < categories.size()) Glide.with(DocsMainCategory.this).load((String) ((HashMap) categories.get(selectedIndex)).get("poster")).listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(GlideException exception, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }
                    }).into(posterView);

                    // react to item selection
        gridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Selection by focus only previews the poster and opens nothing.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String itemPoster = KEY_POSTER;
                ArrayList itemList = CategoryAdapter.listings;
                HashMap selectedItem = new HashMap();

                Glide.with(DocsMainCategory.this).load((String) ((HashMap) itemList.get(position)).get(KEY_POSTER)).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException exception, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }
                }).into(posterView);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }


        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String itemPoster = KEY_POSTER;
                ArrayList itemList = CategoryAdapter.listings;
                // Load up the poster
                selectedIndex = position;

                Glide.with(DocsMainCategory.this).load((String) ((HashMap) itemList.get(position)).get(KEY_POSTER)).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException exception, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }
                }).into(posterView);



                // Read from the filtered list, so a click during a search opens the category shown
                // in that cell.
                HashMap item = new HashMap();
                item = (HashMap) itemList.get(position);

                // DocsListings takes URI as its feed and CAT_THUMB as the thumbnail for its
                // ImageHere placeholders. SEASON_TITLE carries the category title.
                Intent go = new Intent(DocsMainCategory.this, DocsListings.class);
                go.putExtra("URI", (String) item.get(KEY_HREF));
                go.putExtra("CAT_THUMB", (String) item.get(KEY_POSTER));
                go.putExtra("SEASON_TITLE", (String) item.get(KEY_TITLE));
                startActivity(go);
            }
        }
        );

    }
    }
    // Failures are ignored, so the progress bar keeps showing and the grid stays as it was.
    @Override
    public void onError(String error){}
    });
}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Uses the same docs_grid layout as the listings screen, so the same view ids apply.
        setContentView(R.layout.docs_grid);
        // PAGECOUNT is the only key this screen reads.
        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

        gridView = (GridView)this.findViewById(R.id.gridviewentry);
        progressBar = (ProgressBar) findViewById(R.id.progressLoading);
        countLabel = (TextView) findViewById(R.id.textView1);
        posterView = findViewById(R.id.ivLogo);
        // Text box in interface that adjusts the list
        searchBox = findViewById(R.id.searchBox);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A non-empty query filters in place, once the categories are shown. Clearing the
                // box fetches the categories again and resets the selection to the first item.
                if (s.length() != 0)
                {
                    searchQuery = s;
                    if (categoryAdapter != null) categoryAdapter.getFilter().filter(s);

                } else {
                    selectedIndex = 0;
                    loadCategories();}

            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });
        final ImageButton prevButton = (ImageButton) findViewById(R.id.btPrevious);
        final ImageButton nextButton = (ImageButton) findViewById(R.id.btNext);
        // Read once per creation, with a default of 5 cells per jump.
        final int pageCount = prefs.getInt("PAGECOUNT", 5);

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, with first visible position 12 and a page count of 5, the grid
                // scrolls to 7.
                int position = (gridView.getFirstVisiblePosition()) - pageCount;
                gridView.smoothScrollToPosition(position);

            }
        });
        // Listener for next button increases position depending on set value.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, with last visible position 19 and a page count of 5, the grid
                // scrolls to 24.
                int position = (gridView.getLastVisiblePosition()) + pageCount;
                gridView.smoothScrollToPosition(position);
            }
        });
        final ImageButton goToButton = (ImageButton) findViewById(R.id.bt1to100);
        final ImageButton endButton = (ImageButton) findViewById(R.id.btEndAlphabet);
        goToButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selects the first cell and moves focus to the grid, so key navigation starts
                // from the top.
                gridView.setSelection(0);
                gridView.requestFocus();
                gridView.setSelected(true);
            }
        });
        // End button jumps to the last entry of the list
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The last item the grid shows, also while a search narrows it.
                gridView.setSelection(gridView.getCount()-1);
                gridView.requestFocus();
                gridView.setSelected(true);

            }
        });
        loadCategories();
    }



    @Override
    public void onResume()
    {
        // Nothing is refreshed on return, so the grid keeps the list and position it had.
        super.onResume();
    }
}
