/*
 * Shows one documentary category as a poster grid, built from an XML feed whose URL and thumbnail
 * arrive as intent extras. onCreate wires the search box and scroll buttons and then calls
 * loadEntries, which fetches the feed, turns each item into a title/href/poster map, orders the
 * list by stored preferences and binds it to the grid. Clicking a cell opens a dialog that lists
 * that title's links. Picking a link starts PlayerActivity, while the dialog's star button and
 * checkbox toggle the title in the DOCS_XML and WATCHED preference strings. The static entries,
 * linkList and adapters are shared between these callbacks, and grid positions index
 * EpisodeAdapter.items rather than entries.
 */
package com.zalvonor.documentaries;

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

import com.bumptech.glide.request.RequestListener;
import org.jsoup.parser.Parser;
import app.media.XmlTemplates;
import org.jsoup.Jsoup;

import com.bumptech.glide.Glide;
import com.zalvonor.R;
import com.zalvonor.movies.MovieListings;
import com.zalvonor.player.PlayerActivity;

import com.bumptech.glide.load.DataSource;

import callbacks.LoadCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Objects;

import com.bumptech.glide.load.engine.GlideException;

import adapters.EpisodeAdapter;
import adapters.LinkAdapter;
import common.PageFetcher;

import org.jsoup.nodes.Element;

public class DocsListings extends AppCompatActivity
{
    SharedPreferences prefs;
    /**
     * Each element is a HashMap<String, String> with keys title, href and poster. A new list is
     * built on every successful load and, in reverse-order mode, replaced by a reversed copy.
     */
    public static ArrayList entries;
    /**
     * Rebuilt on every load. The search box filters through it, and its static items list is what
     * grid positions index.
     */
    public static EpisodeAdapter entryAdapter;
    /**
     * Adapter of the link dialog, rebuilt each time a title is opened.
     */
    public static LinkAdapter linkAdapter;
    /**
     * gridView is the main poster grid, and linkGrid is the grid inside the link dialog that is
     * currently open.
     */
    public static GridView gridView, linkGrid;
    TextView countLabel;
    ProgressBar progressBar;
    ImageView posterView;
    EditText searchBox;
    /**
     * uri is the feed URL from the URI extra. thumbUrl comes from CAT_THUMB and replaces the
     * ImageHere placeholder in each poster string.
     */
    String uri, thumbUrl;
    /**
     * Checkbox inside the link dialog. onResume also reads it, and it stays null until a title has
     * been opened.
     */
    CheckBox watchedCheck;
    CharSequence searchQuery;
    ImageButton docsButton;
    /**
     * Watched indicator inside the last clicked grid cell, shown or hidden when the dialog's
     * checkbox changes.
     */
    CheckBox watchedMarker;
    /**
     * Title of the last clicked entry. It is the key for the WATCHED list, the DOCS_XML record and
     * the player's Title extra.
     */
    String selectedTitle;
    /**
     * Map keys shared with the adapters. loadEntries and the link parser also write the same
     * literals directly, so changing a value here alone makes them disagree.
     */
    public static String KEY_TITLE = "title";
    public static String KEY_HREF = "href";
    public static String KEY_POSTER = "poster";
    /**
     * Links of the currently open title, each a map of title (a label such as a quality), href
     * (the stream URL) and poster.
     */
    public static ArrayList linkList;
    /**
     * Position of the poster shown after a load. It is set from the clicked position and reset to
     * 0 when the search box is cleared.
     */
    int selectedIndex = 0;
    boolean searchActive = false;

    /**
     * Fetches the feed at uri asynchronously and rebuilds the grid in the success callback. It is
     * called from onCreate and again whenever the search box is emptied, and each call replaces
     * entries, the adapter and every grid listener.
     */
    public void loadEntries() {
        new PageFetcher(this, uri);
        PageFetcher.fetch(uri, new LoadCallback() {
            @Override
            public void onSuccess(String data)
            {
                // A null body leaves the grid and the progress bar as they were.
                if (data != null) {
                    entries = new ArrayList();
                    // Parse the page as XML
                    Iterable<Element> nodes = Jsoup.parse(data, "", Parser.xmlParser()).select("item");
                    // Iterate through page
                    for (Element node : nodes) {
                        HashMap<String, String> item = new HashMap<String, String>();
                        // Extract title, poster and final link for video
                        Element element = node.select("title").first();
                        Element posterElement = node.select("thumbnail").first();
                        String title = element.text();
                        String poster = posterElement.text();
                        // Poster strings may carry the placeholder ImageHere, which is swapped for
                        // the category thumbnail passed in CAT_THUMB.
                        poster = poster.replace("ImageHere", thumbUrl);
                        String href = node.select("link").toString();
                        // Marker for new titles: "zzzRivers" becomes "*NEW* - Rivers". The marker
                        // is replaced wherever it appears, not only at the start.
                        if (title.contains("zzz")) {
                            title = title.replace("zzz", "*NEW* - ");
                        }
                        item.put("title", title);
                        item.put("href", href);
                        item.put("poster", poster);
                        entries.add(item);

                    }
                    // Check for settings here

                    try{
                        // BACKWARDS set to anything other than "false" reverses the feed order.
                        // Otherwise ATOZ equal to "true" sorts by title, and with neither the feed
                        // order stays. Both settings are stored as strings.
                        if (prefs.getString("BACKWARDS", "false").equals("false")) {
                            String atozToggle = prefs.getString("ATOZ", null);
                            if (atozToggle != null) {
                                if (atozToggle.equals("true")) {
                                    // String.compareTo orders by character code, so uppercase
                                    // comes before lowercase ("Zoo" before "apple"). The *NEW*
                                    // prefix starts with '*', which places new titles ahead of
                                    // titles that start with digits or letters.
                                    Collections.sort(entries, new Comparator<HashMap<String, String>>() {
                                        @Override
                                        public int compare(HashMap<String, String> map1, HashMap<String, String> map2) {
                                            String title1 = Objects.requireNonNull(map1.get("title"));
                                            String title2 = Objects.requireNonNull(map2.get("title"));
                                            return title1.compareTo(title2);
                                        }
                                    });
                                }
                            }
                        }else{
                            // The reversed copy keeps only the three known keys. The old list is
                            // cleared and entries then points at the copy.
                            ArrayList finalList = new ArrayList();
                            // Reverse the list order
                            for (HashMap<String, String> item : (Iterable<HashMap<String, String>>) MovieListings.ReverseIterable.reverseOf(entries)) {
                                HashMap map = new HashMap<String, String>();
                                map.put("title", item.get("title"));
                                map.put("href", item.get("href"));
                                map.put("poster", item.get("poster"));
                                finalList.add(map);
                            }
                            entries.clear();
                            entries = finalList;
                        }
                    }catch(Exception e){}


                    // Grid positions refer to EpisodeAdapter.items, not entries. This
                    // matters while a search filter is active.
                    entryAdapter = new EpisodeAdapter(DocsListings.this, entries);
                    // The count covers the whole feed and is set before any filter, for example
                    // "42 Titles".
                    TextView entryCount = (TextView) findViewById(R.id.titleCount);
                    entryCount.setText(String.valueOf(entries.size() + " Titles"));
                    gridView.setAdapter(entryAdapter);
                    // Both loading indicators are hidden once the grid has data.
                    progressBar.setVisibility(View.INVISIBLE);
                    countLabel.setVisibility(View.INVISIBLE);
                    // An empty feed shows no poster. selectedIndex is 0 on the first load and after the
                    // search box is cleared.
                    if (selectedIndex < entries.size()) Glide.with(DocsListings.this).load((String) ((HashMap) entries.get(selectedIndex)).get("poster")).listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
                        {
                            // Returning false lets Glide place the image, or handle the failure,
                            // in the target itself.
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(GlideException exception, Object model, Target<Drawable> target, boolean isFirstResource)
                        {
                            return false;
                        }
                    }).into(posterView);
                    // Selection by focus (D-pad or keys) only previews the poster. It neither
                    // changes selectedIndex nor opens anything, and position indexes the adapter's
                    // filtered items.
                    gridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                        {
                            ArrayList itemList = EpisodeAdapter.items;
                            HashMap selectedItem = new HashMap();
                            Glide.with(DocsListings.this).load((String) ((HashMap) itemList.get(position)).get(DocsListings.KEY_POSTER)).listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
                                {
                                    return false;
                                }

                                @Override
                                public boolean onLoadFailed(GlideException exception, Object model, Target<Drawable> target, boolean isFirstResource)
                                {
                                    return false;
                                }
                            }).into(posterView);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent)
                        {
                        }


                    });
                    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Remembered so that the dialog's checkbox can show or hide the
                            // watched marker of this exact cell.
                            watchedMarker = (CheckBox)  view.findViewById(R.id.listblock);
                            ArrayList itemList = EpisodeAdapter.items;
                            // Load up the poster
                            selectedIndex = position;
                            Glide.with(DocsListings.this).load((String) ((HashMap) itemList.get(position)).get(DocsListings.KEY_POSTER)).listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
                                {
                                    return false;
                                }

                                @Override
                                public boolean onLoadFailed(GlideException exception, Object model, Target<Drawable> target, boolean isFirstResource)
                                {
                                    return false;
                                }
                            }).into(posterView);
                            HashMap item = new HashMap();
                            item = (HashMap) itemList.get(position);
                            selectedTitle = (String) item.get(KEY_TITLE);
                            String posterLink = (String) item.get(KEY_POSTER);
                            // Titles containing "---" open no dialog, so the click only changes
                            // the poster.
                            if (!selectedTitle.contains("---")) {
                                // Re-parses the stored link markup, and each link element becomes
                                // one playable source.
                                Iterable<Element> nodes = Jsoup.parse((String) item.get(KEY_HREF), "", Parser.xmlParser()).select("link");
                                linkList = new ArrayList();
                                for (Element linkElement : nodes) {
                                    HashMap map = new HashMap();
                                    String title, href;
                                    if (linkElement.text().contains("(")) {
                                        String[] linkParts = linkElement.text().split("\\(");
                                        title = linkParts[1].replace(")", "");
                                        href = linkParts[0];
                                    } else {
                                        // Unlabelled links are numbered from 1 by their place in
                                        // the list, so the third link with no "(" becomes " Link
                                        // 3".
                                        title = " Link " + (linkList.size() + 1);
                                        href = linkElement.text();


                                    }
                                    map.put("title", title);
                                    map.put("href", href);
                                    map.put("poster", posterLink);
                                    linkList.add(map);

                                }
                                //Pop up on click menu
                                final Dialog dialog = new Dialog(DocsListings.this, R.style.LinkDialog);
                                dialog.setContentView(R.layout.link_dialog);
                                // Sized to its content rather than to the theme's default dialog
                                // width.
                                dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                                linkGrid = (GridView) dialog.findViewById(R.id.gridviewcategories);
                                Glide.with(DocsListings.this).load(posterLink).listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
                                    {
                                        return false;
                                    }

                                    @Override
                                    public boolean onLoadFailed(GlideException exception, Object model, Target<Drawable> target, boolean isFirstResource)
                                    {
                                        return false;
                                    }
                                }).into((ImageView) dialog.findViewById(R.id.imploh));
                                TextView titleLabel = dialog.findViewById(R.id.text1);
                                titleLabel.setText(selectedTitle);
                                linkAdapter = new LinkAdapter(DocsListings.this, linkList);
                                linkGrid.setAdapter(linkAdapter);
                                // The dialog layout has its own progress bar, which is hidden
                                // because the links are already parsed.
                                ProgressBar popProgress = (ProgressBar) dialog.findViewById(R.id.progressLoading);
                                popProgress.setVisibility(View.INVISIBLE);
                                watchedCheck = dialog.findViewById(R.id.listblock);
                                // WATCHED is a single string: a fixed header line followed by one
                                // title per line.
                                String watchedList = prefs.getString("WATCHED", null);
                                if (watchedList == null) {
                                    watchedList = "the_watched_listz\n";

                                }
                                // Check if current title is on watched list
                                if (watchedList.contains(selectedTitle)) {
                                    // contains is a substring test on the whole list string, so a
                                    // title that appears inside another watched title also counts
                                    // as watched.
                                    watchedCheck.setChecked(true);
                                } else {
                                    watchedCheck.setChecked(false);

                                }
                                docsButton = (ImageButton) dialog.findViewById(R.id.star_button);
                                try {
                                    // Saved means a stored record has this exact title. When DOCS_XML
                                    // is unset, getString returns null and the call throws. The
                                    // exception is caught, so the button keeps its layout image.
                                    if (prefs.getString("DOCS_XML", null).contains("<title>" + selectedTitle + "</title>")) {
                                        docsButton.setImageResource(R.drawable.fave_on);
                                    } else {
                                        docsButton.setImageResource(R.drawable.fave_off);
                                    }
                                } catch (Exception e) {
                                }
                                // Focus goes to the link grid so that a remote or D-pad lands on
                                // the links once the dialog shows.
                                linkGrid.requestFocus();
                                dialog.show();
                                // Link clicks read linkList, which holds the links of this
                                // dialog's title.
                                linkGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override

                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        ArrayList itemList = linkList;
                                        HashMap finalPick = new HashMap();
                                        finalPick = (HashMap) itemList.get(position);
                                        // The stream URL is read with MovieListings.hrefKey, while
                                        // the label uses this class's KEY_TITLE.
                                        String videoLink = (String) finalPick.get(MovieListings.hrefKey);
                                        Intent go = new Intent(DocsListings.this, PlayerActivity.class);
                                        go.putExtra("key", videoLink);
                                        // PlayerActivity receives the URL as key, link_type
                                        // "resolve", the documentary title and the link label as
                                        // Quality.
                                        go.putExtra("link_type", "resolve");
                                        go.putExtra("Title", selectedTitle);
                                        go.putExtra("Quality", (String) finalPick.get(KEY_TITLE));
                                        startActivity(go);
                                        // Dismissed after the player starts, so going back returns
                                        // to the grid with the dialog closed.
                                        dialog.dismiss();

                                    }
                                });
                                docsButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        HashMap linkMap;
                                        String compiledRecord, titleArray = "";
                                        for (int i = 0; i < linkList.size(); i++) {
                                            linkMap = new HashMap();
                                            linkMap = (HashMap) linkList.get(i);
                                            String href = (String) linkMap.get("href");
                                            String title = (String) linkMap.get("title");
                                            href = href + "(" + title + ")";
                                            href = "<link>" + href + "</link>".replace("null", "");
                                            titleArray = titleArray + href;


                                        }
                                        // XmlTemplates.template supplies the record text. Its
                                        // TITLES, ARRAYS and THUMBS placeholders take the title,
                                        // the joined links and the poster.
                                        compiledRecord = XmlTemplates.template.replace("TITLES", selectedTitle).replace("ARRAYS", titleArray).replace("THUMBS", posterLink);
                                        try {
                                            String docsString = prefs.getString("DOCS_XML", null);
                                            // Toggle behaviour: the first save creates DOCS_XML; a
                                            // saved title (a record with this exact title) is removed;
                                            // otherwise the record is appended.
                                            if (docsString == null) {
                                                prefs.edit().putString("DOCS_XML", compiledRecord).apply();
                                                docsButton.setImageResource(R.drawable.fave_on);
                                            } else {
                                                if (docsString.contains("<title>" + selectedTitle + "</title>")) {
                                                    // Removal deletes text equal to the record just
                                                    // built. The stored record goes only if the title,
                                                    // links and poster build the same string as when it
                                                    // was saved.
                                                    docsString = docsString.replace(compiledRecord, "");
                                                    prefs.edit().putString("DOCS_XML", docsString).apply();
                                                    docsButton.setImageResource(R.drawable.fave_off);
                                                } else {
                                                    prefs.edit().putString("DOCS_XML", docsString + compiledRecord).apply();
                                                    docsButton.setImageResource(R.drawable.fave_on); }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                });
                                watchedCheck.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        // Uses the same header default as the dialog setup, so the
                                        // first change also writes the header line.
                                        String watchedList = prefs.getString("WATCHED", null);
                                        if (watchedList == null) {
                                            watchedList = "the_watched_listz\n";
                                        }
                                        if (((CompoundButton) v).isChecked()) {
                                            // Checking appends the title and a newline, then shows
                                            // the marker in the clicked grid cell.
                                            watchedList = watchedList + selectedTitle + "\n";
                                            prefs.edit().putString("WATCHED", watchedList).apply();
                                            watchedMarker.setVisibility(View.VISIBLE);
                                        } else {
                                            // Unchecking removes every occurrence of the title
                                            // followed by a newline and hides the cell's marker.
                                            watchedList = watchedList.replace(selectedTitle+"\n", "");
                                            prefs.edit().putString("WATCHED", watchedList).apply();
                                            watchedMarker.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }

            // Any fetch failure ends this screen, including a reload after the search box is
            // cleared.
            @Override
            public void onError(String data)
            {
                // FAIL - just return to previous activity
                Toast.makeText(DocsListings.this, "There was an error please try again later!", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why both window calls
        // come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.docs_grid);
        // Opens the private preferences file named after the package. This screen uses the keys
        // BACKWARDS, ATOZ, WATCHED, DOCS_XML and PAGECOUNT.
        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        Bundle extras = getIntent().getExtras();
        // The URL to load
        uri = extras.getString("URI");
        // Thumbnail URL
        thumbUrl = extras.getString("CAT_THUMB");
        gridView = (GridView)this.findViewById(R.id.gridviewentry);
        progressBar = (ProgressBar) findViewById(R.id.progressLoading);
        countLabel = (TextView) findViewById(R.id.textView1);
        posterView = findViewById(R.id.ivLogo);
        // Text box in interface that adjusts the list
        searchBox = findViewById(R.id.searchBox);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {  
                // A non-empty query filters the current adapter in place, once the page is shown.
                // Clearing the box fetches the page again and resets the selection to the first item.
                if (s.length() != 0)
                {
                    searchQuery = s;
                    if (entryAdapter != null) entryAdapter.getFilter().filter(s);

                } else {
                    selectedIndex = 0;
                    loadEntries();}

            }

            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        });
        final ImageButton prevButton = (ImageButton) findViewById(R.id.btPrevious);
        final ImageButton nextButton = (ImageButton) findViewById(R.id.btNext);
        // Read once per creation, with a default of 5, so a changed setting applies the next time
        // the screen opens.
        final int pageCount = prefs.getInt("PAGECOUNT", 5);

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, with first visible position 20 and a page count of 5, the grid
                // scrolls to 15.
                int position = (gridView.getFirstVisiblePosition()) - pageCount;
                gridView.smoothScrollToPosition(position);

            }
        });
        // Listener for next button increases position depending on set value.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, with last visible position 30 and a page count of 5, the grid
                // scrolls to 35.
                int position = (gridView.getLastVisiblePosition()) + pageCount;
                gridView.smoothScrollToPosition(position);
            }
        });
        final ImageButton goToButton = (ImageButton) findViewById(R.id.bt1to100);
        final ImageButton endButton = (ImageButton) findViewById(R.id.btEndAlphabet);
        goToButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Also moves focus to the grid so that key navigation continues from the first
                // cell, and setSelected marks the grid view itself as selected.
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
        loadEntries();
    }



    @Override
    public void onResume()
    {
        super.onResume();
        // Re-reads WATCHED when the screen returns, for example from the player, so that the
        // dialog checkbox and the last clicked cell's marker match the stored list.
        String watchedList = prefs.getString("WATCHED", null);
        // Before any title has been opened, watchedCheck, watchedMarker and selectedTitle are
        // null. A null WATCHED also reaches contains. In these cases the empty catch blocks leave
        // the views unchanged.
        try{
        if(watchedList == null){watchedCheck.setChecked(false);}
        if(watchedList.contains(selectedTitle)){
            watchedCheck.setChecked(true);
        }else{watchedCheck.setChecked(false);}}catch(Exception e){}
        try{
            if(watchedList.contains(selectedTitle)){
                watchedMarker.setVisibility(View.VISIBLE);
            }else{watchedMarker.setVisibility(View.INVISIBLE);
            }}catch(Exception e){}}
    }
