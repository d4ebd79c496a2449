/*
 * Lists stand-up titles from an XML feed and plays a chosen link. loadTitles fetches the feed,
 * turns each item into a map of title, href and poster, orders the list by the BACKWARDS and ATOZ
 * prefs, and binds it to a grid whose selection drives a poster preview. A click on a title parses
 * that item's stored link elements into one entry per link and opens a dialog listing them;
 * picking an entry starts PlayerActivity. The dialog's heart button and checkbox toggle the title
 * in the STANDUP_XML and WATCHED prefs. The lists and adapters live in static fields, and the grid
 * listeners look rows up in EpisodeAdapter.items.
 */
package com.zalvonor.standup;

import adapters.EpisodeAdapter;
import adapters.LinkAdapter;
import common.PageFetcher;

import android.app.Dialog;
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

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import callbacks.LoadCallback;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zalvonor.R;
import com.zalvonor.movies.MovieListings;
import com.zalvonor.player.PlayerActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Objects;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

import app.media.XmlTemplates;

public class StandUpListings extends AppCompatActivity {

    /**
     * The full parsed feed, rebuilt by every loadTitles call and possibly replaced by a reversed
     * copy.
     */
    public static ArrayList<HashMap<String, String>> items;
    public static GridView gridView;
    /**
     * Link entries of the most recently clicked title; the dialog's click listener reads them by
     * position.
     */
    public static ArrayList<HashMap<String, String>> episodes;
    public static EpisodeAdapter adapter;
    public static LinkAdapter linkAdapter;
    public static GridView linkGrid;
    String currentTitle;
    /**
     * These keys equal the literals used when the maps are built, so either form finds the same
     * value.
     */
    public static String titleKey = "title";
    public static String posterKey = "poster";
    public static String hrefKey = "href";
    // The section's image (the Standup Favourites tile's) stands in for "ImageHere".
    String imageBase = XmlTemplates.baseUrl + "/api/Images/thumbnails%20standup%20comedy.jpg";
    ProgressBar progressBar;
    SharedPreferences prefs;
    boolean showingLinks = false;
    /**
     * Position of the last clicked row; it is reset to 0 when the search box is cleared.
     */
    int selectedIndex = 0;
    EditText searchBox;
    CharSequence query;
    TextView countLabel;
    ImageView posterView;
    /**
     * Checkbox of the most recently opened dialog; onResume brings it back in line with WATCHED.
     */
    CheckBox watchedBoxDialog;
    boolean linksLoaded = false;
    /**
     * Marker view inside the last clicked grid cell, shown or hidden when the watched state
     * changes.
     */
    CheckBox watchedCheck;
    ImageButton favoriteButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.stand_up_layout);
        // Prefs file named after the package, holding PAGECOUNT, BACKWARDS, ATOZ, WATCHED and
        // STANDUP_XML.
        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        gridView = findViewById(R.id.standUpGrid);
        progressBar = findViewById(R.id.progressBarA);
        countLabel = findViewById(R.id.countLabel);
        posterView = findViewById(R.id.poster2);
        searchBox = findViewById(R.id.searchBoxA);

        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Clearing the box fetches the whole feed again and builds a new adapter, rather
                // than clearing the filter.
                if (charSequence.length() == 0) {
                    selectedIndex = 0;
                    loadTitles();
                } else {
                    query = charSequence;
                    // Before the first load finishes there is no adapter, so typing filters
                    // nothing.
                    if (adapter != null) {
                        adapter.getFilter().filter(charSequence);
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        ImageButton previousPage = findViewById(R.id.linksBackwards);
        ImageButton nextPage = findViewById(R.id.linksForWard);
        // Read once here, so a changed PAGECOUNT only applies the next time this screen is
        // created.
        int pageAmount = prefs.getInt("PAGECOUNT", 5);
        previousPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Scrolls back by pageAmount rows from the first visible one: with first visible
                // 12 and pageAmount 5, the target is 7.
                int scrollTo = gridView.getFirstVisiblePosition() - pageAmount;
                gridView.smoothScrollToPosition(scrollTo);
            }
        });

        nextPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Scrolls forward past the last visible one: with last visible 20 and pageAmount
                // 5, the target is 25.
                int scrollTo = gridView.getLastVisiblePosition() + pageAmount;
                gridView.smoothScrollToPosition(scrollTo);
            }
        });

        ImageButton toFirstButton = findViewById(R.id.toFirstButton);
        ImageButton toLastButton = findViewById(R.id.toLastButton);
        toFirstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setSelection jumps without animation, and focusing the grid lets key navigation
                // continue from the first item.
                gridView.setSelection(0);
                gridView.requestFocus();
                gridView.setSelected(true);
            }
        });

        toLastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The last item the grid shows, also while a search narrows it.
                int scrollTo = gridView.getCount() - 1;
                gridView.setSelection(scrollTo);
                gridView.requestFocus();
                gridView.setSelected(true);
            }
        });
        loadTitles();
    }

    public void loadTitles() {
        new PageFetcher(this, XmlTemplates.titlesUrl);
        // A null result does nothing, so the progress bar and count label stay showing.
        PageFetcher.fetch(XmlTemplates.titlesUrl, new LoadCallback() {
            @Override
            public void onSuccess(String result) {
                if (result != null) {

                    items = new ArrayList<HashMap<String, String>>();
                    // The XML parser is needed because jsoup's HTML parser treats link as an empty
                    // tag and would drop its text.
                    Document doc = Jsoup.parse(result, "", Parser.xmlParser());
                    Elements details = doc.select("item");

                    for (Element entry : details) {

                        HashMap<String, String> listings = new HashMap<>();
                        Element title = entry.select("title").first();
                        Element posterS = entry.select("thumbnail").first();
                        String posterList = posterS.text();
                        // href holds the outer XML of every link element in the item, not a URL;
                        // the click handler parses it again to build the link list.
                        String href = entry.select("link").toString();
                        String heading = title.text();
                        String poster = posterS.text();
                        // "ImageHere" becomes the section image, imageBase.
                        try {
                            poster = posterList.replace("ImageHere", imageBase);
                        } catch (Exception ignored) {
                            poster = posterS.text();
                        }

                        // A zzz marker anywhere in the title becomes a label, so zzzSome Show is
                        // shown as *NEW* - Some Show.
                        if (heading.contains("zzz")) {
                            heading = heading.replace("zzz", "*NEW* - ");
                        }

                        listings.put("title", heading);
                        listings.put("href", href);
                        listings.put("poster", poster);
                        items.add(listings);
                    }

                    try {
                        // Both prefs are stored as strings. Any BACKWARDS value other than false
                        // reverses the feed and ignores ATOZ. Otherwise the list is sorted only
                        // when ATOZ is exactly true, and a missing ATOZ keeps the feed order.
                        String backwards = prefs.getString("BACKWARDS", "false");
                        if (backwards.equals("false")) {
                            String atoz = prefs.getString("ATOZ", null);
                            if (atoz != null) {
                                if (atoz.equals("true")) {
                                    Collections.sort(items, new Comparator() {
                                        @Override
                                        public int compare(Object o1, Object o2) {
                                            HashMap<String, String> map1 = (HashMap<String, String>) o1;
                                            HashMap<String, String> map2 = (HashMap<String, String>) o2;
                                            String firstVal = map1.get("title");
                                            Objects.requireNonNull(firstVal);
                                            String secondVal = map2.get("title");
                                            Objects.requireNonNull(secondVal);
                                            return firstVal.compareTo(secondVal);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Copies each map into a new list in the order given by
                            // MovieListings.ReverseIterable, and items then points at the copy, so
                            // a feed of A, B, C shows C, B, A.
                            ArrayList<HashMap<String, String>> reverseList = new ArrayList<>();
                            Iterable<HashMap<String, String>> iterable = MovieListings.ReverseIterable.reverseOf(items);
                            for (HashMap<String, String> item : iterable) {
                                HashMap<String, String> temp = new HashMap<>();
                                temp.put("title", item.get("title"));
                                temp.put("href", item.get("href"));
                                temp.put("poster", item.get("poster"));
                                reverseList.add(temp);
                            }
                            items.clear();
                            items = reverseList;
                        }
                    } catch (Exception ignored) {
                    }

                    adapter = new EpisodeAdapter(StandUpListings.this, items);
                    TextView itemCount = findViewById(R.id.countView);
                    // For example, 42 parsed items show as 42 Titles.
                    itemCount.setText(String.valueOf(items.size() + " Titles"));
                    gridView.setAdapter(adapter);
                    progressBar.setVisibility(View.INVISIBLE);
                    countLabel.setVisibility(View.INVISIBLE);
                    // selectedIndex survives reloads, so the preview shows the last clicked
                    // position in the new order. An empty feed previews nothing.
                    String pic = selectedIndex < items.size() ? items.get(selectedIndex).get("poster") : null;
                    // Both listener methods return false, so Glide still puts the image, or
                    // handles the failure, on posterView itself.
                    Glide.with(StandUpListings.this).load(pic).listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    }).into(posterView);

                    // Moving the selection, for example with keys, only updates the preview and
                    // leaves selectedIndex unchanged.
                    gridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int index, long l) {

                            ArrayList<HashMap<String, String>> data = EpisodeAdapter.items;

                            HashMap<String, String> listings = new HashMap<>();
                            String poster = data.get(index).get(posterKey);
                            Glide.with(StandUpListings.this).load(poster).listener(new RequestListener<Drawable>() {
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
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });

                    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                            // Kept so the dialog's watched checkbox can show or hide this cell's
                            // marker.
                            watchedCheck = view.findViewById(R.id.listblock);

                            ArrayList<HashMap<String, String>> data = EpisodeAdapter.items;

                            // Remembered so that a later reload previews the same position.
                            selectedIndex = i;
                            String poster = data.get(i).get(posterKey);
                            Glide.with(StandUpListings.this).load(poster).listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    return false;
                                }
                            }).into(posterView);

                            String link;
                            String posterURL;
                            HashMap<String, String> listings = new HashMap<>();
                            listings = data.get(i);
                            // Held in a field because the dialog listeners and onResume read it
                            // after this method returns.
                            currentTitle = listings.get(titleKey);
                            posterURL = listings.get(posterKey);

                            // Titles containing "---" are separators and open no dialog
                            if (!currentTitle.contains("---")) {

                                link = listings.get(hrefKey);
                                // Parses the stored outer XML again; each link element becomes one
                                // dialog entry.
                                Document doc = Jsoup.parse(link, "", Parser.xmlParser());
                                Elements details = doc.select("link");

                                episodes = new ArrayList<HashMap<String, String>>();
                                for (Element linkRef : details) {

                                    HashMap<String, String> extras = new HashMap<>();
                                    String episodeLinks;
                                    String qualityLabels;
                                    String links = linkRef.text();

                                    // The text before the first ( is the link, and the next part
                                    // minus its ) is the label. So abc(720p) gives abc and 720p,
                                    // while a(b)(c) gives a and b and drops the rest.
                                    if (links.contains("(")) {
                                        String[] split = links.split("\\(");
                                        episodeLinks = split[0];
                                        qualityLabels = split[1].replace(")", "");
                                    } else {
                                        // An unlabelled link is numbered by its place among all
                                        // entries so far, with a leading space, so an unlabelled
                                        // third entry reads  Link 3.
                                        qualityLabels = " Link " + (episodes.size() + 1);
                                        episodeLinks = linkRef.text();
                                    }

                                    extras.put("title", qualityLabels);
                                    extras.put("href", episodeLinks);
                                    extras.put("poster", posterURL);
                                    episodes.add(extras);
                                }

                                // A new dialog is built on every click and sized to its content.
                                Dialog dialog = new Dialog(StandUpListings.this, R.style.TranslucentDialog);
                                dialog.setContentView(R.layout.quality_overlay);
                                Window window = dialog.getWindow();

                                window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                                linkGrid = dialog.findViewById(R.id.linkGrid);
                                Glide.with(StandUpListings.this).load(posterURL).listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        return false;
                                    }
                                }).into((ImageView) dialog.findViewById(R.id.header_image));

                                TextView title = dialog.findViewById(R.id.header_title);
                                title.setText(currentTitle);
                                linkAdapter = new LinkAdapter(StandUpListings.this, episodes);
                                linkGrid.setAdapter(linkAdapter);
                                ProgressBar progressLoad = dialog.findViewById(R.id.progressBarA);
                                progressLoad.setVisibility(View.INVISIBLE);
                                watchedBoxDialog = dialog.findViewById(R.id.watchedBox);
                                // A missing WATCHED value gets a default header line. The check is
                                // a substring match, so a watched title Bobby also ticks the box
                                // for Bob.
                                String watchedList = prefs.getString("WATCHED", null);
                                if (watchedList == null) {
                                    watchedList = "the_watched_listz\n";
                                }

                                if (watchedList.contains(currentTitle)) {
                                    watchedBoxDialog.setChecked(true);
                                } else {
                                    watchedBoxDialog.setChecked(false);
                                }

                                favoriteButton = dialog.findViewById(R.id.favorites);

                                try {
                                    String currentFavorites = prefs.getString("STANDUP_XML", null);
                                    // The title counts as a favourite when STANDUP_XML contains it
                                    // inside title tags. With no STANDUP_XML at all the call
                                    // throws, and the catch keeps the layout's icon.
                                    if (currentFavorites.contains("<title>" + currentTitle + "</title>")) {
                                        favoriteButton.setImageResource(R.drawable.ic_favorite_24dp);
                                    } else {
                                        favoriteButton.setImageResource(R.drawable.ic_favorite_border_24dp);
                                    }
                                } catch (Exception ignored) {
                                }

                                linkGrid.requestFocus();
                                dialog.show();
                                linkGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                        HashMap<String, String> extras = new HashMap<>();
                                        extras = episodes.get(i);
                                        // The entries were stored under "href", the key
                                        // MovieListings.hrefKey holds.
                                        String link = extras.get(MovieListings.hrefKey);
                                        Intent intent = new Intent(StandUpListings.this, PlayerActivity.class);
                                        // PlayerActivity receives the link under key, resolve as
                                        // link_type, and the title and quality label; the dialog
                                        // then closes.
                                        intent.putExtra("key", link);
                                        intent.putExtra("link_type", "resolve");
                                        intent.putExtra("Title", currentTitle);
                                        intent.putExtra("Quality", extras.get(titleKey));
                                        startActivity(intent);
                                        dialog.dismiss();
                                    }
                                });

                                favoriteButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        String linksArray = "";
                                        // Rebuilds each entry in the href(title) form that the
                                        // parser splits, so an unlabelled entry comes back as abc(
                                        // Link 2).
                                        for (HashMap<String, String> stuff : episodes) {
                                            String link = stuff.get("href") + "(" + stuff.get("title") + ")";
                                            String links = "<link>" + link + "</link>".replace("null", "");
                                            linksArray += links;
                                        }
                                        // Fills the TITLES, ARRAYS and THUMBS placeholders of
                                        // XmlTemplates.template.
                                        String xml = XmlTemplates.template.replace("TITLES", currentTitle).replace("ARRAYS", linksArray).replace("THUMBS", posterURL);

                                        try {
                                            String favorites = prefs.getString("STANDUP_XML", null);
                                            // Works as a toggle on the exact fragment: the first
                                            // favourite creates the pref, a fragment already
                                            // present is removed, and anything else is appended.
                                            // Removal only finds a fragment built from the same
                                            // title, links and poster.
                                            if (favorites == null) {
                                                prefs.edit()
                                                        .putString("STANDUP_XML", xml)
                                                        .apply();
                                                favoriteButton.setImageResource(R.drawable.ic_favorite_24dp);
                                            } else if (favorites.contains(xml)) {
                                                favorites = favorites.replace(xml, "");
                                                prefs.edit()
                                                        .putString("STANDUP_XML", favorites)
                                                        .apply();
                                                favoriteButton.setImageResource(R.drawable.ic_favorite_border_24dp);
                                            } else {
                                                favorites += xml;
                                                prefs.edit()
                                                        .putString("STANDUP_XML", favorites)
                                                        .apply();
                                                favoriteButton.setImageResource(R.drawable.ic_favorite_24dp);
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });

                                watchedBoxDialog.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Uses the same default as when the dialog opened.
                                        String wl = prefs.getString("WATCHED", null);
                                        if (wl == null) {
                                            wl = "the_watched_listz\n";
                                        }

                                        CompoundButton watchedbox = (CompoundButton) view;
                                        // Checking appends the title and a newline. Unchecking
                                        // removes every title-plus-newline occurrence, since
                                        // String.replace replaces all matches.
                                        if (watchedbox.isChecked()) {
                                            wl += currentTitle + "\n";
                                            prefs.edit().putString("WATCHED", wl).apply();
                                            watchedCheck.setVisibility(View.VISIBLE);
                                        } else {
                                            wl = wl.replace(currentTitle + "\n", "");
                                            prefs.edit().putString("WATCHED", wl).apply();
                                            watchedCheck.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(String result) {
                // Any fetch error shows the toast and closes the screen.
                android.widget.Toast.makeText(StandUpListings.this, "There was an error please try again later!", android.widget.Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        String wl = prefs.getString("WATCHED", null);

        try {
            if (wl == null) {
                watchedBoxDialog.setChecked(false);
            }

            if (wl.contains(currentTitle)) {
                watchedBoxDialog.setChecked(true);
            } else {
                watchedBoxDialog.setChecked(false);
            }
        } catch (Exception ignored) {
        }

        try {
            if (wl.contains(currentTitle)) {
                watchedCheck.setVisibility(View.VISIBLE);
            } else {
                watchedCheck.setVisibility(View.INVISIBLE);
            }
        } catch (Exception ignored) {
        }
    }
}
