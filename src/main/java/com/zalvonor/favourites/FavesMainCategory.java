/*
 * Shows the favourites categories as a grid of ten fixed tiles, each a title paired with a
 * thumbnail URL built from XmlTemplates.baseUrl, sorted A to Z only when the ATOZ preference is
 * "true". onCreate binds the views and opens the app's private preferences, then loadCategories
 * builds the list, hands it to an EpisodeAdapter and wires selection and click listeners; onResume
 * rebuilds all of this on every resume after the first. Selecting or clicking a tile loads its
 * thumbnail into the large poster view through Glide. A click also reads that category's stored
 * favourites string from preferences and either shows an "empty" toast or opens FaveListings with
 * a category code and the thumbnail URL.
 */
package com.zalvonor.favourites;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zalvonor.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Objects;

import adapters.EpisodeAdapter;
import app.media.XmlTemplates;

/**
 * Activity whose whole list is rebuilt by loadCategories, both at creation and on later resumes,
 * so the static fields below always point at the objects from the latest load.
 */
public class FavesMainCategory extends AppCompatActivity
{
    /**
     * Static, so it is shared by every instance of this activity; each call to loadCategories
     * replaces it with a new adapter over the freshly built list.
     */
    public static EpisodeAdapter adapter;
    public static GridView gridView;
    /**
     * Holds one HashMap per category with "title", "href" and "poster" keys; it stays null until
     * the first loadCategories call and is then replaced, not cleared, on each reload.
     */
    public static ArrayList favouriteItems = null;
    /**
     * Must match the literal "poster" key written in loadCategories, because the listeners read
     * poster URLs through this constant while the list is filled using the literal.
     */
    public static String POSTER_KEY = "poster";
    /**
     * Must match the literal "title" key written in loadCategories; the click handler routes on
     * the value read through this key.
     */
    public static String TITLE_KEY = "title";
    /**
     * False until the first onResume after onCreate, so that resume does not load the list a
     * second time; every later resume reloads it.
     */
    boolean resumed;
    TextView emptyView;
    SharedPreferences prefs;
    ProgressBar progressBar;
    ImageView posterView;
    /**
     * Builds the category list, optionally sorts it, binds it to the grid, shows the first poster
     * and installs the listeners; it needs prefs, gridView, progressBar, emptyView and posterView
     * to be set first, as onCreate does.
     */
    private void loadCategories()
    {
        // Each of the ten entries has exactly one comma, between the title and the thumbnail URL;
        // the URLs use %20 in place of spaces, so they are ready for Glide as they stand.
        String [] data = {"Live TV Favourites," + XmlTemplates.baseUrl + "/api/Images/thumbnails%20live%20tv.jpg",
        "TV Shows Episode Favourites," + XmlTemplates.baseUrl + "/api/Images/thumbnails%20tv%20shows.jpg",
        "TV Shows Season Favourites," + XmlTemplates.baseUrl + "/api/Images/thumbnails%20tv%20shows.jpg",
        "Movies Favourites," + XmlTemplates.baseUrl + "/api/Images/thumbnails%20movies1.jpg",
        "Documentaries Favourites," + XmlTemplates.baseUrl + "/api/Images/thumbnails%20documentaries.jpg",
        "Cartoons Episode Favourites," + XmlTemplates.baseUrl + "/api/Images/thumbnails%20cartoons.jpg",
        "Cartoons Season Favourites," + XmlTemplates.baseUrl + "/api/Images/thumbnails%20cartoons.jpg",
        "Concerts/Musicals Favourites," + XmlTemplates.baseUrl + "/api/Images/thumbnails%20concerts.jpg",
        "Radio Favourites," + XmlTemplates.baseUrl + "/api/Images/thumbnails%20radio.jpg",
        "Standup Favourites," + XmlTemplates.baseUrl + "/api/Images/thumbnails%20standup%20comedy.jpg"};

        // A new list is made on each call, so a reload never appends duplicate tiles to the
        // previous ones.
        favouriteItems = new ArrayList();

        // each entry is "title,poster url"
        for(int i =0;i<data.length;i++)
        {
            HashMap map = new HashMap();
            String item = data[i];
            // Only fields[0] and fields[1] are read, so any text after a second comma in an entry
            // would be dropped from the poster URL.
            String [] fields = item.split(",");
            String title = fields[0];
            String poster = fields[1];
            map.put("title",title);
            // Every category gets the string "null" as its href rather than a real link; the click
            // handler routes by title and never reads this key.
            map.put("href","null");
            map.put("poster",poster);
            favouriteItems.add(map);
        }

        try {
            // The flag is stored as a string, so only the exact value "true" sorts the list; a
            // missing key (null) or any other value keeps the declared order, with Live TV first.
            String faveAtoZ = prefs.getString("ATOZ", null);
            if (faveAtoZ != null) {
                if (faveAtoZ.equals("true")) {
                    // Sorting is by plain String.compareTo on titles, which is case-sensitive and
                    // compares character codes; for example "Cartoons Episode Favourites" sorts
                    // before "Concerts/Musicals Favourites" because 'a' comes before 'o'.
                    Collections.sort(favouriteItems, new Comparator() {
                        @Override
                        public int compare(Object item, Object item2) {
                            HashMap one = (HashMap) item;
                            HashMap two = (HashMap) item2;

                            String strOne = (String) one.get("title");
                            // Every title set above is non-null, so these checks do not throw for
                            // the list built here.
                            Objects.requireNonNull(strOne);
                            String strTwo = (String) two.get("title");
                            Objects.requireNonNull(strTwo);

                            return strOne.compareTo(strTwo);

                        }
                    });
                }
            }
        }catch (Exception exc)
        {

        }

        // The adapter is given the same list object that the listeners index by position, so
        // positions reported by the grid refer to entries of favouriteItems in their sorted order.
        adapter = new EpisodeAdapter(this,favouriteItems);
        gridView.setAdapter(adapter);
        // Nothing here loads in the background, so the progress bar and the empty-state text are
        // hidden as soon as the grid has its adapter.
        progressBar.setVisibility(View.INVISIBLE);
        emptyView.setVisibility(View.INVISIBLE);


        // The poster starts as that of the first item after sorting. With ATOZ set this is the
        // cartoons image rather than the Live TV one. get(0) relies on the list never being
        // empty, and here it always holds ten entries.
        Glide.with(FavesMainCategory.this).
                load((String) ((HashMap)favouriteItems.get(0)).get("poster")).
                listener(new RequestListener<Drawable>() {
                    // Returning false from both callbacks lets Glide do its default handling: on
                    // success it sets the drawable into posterView, and on failure it applies
                    // whatever error handling the request has.
                    @Override
                    public boolean onLoadFailed(GlideException e, Object o, Target<Drawable> target,
                                                boolean b) {

                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object o,
                                                   Target<Drawable> target, DataSource dataSource,
                                                   boolean b) {

                        return false;
                    }
                }).into(posterView);

        // Fires when the highlighted tile changes, for example when moving through the grid with a
        // keypad or remote, and swaps the large poster to that tile's thumbnail without opening
        // anything.
        gridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reads the static list at the moment of selection, which after a reload is the
                // newly built list.
                ArrayList list = favouriteItems;
                HashMap map = new HashMap();
                Glide.with(FavesMainCategory.this).
                        load((String) ((HashMap) list.get(position)).
                                get(POSTER_KEY)).
                        listener(new RequestListener<Drawable>() {
                            // As for the first poster, both callbacks return false so Glide still
                            // places the image or handles the failure itself.
                            @Override
                            public boolean onLoadFailed(GlideException e, Object o, Target<Drawable> target,
                                                        boolean b) {

                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object o,
                                                           Target<Drawable> target, DataSource dataSource,
                                                           boolean b) {

                                return false;
                            }
                        }).into(posterView);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // A click first shows the tile's poster as a selection would, then opens the matching
        // favourites listing, or shows a toast when that category has nothing stored.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ArrayList list = favouriteItems;
                HashMap map = new HashMap();
                Glide.with(FavesMainCategory.this).
                        load((String) ((HashMap) list.get(position)).
                                get(POSTER_KEY)).
                        listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object o, Target<Drawable> target,
                                                        boolean b) {

                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object o,
                                                           Target<Drawable> target, DataSource dataSource,
                                                           boolean b) {

                                return false;
                            }
                        }).into(posterView);

                // Routing is by substring of the title; each chosen substring occurs in exactly
                // one of the ten titles, so exactly one branch runs for any tile, whatever the
                // sort order.
                HashMap item = (HashMap)list.get(position);
                if (((String)item.get(TITLE_KEY)).contains("Live TV"))
                {
                    // Each category keeps its favourites under its own preference key, here
                    // LIVE_TV_XML; a missing key comes back as null.
                    String entries = prefs.getString("LIVE_TV_XML",null);
                    try {
                        // Null and the empty string both lead to the same "empty" toast, so only a
                        // non-empty stored value opens the listing.
                        if (entries == null) {
                            Toast.makeText(FavesMainCategory.this, "Live TV Favourites Empty!", Toast.LENGTH_SHORT).show();
                        } else {

                            if (TextUtils.isEmpty(entries)==true) {
                                Toast.makeText(FavesMainCategory.this, "Live TV Favourites Empty!", Toast.LENGTH_SHORT).show();
                            } else {

                                // FaveListings gets a category code in the "URI" extra and this
                                // tile's thumbnail URL in "CAT_THUMB"; for Live TV the code is
                                // "LIVETV".
                                Intent intent = new Intent(FavesMainCategory.this, FaveListings.class);
                                intent.putExtra("URI", "LIVETV");
                                intent.putExtra("CAT_THUMB", (String) item.get(POSTER_KEY));
                                startActivity(intent);
                            }
                        }
                    }catch (Exception exc)
                    {
                        exc.printStackTrace();
                    }
                }else if (((String)item.get(TITLE_KEY)).contains("Movies"))
                {
                    // Movies favourites live under MOVIES_XML; a non-empty value opens
                    // FaveListings with the code "MOVIES".
                    String entries = prefs.getString("MOVIES_XML",null);
                    try {
                        if (entries == null) {
                            Toast.makeText(FavesMainCategory.this, "Movies Favourites Empty!", Toast.LENGTH_SHORT).show();
                        } else {

                            if (TextUtils.isEmpty(entries)==true) {
                                Toast.makeText(FavesMainCategory.this, "Movies Favourites Empty!", Toast.LENGTH_SHORT).show();
                            } else {

                                Intent intent = new Intent(FavesMainCategory.this, FaveListings.class);
                                intent.putExtra("URI", "MOVIES");
                                intent.putExtra("CAT_THUMB", (String) item.get(POSTER_KEY));
                                startActivity(intent);
                            }
                        }
                    }catch (Exception exc)
                    {
                        exc.printStackTrace();
                    }
                }else if (((String)item.get(TITLE_KEY)).contains("Documentaries"))
                {
                    // Documentaries use DOCS_XML and the code "DOCS", following the same empty
                    // check and launch as the branches above.
                    String entries = prefs.getString("DOCS_XML",null);
                    try {
                        if (entries == null) {
                            Toast.makeText(FavesMainCategory.this, "Documentaries Favourites Empty!", Toast.LENGTH_SHORT).show();
                        } else {

                            if (TextUtils.isEmpty(entries)==true) {
                                Toast.makeText(FavesMainCategory.this, "Documentaries Favourites Empty!", Toast.LENGTH_SHORT).show();
                            } else {

                                Intent intent = new Intent(FavesMainCategory.this, FaveListings.class);
                                intent.putExtra("URI", "DOCS");
                                intent.putExtra("CAT_THUMB", (String) item.get(POSTER_KEY));
                                startActivity(intent);
                            }
                        }
                    }catch (Exception exc)
                    {
                        exc.printStackTrace();
                    }
                }else if (((String)item.get(TITLE_KEY)).contains("Standup"))
                {
                    // Standup uses STANDUP_XML and the code "STANDUP".
                    String entries = prefs.getString("STANDUP_XML",null);
                    try {
                        if (entries == null) {
                            Toast.makeText(FavesMainCategory.this, "Standup Favourites Empty!", Toast.LENGTH_SHORT).show();
                        } else {

                            if (TextUtils.isEmpty(entries)==true) {
                                Toast.makeText(FavesMainCategory.this, "Standup Favourites Empty!", Toast.LENGTH_SHORT).show();
                            } else {

                                Intent intent = new Intent(FavesMainCategory.this, FaveListings.class);
                                intent.putExtra("URI", "STANDUP");
                                intent.putExtra("CAT_THUMB", (String) item.get(POSTER_KEY));
                                startActivity(intent);
                            }
                        }
                    }catch (Exception exc)
                    {
                        exc.printStackTrace();
                    }
                }
                else if (((String)item.get(TITLE_KEY)).contains("Cartoons Episode"))
                {
                    // Only the "Cartoons Episode" tile reaches this branch, since the season tile
                    // contains "Cartoons Season" instead; it reads TOONS_XML and sends the code
                    // "TOONS".
                    String entries = prefs.getString("TOONS_XML",null);
                    try {
                        if (entries == null) {
                            Toast.makeText(FavesMainCategory.this, "Cartoons Episode Favourites Empty!", Toast.LENGTH_SHORT).show();
                        } else {

                            if (TextUtils.isEmpty(entries)==true) {
                                Toast.makeText(FavesMainCategory.this, "Cartoons Episode Favourites Empty!", Toast.LENGTH_SHORT).show();
                            } else {

                                Intent intent = new Intent(FavesMainCategory.this, FaveListings.class);
                                intent.putExtra("URI", "TOONS");
                                intent.putExtra("CAT_THUMB", (String) item.get(POSTER_KEY));
                                startActivity(intent);
                            }
                        }

                    }catch (Exception exc)
                    {
                        exc.printStackTrace();
                    }
                }
                else if (((String)item.get(TITLE_KEY)).contains("Radio"))
                {
                    // Radio uses RADIO_XML and the code "RADIO".
                    String entries = prefs.getString("RADIO_XML",null);
                    try {
                        if (entries == null) {
                            Toast.makeText(FavesMainCategory.this, "Radio Favourites Empty!", Toast.LENGTH_SHORT).show();
                        } else {

                            if (TextUtils.isEmpty(entries)==true) {
                                Toast.makeText(FavesMainCategory.this, "Radio Favourites Empty!", Toast.LENGTH_SHORT).show();
                            } else {

                                Intent intent = new Intent(FavesMainCategory.this, FaveListings.class);
                                intent.putExtra("URI", "RADIO");
                                intent.putExtra("CAT_THUMB", (String) item.get(POSTER_KEY));
                                startActivity(intent);
                            }
                        }

                    }catch (Exception exc)
                    {
                        exc.printStackTrace();
                    }
                }

                else if (((String)item.get(TITLE_KEY)).contains("Concerts"))
                {
                    // The Concerts/Musicals tile matches on "Concerts" and reads MUSIC_XML,
                    // sending the code "MUSIC"; its toast names it "Concerts".
                    String entries = prefs.getString("MUSIC_XML",null);
                    try {
                     if (entries == null) {
                        Toast.makeText(FavesMainCategory.this, "Concerts Favourites Empty!", Toast.LENGTH_SHORT).show();
                        } else {

                        if (TextUtils.isEmpty(entries)==true) {
                            Toast.makeText(FavesMainCategory.this, "Concerts Favourites Empty!", Toast.LENGTH_SHORT).show();
                        } else {

                            Intent intent = new Intent(FavesMainCategory.this, FaveListings.class);
                            intent.putExtra("URI", "MUSIC");
                            intent.putExtra("CAT_THUMB", (String) item.get(POSTER_KEY));
                            startActivity(intent);
                        }
                    }
                    }catch (Exception exc)
                    {
                        exc.printStackTrace();
                    }
                }
                else if (((String)item.get(TITLE_KEY)).contains("TV Shows Episode"))
                {
                    // The TV Shows Episode tile reads SHOWS_XML and sends "SHOWS"; its toast says
                    // "TV Episode" rather than repeating the tile title.
                    String entries = prefs.getString("SHOWS_XML",null);
                    try {
                        if (entries == null) {
                            Toast.makeText(FavesMainCategory.this, "TV Episode Favourites Empty!", Toast.LENGTH_SHORT).show();
                        } else {

                            if (TextUtils.isEmpty(entries)==true) {
                                Toast.makeText(FavesMainCategory.this, "TV Episode Favourites Empty!", Toast.LENGTH_SHORT).show();
                            } else {

                                Intent intent = new Intent(FavesMainCategory.this, FaveListings.class);
                                intent.putExtra("URI", "SHOWS");
                                intent.putExtra("CAT_THUMB", (String) item.get(POSTER_KEY));
                                startActivity(intent);
                            }
                        }
                    }catch (Exception exc)
                    {
                        exc.printStackTrace();
                    }
                }
                else if (((String)item.get(TITLE_KEY)).contains("TV Shows Season"))
                {
                    // The TV Shows Season tile reads SEASONS_XML and sends "SEASONS".
                    String entries = prefs.getString("SEASONS_XML",null);
                    try {
                        if (entries == null) {
                            Toast.makeText(FavesMainCategory.this, "TV Season Favourites Empty!", Toast.LENGTH_SHORT).show();
                        } else {

                            if (TextUtils.isEmpty(entries)==true) {
                                Toast.makeText(FavesMainCategory.this, "TV Season Favourites Empty!", Toast.LENGTH_SHORT).show();
                            } else {

                                Intent intent = new Intent(FavesMainCategory.this, FaveListings.class);
                                intent.putExtra("URI", "SEASONS");
                                intent.putExtra("CAT_THUMB", (String) item.get(POSTER_KEY));
                                startActivity(intent);
                            }
                        }
                    }catch (Exception exc)
                    {
                        exc.printStackTrace();
                    }
                }else if (((String)item.get(TITLE_KEY)).contains("Cartoons Season"))
                {
                    // The Cartoons Season tile reads TOONS_SEASONS_XML and sends "TOONS_SEASONS",
                    // kept apart from the episode favourites under TOONS_XML.
                    String entries = prefs.getString("TOONS_SEASONS_XML",null);
                    try {
                        if (entries == null) {
                            Toast.makeText(FavesMainCategory.this, "Cartoons Season Favourites Empty!", Toast.LENGTH_SHORT).show();
                        } else {

                            if (TextUtils.isEmpty(entries)==true) {
                                Toast.makeText(FavesMainCategory.this, "Cartoons Season Favourites Empty!", Toast.LENGTH_SHORT).show();
                            } else {

                                Intent intent = new Intent(FavesMainCategory.this, FaveListings.class);
                                intent.putExtra("URI", "TOONS_SEASONS");
                                intent.putExtra("CAT_THUMB", (String) item.get(POSTER_KEY));
                                startActivity(intent);
                            }
                        }

                    }catch (Exception exc)
                    {
                        exc.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title bar has to be removed before setContentView, because Android does not allow
        // window features to be requested once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_grid);

        // All four views are looked up before loadCategories runs, since it uses each of them
        // straight away.
        gridView = findViewById(R.id.list);
        progressBar = findViewById(R.id.progressBar1);
        emptyView = findViewById(R.id.empty_view);
        posterView = findViewById(R.id.img_live_poster);
        // Opens the preferences file named after the package in private mode; loadCategories and
        // the click handler read ATOZ and every category key from this same file.
        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        // Set before the first load so that the onResume that follows creation can tell it should
        // skip reloading.
        resumed=false;
        loadCategories();


    }

    @Override
    public void onResume() {
        // A resume after another screen, such as FaveListings, rebuilds the list, so a changed
        // ATOZ setting takes effect when the user returns here.
        super.onResume();
        // the first resume follows onCreate, which has already loaded the list
        if(resumed==true) {
            // Reloading replaces the adapter, list and listeners and resets the poster to the
            // first tile in the new order.
            loadCategories();
        }else
        {
            resumed=true;
        }
    }
}
