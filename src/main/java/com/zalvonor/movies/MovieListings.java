/*
 * Shows a grid of titles read from an XML feed and, for a clicked title, a dialog of its playable
 * links with watched and watchlist toggles. loadMovies fetches the page at the URI passed in the
 * intent, turns each item into a map of title, link markup and poster, orders the list by the
 * BACKWARDS and ATOZ preferences and hands it to the grid adapter. Clicking a title parses its
 * stored link markup into quality and URL pairs, and clicking a link starts PlayerActivity.
 * Watched titles are kept in shared preferences as one newline-separated string, and the watchlist
 * as one concatenated XML string. The grids, adapters and lists are static fields reassigned by
 * onCreate, by each load and by each title click.
 */
package com.zalvonor.movies;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zalvonor.R;
import com.zalvonor.player.PlayerActivity;

import callbacks.LoadCallback;

import adapters.EpisodeAdapter;
import adapters.LinkAdapter;
import common.PageFetcher;

import app.media.XmlTemplates;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;

public class MovieListings extends AppCompatActivity {

    /**
     * Static, so this grid and the adapters and lists below are shared by every instance and hold
     * whatever the latest onCreate, load or title click assigned.
     */
    public static GridView movieGrid;
    public static EpisodeAdapter movieAdapter;
    public static GridView linkGrid;
    public static LinkAdapter linkAdapter;
    /**
     * Raw list of HashMap<String, String> items, each with titleKey, hrefKey and posterKey
     * entries; a new list replaces it on every successful load.
     */
    public static ArrayList movies;
    /**
     * Links of the most recently clicked title, each map holding the quality label under titleKey
     * and the URL under hrefKey; the dialog's click handlers read it when they run, not when they
     * are built.
     */
    public static ArrayList linkList;
    /**
     * Map key for the poster URL in both the title maps and the link maps.
     */
    public  static String posterKey = "poster";

    ProgressBar progressBar;
    TextView loadingText;

    CharSequence searchText;

    ImageView posterView;
    ImageButton watchlistButton;

    String uri;
    /**
     * Written once per feed item and kept across items and loads, so an item whose thumbnail
     * cannot be read takes the poster of the item before it.
     */
    String posterUrl;
    /**
     * From the CAT_THUMB extra; it fills the "ImageHere" placeholder in each thumbnail.
     */
    String catThumb;
    /**
     * Title of the last clicked item; the watched and watchlist handlers and onResume all read it.
     */
    String movieTitle;
    CheckBox watchedCheck;
    /**
     * Checkbox inside the last clicked grid cell, shown or hidden to follow the watched state.
     */
    CheckBox linkCheck;


    EditText searchBox;
    RelativeLayout container;

    /**
     * Same package-named private preferences file MainActivity opens; this class reads BACKWARDS,
     * ATOZ, WATCHED, MOVIES_XML and PAGECOUNT from it.
     */
    SharedPreferences prefs;



    /**
     * In title maps this key holds the display title; in link maps it holds the quality label.
     */
    public static String titleKey = "title";

    /**
     * In title maps this key holds the raw link markup; in link maps it holds one playable URL.
     */
    public static String hrefKey = "href";

    boolean pendingLoad = false;




    /**
     * Every call fetches the feed again and, on success, rebuilds the list, the adapter and all
     * grid listeners.
     */
    public void loadMovies(){

        // PageFetcher is constructed with this activity and the URI before its static fetch is
        // called; the instance itself is not kept.
        new PageFetcher(MovieListings.this,uri);
        PageFetcher.fetch(uri, new LoadCallback() {
            @Override
            public void onSuccess(String html) {

                // A null page leaves the grid, spinner and existing listeners exactly as they
                // were.
                if (html != null)
                {
                    movies = new ArrayList();
                    // The XML parser matters here: the HTML parser treats link as an empty void
                    // tag, so the URL text inside each link would be lost.
                    Document feed = Jsoup.parse(html, "", Parser.xmlParser());
                    for (Element entry : feed.select("item")) {

                        HashMap<String, String> map = new HashMap<>();
                        Element title = entry.select("title").first();

                        // May be null when the item has no thumbnail; text() then throws and the
                        // catch below keeps the earlier poster.
                        Element thumbnail = entry.select("thumbnail").first();

                        String theTitle = title.text();

                        try {

                            // The placeholder is swapped for the category thumbnail, e.g. a
                            // thumbnail of "ImageHere/a.jpg" with catThumb "C" gives "C/a.jpg".
                            posterUrl =
                                    thumbnail
                                            .text()
                                            .replace("ImageHere", catThumb);
                        } catch (Exception e) {
                            // a missing thumbnail keeps the previous poster
                        }

                        // toString gives the outer markup of every link element of the item
                        // together, e.g. "<link>u1(720p)</link>" followed by "<link>u2</link>",
                        // which the click handler parses again.
                        String theHref = entry.select("link").toString();

                        // The marker is replaced wherever it occurs, e.g. "zzzFilm" becomes "*NEW*
                        // - Film".
                        if (theTitle.contains("zzz"))
                            theTitle = theTitle.replace("zzz", "*NEW* - ");

                        map.put(titleKey, theTitle);
                        map.put(hrefKey, theHref);
                        map.put(posterKey, posterUrl);

                        movies.add(map);
                    }

                    try {
                        // Any value other than "false" reverses the list; ATOZ is only consulted
                        // when not reversing, so the two orders never combine.
                        final String backwards = prefs.getString("BACKWARDS", "false");

                        if (backwards.equals("false")) {

                            final String atoz = prefs.getString("ATOZ", null);

                            if (atoz != null && atoz.equals("true")) {


                                // compareTo orders by UTF-16 code, so it is case-sensitive: "Zed"
                                // sorts before "apple". A missing title makes requireNonNull
                                // throw, and the catch below swallows it.
                                Collections.sort(movies, new Comparator() {
                                    @Override
                                    public int compare(Object o1, Object o2) {

                                        String x1 = (String) ((HashMap) o1).get(titleKey);
                                        Objects.requireNonNull(x1);
                                        String x2 = (String) ((HashMap) o2).get(titleKey);
                                        Objects.requireNonNull(x2);
                                        int sComp = x1.compareTo(x2);

                                        return sComp;
                                    }
                                });
                            }
                        } else {

                            // Copies each map into a new one with the same three keys while
                            // walking from the last item to the first, so the result is the feed
                            // order reversed.
                            ArrayList reversed = new ArrayList();
                            for (Iterator<HashMap> iter = ((Iterable<HashMap>) ReverseIterable.reverseOf(movies)).iterator(); iter.hasNext(); ) {
                                HashMap<String, String> movieItem = new HashMap<String, String>();
                                HashMap<String, String> map = iter.next();
                                movieItem.put(titleKey, map.get(titleKey));
                                movieItem.put(hrefKey, map.get(hrefKey));
                                movieItem.put(posterKey, map.get(posterKey));
                                reversed.add(movieItem);
                            }
                            movies.clear();
                            movies = reversed;


                        }
                    } catch (Exception e) {
                    }

                    // A fresh adapter per load; the click and selection handlers look items up
                    // through EpisodeAdapter.items rather than through movies.
                    movieAdapter = new EpisodeAdapter(MovieListings.this, movies);
                    movieGrid.setAdapter(movieAdapter);
                    ((TextView) findViewById(R.id.numberMoviesTextView)).setText(String.valueOf(movies.size() + " Titles"));

                    progressBar.setVisibility(View.INVISIBLE);
                    loadingText.setVisibility(View.INVISIBLE);

                    // selectedIndex is 0 on the first load and after the search box is emptied.
                    // Otherwise it holds the last clicked position, applied to the newly loaded
                    // list if it has that many items.
                    if (selectedIndex < movies.size()) com.bumptech.glide.Glide.with(MovieListings.this).load(
                            ((HashMap<String, String>) movies.get(selectedIndex))
                                    .get(posterKey)
                    ).listener(
                            new RequestListener<Drawable>() {

                                // Returning false from both callbacks lets Glide still place the
                                // image, or run its own failure handling, on the view; the
                                // listener only observes.
                                @Override
                                public boolean onLoadFailed(GlideException exc, Object obj, Target<Drawable> imageTarget, boolean z) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable drawable, Object obj, Target<Drawable> imageTarget, DataSource dataSource, boolean z) {
                                    return false;
                                }
                            }
                    ).into(posterView);


                    // Moving the selection, as with a D-pad, only swaps the poster; a failed
                    // lookup is printed and otherwise ignored.
                    movieGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                            ArrayList currentLinks = linkList;
                            final List<HashMap<String, String>> adapterItems = EpisodeAdapter.items;
                            HashMap<String, String> movie = new HashMap<>();

                            try {

                                com.bumptech.glide.Glide.with(MovieListings.this).load(
                                        adapterItems.get(position)
                                                .get(posterKey)
                                ).listener(
                                        new RequestListener<Drawable>() {

                                            @Override
                                            public boolean onLoadFailed(GlideException exc, Object obj, Target<Drawable> imageTarget, boolean z) {
                                                return false;
                                            }

                                            @Override
                                            public boolean onResourceReady(Drawable drawable, Object obj, Target<Drawable> imageTarget, DataSource dataSource, boolean z) {
                                                return false;
                                            }
                                        }
                                ).into(posterView);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });



                    // A click updates the poster and remembers the position, then, for titles that
                    // qualify, opens the link dialog.
                    movieGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
                            Dialog dialog;

                            // Kept so the watched toggle can show or hide the mark on this
                            // particular cell.
                            linkCheck = (CheckBox) view.findViewById(R.id.listblock);

                            final List<HashMap<String, String>> adapterItems = EpisodeAdapter.items;
                            selectedIndex = position;

                            HashMap<String, String> movie = new HashMap<>();
                            com.bumptech.glide.Glide.with(MovieListings.this).load(
                                    adapterItems.get(position)
                                            .get(posterKey)
                            ).listener(
                                    new RequestListener<Drawable>() {

                                        @Override
                                        public boolean onLoadFailed(GlideException exc, Object obj, Target<Drawable> imageTarget, boolean z) {
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Drawable drawable, Object obj, Target<Drawable> imageTarget, DataSource dataSource, boolean z) {
                                            return false;
                                        }
                                    }
                            ).into(posterView);


                            movie = adapterItems.get(position);
                            movieTitle = ((String) movie.get(titleKey));

                            String poster = ((String) movie.get(posterKey));

                            // Header line the WATCHED string starts with when nothing has been
                            // saved yet.
                            String defaultText = "the_watched_listz\n";

                            // Titles containing "---" open no dialog; only the poster and
                            // selectedIndex change for them.
                            if (!movieTitle.contains("---")) {


                                String link = (String) movie.get(hrefKey);
                                // Parses the markup built at load time back into individual link
                                // elements.
                                Document linkParser = Jsoup.parse(link, "", Parser.xmlParser());

                                linkList = new ArrayList();

                                String title;
                                for (Element entry : linkParser.select("link")) {

                                    String theQual = "";
                                    HashMap<String, String> map = new HashMap<>();


                                    // A link is written as "url(quality)"; without a quality it gets numbered
                                    if (entry.text().contains("(")) {
                                        // Only the text before the first "(" becomes the URL and
                                        // the piece after it the quality, e.g. "u1(720p)" gives
                                        // URL "u1" and quality "720p".
                                        String[] split = entry.text().split("\\(");
                                        title = split[0];
                                        theQual = split[1].replace(")", "");
                                    } else {
                                        title = entry.text();
                                        // Numbered from every link already added, so a third link
                                        // without parentheses gets " Link 3", leading space
                                        // included.
                                        theQual = " Link " + (linkList.size() + 1);
                                    }

                                    String theHref = title;


                                    // The quality label goes under titleKey, which is where
                                    // LinkAdapter receives it.
                                    map.put(titleKey, theQual);
                                    map.put(hrefKey, theHref);
                                    map.put(posterKey, poster);
                                    linkList.add(map);
                                }



                                dialog = new Dialog(MovieListings.this, R.style.CustomDialogTheme);
                                dialog.setContentView(R.layout.dialog_layout);
                                // The dialog sizes itself to its content rather than filling the
                                // screen.
                                dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                                linkGrid = (GridView) dialog.findViewById(R.id.linkGridView);
                                com.bumptech.glide.Glide.with(MovieListings.this).load(poster).listener(
                                        new RequestListener<Drawable>() {

                                            @Override
                                            public boolean onLoadFailed(GlideException exc, Object obj, Target<Drawable> imageTarget, boolean z) {
                                                return false;
                                            }

                                            @Override
                                            public boolean onResourceReady(Drawable drawable, Object obj, Target<Drawable> imageTarget, DataSource dataSource, boolean z) {
                                                return false;
                                            }
                                        }
                                ).into((ImageView) dialog.findViewById(R.id.dialogPosterView));


                                ((TextView) dialog.findViewById(R.id.titleView)).setText(movieTitle);
                                linkAdapter = new LinkAdapter(MovieListings.this, linkList);

                                linkGrid.setAdapter(linkAdapter);
                                ((ProgressBar) dialog.findViewById(R.id.progressBar)).setVisibility(View.INVISIBLE);

                                watchedCheck = (CheckBox) dialog.findViewById(R.id.linkCheckBox);


                                // Without a stored WATCHED string the title is only tested against
                                // the header line; otherwise the box is checked when the stored
                                // string contains the title anywhere.
                                if (prefs.getString("WATCHED", null) == null ? defaultText.contains(movieTitle) : prefs.getString("WATCHED", null).contains(movieTitle))
                                    watchedCheck.setChecked(true);
                                else
                                    watchedCheck.setChecked(false);

                                watchlistButton = (ImageButton) dialog.findViewById(R.id.watchlistButton);

                                try {

                                    // A title is on the watchlist when the stored XML holds its
                                    // exact title tag; with no stored XML, contains throws, the
                                    // catch keeps the layout's default image.
                                    if (prefs.getString("MOVIES_XML", null).contains("<title>" + movieTitle + "</title>"))
                                        watchlistButton.setImageResource(R.drawable.star);
                                    else watchlistButton.setImageResource(R.drawable.star_empty);


                                } catch (Exception e1) {


                                }


                                linkGrid.requestFocus();
                                dialog.show();


                                // Reads linkList at click time, so it always sees the list built
                                // by the latest title click.
                                linkGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                                        final List<HashMap<String, String>> linkItems = linkList;

                                        HashMap<String, String> map = new HashMap<String, String>();
                                        map = linkItems.get(position);

                                        String title = map.get(hrefKey);

                                        Log.wtf("DEBUG #### (1) : ", title);


                                        // Only links containing "magnet" need the debrid login
                                        // flag that MainActivity sets at startup; any other link
                                        // goes straight to the player.
                                        if (title.contains("magnet") && !(XmlTemplates.isLoggedIn)) {
                                            Toast.makeText(MovieListings.this, "You must be logged into your Real Debrid please goto setting and login!", Toast.LENGTH_SHORT).show();
                                        } else {

                                            Intent playerIntent = new Intent(MovieListings.this, PlayerActivity.class);

                                            playerIntent.putExtra("key",title);
                                            // The player receives the raw link under "key" with
                                            // link_type "resolve", plus the title, the quality
                                            // label and a fixed referer.
                                            playerIntent.putExtra("link_type","resolve");

                                            playerIntent.putExtra("Title",movieTitle);
                                            playerIntent.putExtra("Quality", map.get(titleKey));
                                            playerIntent.putExtra("referer","https://222i8x.lol/");


                                            startActivity(playerIntent);
                                            // Dismissed after starting the player, so returning
                                            // shows the grid rather than the dialog.
                                            dialog.dismiss();
                                        }
                                    }
                                });


                                // Toggles this title in the MOVIES_XML watchlist and switches the
                                // star to match.
                                watchlistButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        String links = "";

                                        for (HashMap<String, String> map : (ArrayList<HashMap<String, String>>) linkList) {

                                            // Rebuilds each link in the same "url(quality)" form
                                            // the parser split, so a stored entry can be read back
                                            // into the same pairs.
                                            String link = map.get(hrefKey) + "(" + map.get(titleKey) + ")";
                                            links += "<link>" + link + "</link>".replace("null", "");
                                        }

                                        // Fills the template's TITLES, ARRAYS and THUMBS
                                        // placeholders; a null poster becomes an empty thumbnail.
                                        String item = XmlTemplates.template
                                                .replace("TITLES", movieTitle)
                                                .replace("ARRAYS", links)
                                                .replace("THUMBS", poster == null ? "" : poster);



                                        try {
                                            String content = prefs.getString("MOVIES_XML", null);

                                            if (content == null)
                                            {
                                                // With nothing stored yet, this item becomes the
                                                // whole watchlist string.
                                                prefs.edit().putString("MOVIES_XML", item).apply();
                                                watchlistButton.setImageResource(R.drawable.star);
                                                return;
                                            }

                                            // Removal needs the stored text to contain the item
                                            // rebuilt now, byte for byte; if the links or poster
                                            // differ from when it was added, the else branch
                                            // appends a second entry instead.
                                            if (content.contains(item))
                                            {
                                                String cleanResult = content.replace(item, "");
                                                prefs.edit().putString("MOVIES_XML", cleanResult).apply();
                                                watchlistButton.setImageResource(R.drawable.star_empty);
                                            }
                                            else
                                            {

                                                content = content + item;
                                                prefs.edit().putString("MOVIES_XML", content).apply();
                                                watchlistButton.setImageResource(R.drawable.star);
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });


                                // Adds or removes this title in the WATCHED string according to
                                // the box's new state.
                                watchedCheck.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        String content = prefs.getString("WATCHED", null);

                                        if (content == null) content = defaultText;


                                        if (((CompoundButton) view).isChecked() == true) {
                                            // Each title is stored as its own line, e.g. checking
                                            // "A" on a fresh list gives "the_watched_listz\nA\n".
                                            content = content + movieTitle + "\n";
                                            prefs.edit().putString("WATCHED", content).apply();
                                            linkCheck.setVisibility(View.VISIBLE);
                                        } else {
                                            // String.replace drops every occurrence of the line,
                                            // so duplicate entries go away together.
                                            content = content.replace(movieTitle + "\n", "");
                                            prefs.edit().putString("WATCHED", content).apply();
                                            linkCheck.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                });

                            }

                        }

                    });

                }
            }

            @Override
            public void onError(String message) {
                // Any fetch error closes the screen after the toast, so a failed load never leaves
                // an empty grid open.
                Toast.makeText(MovieListings.this,"There was an error please try again later!",Toast.LENGTH_SHORT).show();
                MovieListings.this.finish();

            }
        });

    }

    /**
     * Position of the last clicked title; the search box resets it to 0 when emptied, and each
     * load shows that item's poster.
     */
    int selectedIndex = 0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.movie_layout);

        prefs = getSharedPreferences(this.getPackageName(), MODE_PRIVATE);



        // The URI and CAT_THUMB extras are read from here; the feed URI is used for every later
        // reload.
        Bundle intent = getIntent().getExtras();



        uri = intent.getString("URI");
        catThumb = intent.getString("CAT_THUMB");

        movieGrid = (GridView) findViewById(R.id.movieGridView);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        loadingText = (TextView) findViewById(R.id.textLoading);
        posterView = (ImageView) findViewById(R.id.posterView);

        searchBox = (EditText) findViewById(R.id.editText_searchBox);
        container = (RelativeLayout) findViewById(R.id.searchContainer);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Clearing the box refetches the whole feed through loadMovies rather than
                // clearing the adapter's filter.
                if (s.length() == 0) {
                    selectedIndex = 0;
                    loadMovies();
                } else {
                    searchText = s;
                    // Filtering needs the movieAdapter created by a finished load.
                    // Before then there is none, and the text waits for that load.
                    if (movieAdapter == null) return;
                    // Filtering goes through the adapter's own Filter and leaves movies unchanged.
                    Filter filter = movieAdapter.getFilter();
                    filter.filter(s);

                }


            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        View image_view = findViewById(R.id.buttonPageUp);
        ImageButton prePageButton = (ImageButton) image_view;
        ImageButton nextPageButton = (ImageButton) findViewById(R.id.buttonPageDown);


        // Number of positions each page button moves, 5 unless the preference says otherwise.
        final int pageCount = prefs.getInt("PAGECOUNT",5);

        prePageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int first = movieGrid.getFirstVisiblePosition();
                int newPosition = first - pageCount;

                // Moves back from the first visible item, e.g. first visible 12 with a page count
                // of 5 scrolls to 7.
                movieGrid.smoothScrollToPosition(newPosition);
            }
        });

        View buttonTop = findViewById(R.id.buttonTop);
        ImageButton buttonGoTop = (ImageButton) buttonTop;
        View buttonBot = findViewById(R.id.buttonBottom);
        ImageButton buttonGoBot = (ImageButton) buttonBot;


        buttonGoTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Selection and focus are both set so the grid highlights the first item, not only
                // scrolls to it.
                movieGrid.setSelection(0);
                movieGrid.requestFocus();
                movieGrid.setSelected(true);
            }
        });

        buttonGoBot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The last item the grid shows, also while a search narrows it.
                movieGrid.setSelection(movieGrid.getCount() - 1);
                movieGrid.requestFocus();
                movieGrid.setSelected(true);
            }
        });


        nextPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int last = movieGrid.getLastVisiblePosition();
                int newPosition = last + pageCount;
                // Moves forward from the last visible item, e.g. last visible 20 with a page count
                // of 5 scrolls to 25.
                movieGrid.smoothScrollToPosition(newPosition);

            }
        });

        // First load; the grid listeners only exist once it succeeds.
        loadMovies();

    }

    /**
     * Runs on return, e.g. from the player, to bring the dialog's watched box and the cell mark
     * back in line with the stored WATCHED string.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        String content = prefs.getString("WATCHED", null);

        try
        {
            // Before any title click the checkbox is null and this throws; with no stored string
            // the next contains throws, leaving the box unchecked.
            if (content == null) watchedCheck.setChecked(false);
            if (content.contains(movieTitle))
                watchedCheck.setChecked(true);
            else
                watchedCheck.setChecked(false);
        }
        catch (Exception e)
        {

        }


        try
        {
            // Throws and changes nothing when no cell has been clicked yet or nothing is stored.
            if (content.contains(movieTitle))
                linkCheck.setVisibility(View.VISIBLE);
            else
                linkCheck.setVisibility(View.INVISIBLE);
        }
        catch (Exception e)
        {

        }
    }


    // Iterates a list from its last element to its first.
    public static class ReverseIterable<T> implements Iterable<T> {
        /**
         * Holds the given list itself, so changes to it show up in later iterations.
         */
        private final List<T> items;

        public ReverseIterable(List<T> items) {
            this.items = items;
        }

        /**
         * Factory so callers can write reverseOf(list) inside a for-each loop.
         */
        public static <T> ReverseIterable<T> reverseOf(List<T> items) {
            return new ReverseIterable<T>(items);
        }

        @Override
        public Iterator<T> iterator() {
            // Starting at size places the cursor after the last element, ready to step backwards.
            final ListIterator<T> i = this.items.listIterator(this.items.size());
            return new Iterator<T>() {
                @Override
                public void remove() {
                    // Deletes from the underlying list the element last returned by next.
                    i.remove();
                }

                @Override
                public T next() {
                    // Steps backwards, e.g. a list [a, b, c] yields c, b, a.
                    return i.previous();
                }

                @Override
                public boolean hasNext() {
                    // An empty list reports no elements at once, so the loop body never runs.
                    return i.hasPrevious();
                }
            };
        }
    }
}
