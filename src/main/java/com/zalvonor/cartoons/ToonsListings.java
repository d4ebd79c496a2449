/*
 * Shows the items of one XML feed as a poster grid, opens a dialog of an item's playable links,
 * and keeps favourites and a watched list in SharedPreferences. onCreate reads the feed URI,
 * thumbnail and season title from the Intent, wires the search field and scroll buttons, then
 * calls loadListings. loadListings fetches the feed through PageFetcher; its success callback
 * turns each item into a HashMap of title, link markup and poster, orders the list by the
 * BACKWARDS and ATOZ preferences, and installs the adapter and the grid listeners. Clicking an
 * item parses its link markup into linkItems for the dialog, whose clicks start PlayerActivity and
 * whose controls toggle TOONS_XML and WATCHED entries. The season heart toggles a block in
 * TOONS_SEASONS_XML, and onResume resyncs the watched checkbox and indicator with WATCHED.
 */
package com.zalvonor.cartoons;

import com.bumptech.glide.request.target.Target;

import android.app.Dialog;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.zalvonor.player.PlayerActivity;

import adapters.ListingAdapter;
import callbacks.LoadCallback;
import adapters.LinkAdapter;
import common.PageFetcher;
import app.media.XmlTemplates;

import com.bumptech.glide.load.engine.GlideException;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

public class ToonsListings extends AppCompatActivity {

    /**
     * Static, so every instance of this activity shares the same grids, lists and adapters;
     * listingGrid gets its adapter and listeners in loadListings, and linkGrid is replaced by the
     * grid of each new link dialog.
     */
    public static GridView listingGrid, linkGrid;
    /**
     * Maps built per feed item by loadListings, each holding titleKey, hrefKey and posterKey
     * entries; replaced by a new list on every load, and again when the order is reversed.
     */
    public static ArrayList listingItems;
    /**
     * Links of the most recently clicked item, one map per link with label, href and the item's
     * poster; read by the dialog's click listener and by the favourite button.
     */
    public static ArrayList linkItems;
    public static ListingAdapter listingAdapter;
    public static LinkAdapter linkAdapter;
    /**
     * Opened in onCreate before loadListings first runs; every preference read and write in this
     * class goes through it.
     */
    SharedPreferences prefs;
    /**
     * Feed address from the URI extra; fetched by loadListings and also written into the season
     * favourite block.
     */
    String uri;
    /**
     * Replaces the ImageHere marker in each item thumbnail and fills the THUMBS marker of the
     * season block.
     */
    String catThumb;
    boolean hasLoaded = false;
    /**
     * Map keys shared by listing maps and link maps.
     */
    public static String titleKey = "title";
    public static String hrefKey = "href";
    public static String posterKey = "poster";
    /**
     * Position of the last clicked item in the adapter's list; after a reload it picks the poster
     * preview, and clearing the search resets it to 0.
     */
    int selectedIndex = 0;
    TextView statusText;
    ProgressBar progressBar;
    ImageView posterView;
    /**
     * watchedCheck is the checkbox inside the open link dialog; watchedIndicator is the checkbox
     * found in the clicked grid cell, shown or hidden to mirror it.
     */
    CheckBox watchedCheck, watchedIndicator;
    /**
     * currentTitle is the title of the last clicked item and is the text matched in WATCHED and
     * TOONS_XML; seasonTitle comes from the SEASON_TITLE extra.
     */
    String currentTitle, seasonTitle;
    ImageButton toonsButton, seasonsButton;
    EditText searchField;
    CharSequence searchQuery;


    public ToonsListings() {
    }

    /**
     * Fetches and renders the feed; called once from onCreate and again each time the search field
     * is cleared, so every run rebuilds listingItems, the adapter and all grid listeners.
     */
    public void loadListings() {
        // A PageFetcher is built for this activity and URI before the static fetch is called; the
        // callback reports the page text through onSuccess or a message through onError.
        new PageFetcher(this, uri);
        PageFetcher.fetch(uri, new LoadCallback() {
            @Override
            public void onSuccess(final String html) {
                // A null page produces nothing here: the grid keeps its previous adapter and the
                // progress bar stays visible.
                if (html != null) {
                    listingItems = new ArrayList();

                    // Jsoup's XML parser matches tag names such as item, title, thumbnail and link
                    // as written; each item element becomes one map, in document order.
                    for (Element item : org.jsoup.Jsoup.parse(html, "", org.jsoup.parser.Parser.xmlParser()).select("item")) {
                        HashMap hashMap = new HashMap();

                        Element elementTitle = item.select("title").first();
                        Element elementPoster = item.select("thumbnail").first();

                        final String title = elementTitle.text();
                        // The thumbnail text may carry the ImageHere marker, which is swapped for
                        // the category thumbnail passed in as CAT_THUMB.
                        final String poster = elementPoster.text().replace("ImageHere", catThumb);
                        // toString keeps the markup of every link child, not just its text, so the
                        // map stores for example <link>a(720p)</link> followed by <link>b</link>;
                        // the click handler parses this markup again to build the link list.
                        final String href = item.select("link").toString();

                        String theTitle = title;

                        // Every zzz marker in a title becomes a *NEW* - prefix, so zzzEpisode 4 is
                        // shown as *NEW* - Episode 4.
                        if (title.contains("zzz")) {

                            theTitle = title.replace("zzz", "*NEW* - ");
                        }

                        hashMap.put(titleKey, theTitle);
                        hashMap.put(hrefKey, href);
                        hashMap.put(posterKey, poster);

                        listingItems.add(hashMap);

                    }

                    try {
                        // An absent BACKWARDS preference reads as false and keeps feed order; any
                        // other stored value leads to the reverse branch below.
                        String backwards = prefs.getString("BACKWARDS", "false");

                        if (backwards.equals("false")) {

                            // Sorting happens only with BACKWARDS false and ATOZ exactly true;
                            // String.compareTo orders by UTF-16 code units, so uppercase titles
                            // come before lowercase ones and titles with the *NEW* - prefix sort
                            // ahead of letters and digits.
                            String AtoZ = prefs.getString("ATOZ",null);
                            if (AtoZ!=null&&AtoZ.equals("true"))
                                Collections.sort(listingItems, new Comparator() {
                                    @Override
                                    public int compare(Object o1, Object o2) {

                                        HashMap m1 = (HashMap) o1;
                                        HashMap m2 = (HashMap) o2;

                                        String str1 = (String) m1.get(titleKey);
                                        String str2 = (String) m2.get(titleKey);

                                        // requireNonNull throws on a map without a title, and the
                                        // empty catch after this block swallows it, so the grid is
                                        // still built from listingItems.
                                        Objects.requireNonNull(str1);
                                        Objects.requireNonNull(str2);
                                        return (str1.compareTo(str2));
                                    }
                                });

                        }
                        // BACKWARDS set: rebuild the list in reverse order
                        boolean newestFirst = backwards.equals("false");
                        // Each entry of the reversed view is copied into a fresh map holding only
                        // the three keys, and the copy takes the place of listingItems.
                        if (newestFirst==false){
                            Iterable<HashMap> reversed = (Iterable<HashMap>) MovieListings.ReverseIterable.reverseOf(listingItems);
                            ArrayList newListings = new ArrayList();

                            Iterator iterator = reversed.iterator();


                            while(iterator.hasNext()) {
                                HashMap item = (HashMap)iterator.next();
                                HashMap newListing = new HashMap();
                                newListing.put(titleKey, item.get(titleKey));
                                newListing.put(hrefKey, item.get(hrefKey));
                                newListing.put(posterKey, item.get(posterKey));
                                newListings.add(newListing);
                            }

                            // Clearing the old list is harmless because the copy holds its own map
                            // objects.
                            listingItems.clear();
                            listingItems = newListings;

                        }
                    }catch(Exception e){
                    }


                    // A new adapter is made on every load, so the search listener's filter calls
                    // always reach the adapter of the latest load.
                    listingAdapter = new ListingAdapter(ToonsListings.this, listingItems);
                    listingGrid.setAdapter(listingAdapter);

                    // Both indicators are hidden only once a page has arrived; on error the
                    // activity finishes instead.
                    progressBar.setVisibility(View.INVISIBLE);
                    statusText.setVisibility(View.INVISIBLE);
                    // The preview shows the item at selectedIndex, if the list has one. Search
                    // clears reset it to 0 before reloading.
                    if (selectedIndex < listingItems.size()) Glide.with(ToonsListings.this)
                            .load((String) ((HashMap) listingItems.get(selectedIndex)).get(posterKey))
                            .listener(new com.bumptech.glide.request.RequestListener() {
                                @Override
                                public boolean onResourceReady(Object resource, Object model, Target target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                    return handleReady((Drawable) resource, model, target, dataSource, isFirstResource);
                                }
                                @Override
                                public boolean onLoadFailed(GlideException exception, Object model, Target target, boolean isFirstResource) {
                                    return false;
                                }
                                // handleReady returns false, like onLoadFailed, so Glide carries
                                // on with its normal handling and sets the image into the target
                                // itself; the same listener shape repeats for each poster load
                                // below.
                                public boolean handleReady(Drawable resource, Object model, Target target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                    return false;
                                }
                            }).into(posterView);
                    // Moving the selection with keys only swaps the preview poster; clicks are
                    // handled separately below.
                    listingGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                            // Positions index ListingAdapter.items, the list the adapter
                            // exposes, not listingItems.
                            ArrayList listings = ListingAdapter.items;
                            HashMap hashMap = new HashMap();

                            final String poster = (String) ((HashMap) listings.get(position)).get(posterKey);

                            Glide.with(ToonsListings.this)
                                    .load(poster)
                                    .listener(new com.bumptech.glide.request.RequestListener() {
                                        @Override
                                        public boolean onResourceReady(Object resource, Object model, Target target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                            return handleReady((Drawable) resource, model, target, dataSource, isFirstResource);
                                        }
                                        @Override
                                        public boolean onLoadFailed(GlideException exception, Object model, Target target, boolean isFirstResource) {
                                            return false;
                                        }
                                        public boolean handleReady(Drawable resource, Object model, Target target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                            return false;
                                        }
                                    }).into(posterView);

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

                    // Opens the link dialog for the clicked item
                    listingGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                            // R.id.checkboxBig is looked up in the clicked cell's view, not the
                            // dialog; the watched listener and onResume change its visibility
                            // later, so it stays tied to the last clicked cell.
                            watchedIndicator = view.findViewById(R.id.checkboxBig);

                            final ArrayList listings = ListingAdapter.items;
                            // Remembered so a later reload previews this position again.
                            selectedIndex = position;

                            // The preview switches to the clicked item's poster before any dialog
                            // opens.
                            Glide.with(ToonsListings.this)
                                    .load((String) ((HashMap)(listings).get(position)).get(posterKey))
                                    .listener(new com.bumptech.glide.request.RequestListener() {
                                        @Override
                                        public boolean onResourceReady(Object resource, Object model, Target target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                            return handleReady((Drawable) resource, model, target, dataSource, isFirstResource);
                                        }
                                        @Override
                                        public boolean onLoadFailed(GlideException exception, Object model, Target target, boolean isFirstResource) {
                                            return false;
                                        }
                                        public boolean handleReady(Drawable resource, Object model, Target target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                            return false;
                                        }
                                    }).into(posterView);

                            // The clicked item's map is held in hashMap until the link loop below
                            // reuses the variable for each new link map.
                            HashMap hashMap = new HashMap();
                            hashMap = (HashMap) listings.get(position);

                            currentTitle = (String) hashMap.get(titleKey);
                            final String poster = (String) hashMap.get(posterKey);


                            // Titles containing --- get only the preview update and the
                            // selectedIndex change; no link list or dialog is built for them.
                            if (!currentTitle.contains("---")) {

                                // Parses the link markup saved under hrefKey at load time back
                                // into link elements, one per link the feed item had.
                                Elements links = org.jsoup.Jsoup.parse((String) hashMap.get(hrefKey), "", org.jsoup.parser.Parser.xmlParser()).select("link");

                                linkItems = new ArrayList();
                                for (Element e : links) {

                                    hashMap = new HashMap();
                                    String title;
                                    String href;

                                    // Text with a parenthesis is split at each (: the first piece
                                    // is the URL and the second, minus any ), is the label, so
                                    // a(720p) gives href a and label 720p. Without one the whole
                                    // text is the URL and the label is the link's 1-based
                                    // position, so a link in third place is named " Link 3" with a
                                    // leading space.
                                    if (e.text().contains("(")) {
                                        String[] split = e.text().split("\\(");

                                        title = split[1].replace(")", "");

                                        href = split[0];
                                    } else {
                                        title = " Link " + (linkItems.size() + 1);
                                        href = e.text();
                                    }

                                    hashMap.put(titleKey, title);
                                    hashMap.put(hrefKey, href);
                                    hashMap.put(posterKey, poster);

                                    linkItems.add(hashMap);
                                }

                                //Link Dialog

                                final Dialog dialog = new Dialog(ToonsListings.this, R.style.LinkDialog);

                                dialog.setContentView(R.layout.dialog_links_toons);

                                Window window = dialog.getWindow();

                                window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

                                // linkGrid now points at this dialog's grid, replacing the one
                                // from any earlier dialog.
                                linkGrid = dialog.findViewById(R.id.grid_dialog);
                                Glide.with(ToonsListings.this).
                                        load(poster).
                                        listener(new com.bumptech.glide.request.RequestListener() {
                                            @Override
                                            public boolean onResourceReady(Object resource, Object model, Target target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                                return handleReady((Drawable) resource, model, target, dataSource, isFirstResource);
                                            }
                                            @Override
                                            public boolean onLoadFailed(GlideException exception, Object model, Target target, boolean isFirstResource) {
                                                return false;
                                            }
                                            public boolean handleReady(Drawable resource, Object model, Target target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                                return false;
                                            }
                                        }).into((ImageView) dialog.findViewById(R.id.imv));

                                TextView dialogTitle = dialog.findViewById(R.id.textViewCheckForVersion);
                                dialogTitle.setText(currentTitle);


                                // linkAdapter is rebuilt over the freshly parsed linkItems for
                                // each dialog.
                                linkAdapter = new LinkAdapter(ToonsListings.this, linkItems);
                                linkGrid.setAdapter(linkAdapter);

                                ProgressBar progressBar = dialog.findViewById(R.id.progressBarListings);
                                progressBar.setVisibility(View.INVISIBLE);

                                // Watched state of the current title
                                watchedCheck = dialog.findViewById(R.id.checkboxBig);

                                // With no WATCHED value yet, the list starts from the header
                                // the_watched_listz and a newline, the same start the checkbox
                                // listener uses when it first writes.
                                String watched = prefs.getString("WATCHED", null);
                                if (watched == null) {
                                    watched = "the_watched_listz\n";
                                }

                                // A plain substring test on the stored text: after Foo has been
                                // ticked, WATCHED reads the_watched_listz, newline, Foo, newline,
                                // and Foo opens checked.
                                if (watched.contains(currentTitle)) {
                                    watchedCheck.setChecked(true);
                                } else {
                                    watchedCheck.setChecked(false);
                                }

                                toonsButton = dialog.findViewById(R.id.buttonForToons);

                                try {
                                    // The heart is filled when TOONS_XML holds a title element
                                    // with exactly this title; when nothing is stored, getString
                                    // returns null, the call throws, and the empty catch leaves
                                    // the layout's own image.
                                    if (prefs.getString("TOONS_XML", null).contains("<title>" + currentTitle + "</title>")) {

                                        toonsButton.setImageResource(R.drawable.heart);

                                    } else {

                                        toonsButton.setImageResource(R.drawable.heart_grey);
                                    }
                                } catch (Exception e) {
                                }

                                // Focus moves to the link grid before the dialog shows, so key
                                // navigation starts inside the list of links.
                                linkGrid.requestFocus();
                                dialog.show();

                                // Each click plays one link: its href goes to PlayerActivity as
                                // key with link_type resolve, along with the item title and the
                                // link label as Quality, and then the dialog closes.
                                linkGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        HashMap hashMap = new HashMap();

                                        hashMap = (HashMap) linkItems.get(position);

                                        // The href is read with MovieListings.hrefKey as the key,
                                        // while the label uses this class's titleKey.
                                        final String key = (String) hashMap.get(MovieListings.hrefKey);

                                        Intent intent = new Intent(ToonsListings.this, PlayerActivity.class);
                                        intent.putExtra("key", key);
                                        intent.putExtra("link_type", "resolve");
                                        intent.putExtra("Title", currentTitle);
                                        intent.putExtra("Quality", (String) hashMap.get(titleKey));
                                        startActivity(intent);
                                        dialog.dismiss();

                                    }
                                });

                                toonsButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        // Rebuilds each link in the href(label) form the click
                                        // handler splits, so href a with label 720p is written as
                                        // <link>a(720p)</link> and parses back to the same href
                                        // and label.
                                        String arrays = "";

                                        for (HashMap mapy : (ArrayList<HashMap>) linkItems) {
                                            String href = (String) mapy.get(hrefKey);
                                            String title = mapy.get(titleKey) + "";

                                            String element = href + "(" + title + ")";

                                            arrays = arrays + "<link>" + element + "</link>".replace("null", "");
                                        }

                                        final String arraysToWrite = arrays;
                                        // The template's TITLES, ARRAYS and THUMBS markers take
                                        // this item's title, its link elements and its poster,
                                        // giving one favourite block.
                                        String xml = XmlTemplates.template
                                                .replace("TITLES", currentTitle)
                                                .replace("ARRAYS", arraysToWrite)
                                                .replace("THUMBS", poster);


                                        try {
                                            String toonsXML = prefs.getString("TOONS_XML", null);

                                            // There are three cases: with nothing stored, the
                                            // block becomes the whole value; if this block is
                                            // stored, it is removed; otherwise it is
                                            // appended.
                                            if (toonsXML == null) {

                                                // apply writes the preference in the background; the
                                                // button image changes at once to match the new
                                                // state.
                                                prefs.edit().putString("TOONS_XML", xml).apply();

                                                toonsButton.setImageResource(R.drawable.heart);

                                            } else if (toonsXML.contains(xml)) {

                                                // Removal replaces the exact copy of the freshly
                                                // built block found above.
                                                String xmlRemoved = toonsXML.replace(xml, "");

                                                prefs.edit().putString("TOONS_XML", xmlRemoved).apply();

                                                toonsButton.setImageResource(R.drawable.heart_grey);

                                            } else {

                                                // Appending keeps earlier favourites; blocks are
                                                // concatenated in the order they were added.
                                                prefs.edit().putString("TOONS_XML", toonsXML + xml).apply();

                                                toonsButton.setImageResource(R.drawable.heart);

                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                                // Ticking appends the title and a newline to WATCHED and shows the
                                // clicked cell's indicator; unticking removes every occurrence of
                                // the title plus newline and hides it, so the_watched_listz, Foo
                                // after unticking Foo is back to just the header line.
                                watchedCheck.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        String watched = prefs.getString("WATCHED", null);
                                        if (watched == null) {
                                            watched = "the_watched_listz\n";
                                        }

                                        // A CheckBox toggles before its click listener runs, so
                                        // checked here means the user has just ticked the box.
                                        boolean checked = ((CompoundButton) v).isChecked();

                                        if (checked) {
                                            watched = watched + currentTitle + "\n";

                                            prefs.edit().putString("WATCHED", watched).apply();

                                            watchedIndicator.setVisibility(View.VISIBLE);
                                        } else {
                                            watched = watched.replace(currentTitle + "\n", "");

                                            prefs.edit().putString("WATCHED", watched).apply();

                                            watchedIndicator.setVisibility(View.INVISIBLE);
                                        }

                                    }
                                });
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(final String error) {

                // Any fetch error shows a toast and closes this activity.
                Toast.makeText(ToonsListings.this, "There was an error please try again later!", Toast.LENGTH_SHORT).show();
                finish();
            }
        });

        // Add Season Favorite

        seasonsButton = findViewById(R.id.favoWatchButton);

        // This is outside the callback, so it runs on every call to loadListings whatever the
        // fetch result; with no TOONS_SEASONS_XML stored, the null value throws and the empty
        // catch keeps the layout image.
        try {
            if (prefs.getString("TOONS_SEASONS_XML", null).contains("<title>" + seasonTitle + "</title>")) {

                seasonsButton.setImageResource(R.drawable.heart);

            } else {

                seasonsButton.setImageResource(R.drawable.heart_grey);
            }
        } catch (Exception e) {
        }

        // Setting the listener on each reload replaces the previous one, so one click still
        // toggles the block once.
        seasonsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // The season block keeps the title and feed URI as they are (spaces included), so
                // the title test above and the block test below find it, and the removal branch
                // drops this exact block.
                String xmlSeason = XmlTemplates.template
                        .replace("TITLES", seasonTitle)
                        .replace("ARRAYS", "<link>" + uri + "</link>")
                        .replace("THUMBS", catThumb);


                // Same three cases as the item heart, keyed on the season block: store it alone,
                // remove it, or append it.
                try {
                    String xmlSavedSeasons = prefs.getString("TOONS_SEASONS_XML", null);

                    if (xmlSavedSeasons == null) {

                        prefs.edit().putString("TOONS_SEASONS_XML", xmlSeason).apply();

                        seasonsButton.setImageResource(R.drawable.heart);

                    } else if (xmlSavedSeasons.contains(xmlSeason)) {

                        // Only an exact copy of the block built above is removed.
                        String xmlRemovedSeason = prefs.getString("TOONS_SEASONS_XML", null).replace(xmlSeason, "");

                        prefs.edit().putString("TOONS_SEASONS_XML", xmlRemovedSeason).apply();

                        seasonsButton.setImageResource(R.drawable.heart_grey);

                    } else {

                        prefs.edit().putString("TOONS_SEASONS_XML", xmlSavedSeasons + xmlSeason).apply();

                        seasonsButton.setImageResource(R.drawable.heart);

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title feature must be requested before setContentView adds content, which is why
        // these calls come first; FLAG_FULLSCREEN hides the status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_listings);

        // Preferences file named after the package and private to the app; both loadListings and
        // onResume read it.
        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

        Bundle extras = getIntent().getExtras();
        // getExtras is used without a null check, so this activity has to be started with the URI,
        // CAT_THUMB and SEASON_TITLE extras.
        uri = extras.getString("URI");

        catThumb = extras.getString("CAT_THUMB");

        seasonTitle = extras.getString("SEASON_TITLE");

        listingGrid = (GridView) findViewById(R.id.gridListings);
        progressBar = (ProgressBar) findViewById(R.id.progressBarListings);
        statusText = (TextView) findViewById(R.id.statusTextListings);
        posterView = (ImageView) findViewById(R.id.imageView_link);
        searchField = (EditText) findViewById(R.id.editTextSearchListings);

        searchField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Clearing the field refetches the whole feed and resets selectedIndex so the
                // preview shows the first item; other text filters the current adapter, which
                // exists only after the first successful load.
                int length = s.length();
                if (length == 0) {
                    selectedIndex = 0;
                    loadListings();
                } else {

                    searchQuery = s;
                    if (listingAdapter != null) listingAdapter.getFilter().filter(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
        });

        ImageButton previousPage = findViewById(R.id.buttonPrev);
        ImageButton nextPage = findViewById(R.id.buttonNext);

        // How many positions the page buttons move beyond the visible range, read once here and 5
        // when PAGECOUNT is unset.
        final int pageCount = prefs.getInt("PAGECOUNT", 5);

        previousPage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Targets pageCount positions above the first visible one; with the first visible
                // at 12 and pageCount 5, the grid scrolls toward position 7.
                int position = listingGrid.getFirstVisiblePosition() - pageCount;

                listingGrid.smoothScrollToPosition(position);
            }
        });

        nextPage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Targets pageCount positions past the last visible one, for example 20 + 5 = 25.
                int position = listingGrid.getLastVisiblePosition() + pageCount;

                listingGrid.smoothScrollToPosition(position);
            }

        });

        ImageButton top = (ImageButton) findViewById(R.id.buttonTop);
        ImageButton bottom = (ImageButton) findViewById(R.id.buttonBottom);

        top.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // setSelection then focus makes position 0 the selected item in the grid.
                listingGrid.setSelection(0);
                listingGrid.requestFocus();
                listingGrid.setSelected(true);
            }

        });

        bottom.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The last item the grid shows, also while a search narrows it.
                listingGrid.setSelection(listingGrid.getCount() - 1);
                listingGrid.requestFocus();
                listingGrid.setSelected(true);
            }

        });

        // The first load runs last, after prefs and every view field are set, since the callback
        // and the season heart use them.
        loadListings();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the dialog checkbox and the last clicked cell's indicator from WATCHED when
        // the activity comes back, for example after PlayerActivity.
        String watched = prefs.getString("WATCHED",null);

        try {

            if (watched==null){
                watchedCheck.setChecked(false);
            }

            // Before the first dialog opens, watchedCheck and currentTitle are null, and with no
            // WATCHED value the contains call throws; each empty catch absorbs this so resuming
            // carries on.
            if (watched.contains(currentTitle)) {
                watchedCheck.setChecked(true);
            } else {
                watchedCheck.setChecked(false);
            }
        }catch(Exception e){
        }
        try{
            // The second block mirrors the same watched state onto the last clicked cell's
            // indicator.
            if (watched.contains(currentTitle)) {
                watchedIndicator.setVisibility(View.VISIBLE);
            } else {

                watchedIndicator.setVisibility(View.INVISIBLE);
            }
        }catch(Exception e){
        }

    }
}
