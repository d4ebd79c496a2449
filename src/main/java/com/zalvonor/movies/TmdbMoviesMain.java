/*
 * Shows a full-screen grid of five fixed movie categories, keeps a large poster view in step with
 * the highlighted or last-clicked entry, and opens TmdbMovieListings for a clicked category.
 * onCreate binds the views and calls loadCategories, which builds the list of title/href/poster
 * maps, attaches an EpisodeAdapter and installs the grid listeners. onResume calls loadCategories
 * again on every resume after the first, so the grid is rebuilt when the user comes back. The
 * category list, grid and adapter live in static fields, so they are shared by every instance of
 * this activity.
 */
package com.zalvonor.movies;

import com.bumptech.glide.request.target.Target;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.media.XmlTemplates;
import com.zalvonor.R;

import java.util.ArrayList;
import java.util.HashMap;

import com.bumptech.glide.load.engine.GlideException;

import adapters.EpisodeAdapter;

public class TmdbMoviesMain extends AppCompatActivity
{
    /**
     * Rebuilt from scratch on each loadCategories call; each map holds the keys title, href and
     * poster.
     */
    public static ArrayList<HashMap<String, String>> categories;

    public static GridView gridView;
    ProgressBar progressBar;
    ImageView posterView;
    TextView messageText;


    /**
     * These key names must match the literal keys written in loadCategories, or the poster and
     * href lookups return null.
     */
    public static String posterKey = "poster";
    public static String hrefKey = "href";

    public static EpisodeAdapter adapter;
    /**
     * Index into categories of the last clicked entry; loadCategories loads that entry's poster,
     * so it must stay within 0 to 4 for the five entries.
     */
    int selectedIndex = 0;
    boolean resumed = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, which is why this call comes
        // before the layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.list_layout);

        gridView = findViewById(R.id.gridLayout);
        progressBar = findViewById(R.id.progress);
        messageText = findViewById(R.id.message);
        posterView = findViewById(R.id.poster);

        loadCategories();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The first resume follows onCreate, which has already loaded the categories
        if(resumed) {
            loadCategories();
        }
        else {
            // Set only here, so every later resume takes the reload branch.
            resumed = true;
        }
    }

    private void loadCategories()
    {
        // A new list, adapter and listener set replace the old ones on each call, so a reload
        // never duplicates entries.
        categories = new ArrayList<>();
        HashMap<String, String> h;

        h = new HashMap<>();
        h.put("title", "Search");
        h.put("href", "search");
        // All five entries use the same image path under XmlTemplates.baseUrl, so the poster view
        // shows the same picture whichever entry is chosen.
        h.put("poster", XmlTemplates.baseUrl + "/api/Images/TMDBMovies.jpg");
        categories.add(h);
        h = new HashMap<>();
        h.put("title", "Now Playing");
        h.put("href", "now_playing");
        h.put("poster", XmlTemplates.baseUrl + "/api/Images/TMDBMovies.jpg");
        categories.add(h);
        h = new HashMap<>();
        h.put("title", "Popular");
        h.put("href", "popular");
        h.put("poster", XmlTemplates.baseUrl + "/api/Images/TMDBMovies.jpg");
        categories.add(h);
        h = new HashMap<>();
        h.put("title", "Top Rated");
        h.put("href", "top_rated");
        h.put("poster", XmlTemplates.baseUrl + "/api/Images/TMDBMovies.jpg");
        categories.add(h);
        h = new HashMap<>();
        h.put("title", "Upcoming");
        h.put("href", "upcoming");
        h.put("poster", XmlTemplates.baseUrl + "/api/Images/TMDBMovies.jpg");
        categories.add(h);

        adapter = new EpisodeAdapter(this, categories);
        gridView.setAdapter(adapter);

        progressBar.setVisibility(View.INVISIBLE);
        messageText.setVisibility(View.INVISIBLE);

        // Restores the poster for selectedIndex: after clicking Popular at position 2,
        // selectedIndex is 2, so the reload on return loads the poster of categories.get(2).
        // Returning false from both listener methods lets Glide apply its default handling to
        // posterView.
        com.bumptech.glide.Glide.with(this).load(categories.get(selectedIndex).get("poster"))
            .listener(new com.bumptech.glide.request.RequestListener<Drawable>(){
                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    return false;
                }
            })
                .into(posterView);

        // Highlighting an item changes only the poster and leaves selectedIndex untouched, so a
        // reload goes back to the last clicked entry, not the last highlighted one.
        gridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                HashMap<String, String> h = new HashMap<>();
                com.bumptech.glide.Glide.with(TmdbMoviesMain.this).load(categories.get(position).get(posterKey))
                        .listener(new com.bumptech.glide.request.RequestListener<Drawable>(){
                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .into(posterView);
            }
            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                // The clicked row is read from the static EpisodeAdapter.items rather than from
                // categories, and position indexes that list.
                ArrayList<HashMap<String, String>> l = EpisodeAdapter.items;
                // Recorded before leaving so the next onResume reload shows this entry's poster.
                selectedIndex = position;
                HashMap<String, String> h = new HashMap<>();
                com.bumptech.glide.Glide.with(TmdbMoviesMain.this).load(l.get(position).get(posterKey))
                        .listener(new com.bumptech.glide.request.RequestListener<Drawable>(){
                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .into(posterView);

                h = l.get(position);
                // The listings screen receives the category's href, such as now_playing or search,
                // under URI and its poster URL under CAT_THUMB.
                Intent intent = new Intent(TmdbMoviesMain.this, TmdbMovieListings.class);
                intent.putExtra("URI", h.get(hrefKey));
                intent.putExtra("CAT_THUMB", h.get(posterKey));
                startActivity(intent);
            }
        });
    }
}
