/*
 * Shows a grid of seasons scraped from the page at the URI passed in the intent, with a large
 * poster for the selected row, a text filter, paging and jump buttons, and a favourites toggle.
 * onCreate reads the extras and wires the views, then calls loadSeasons. loadSeasons fetches the
 * page through PageFetcher, turns each hgrid element into a title, href and poster map, and
 * installs a new EpisodeAdapter. The adapter, grid and list are static fields, and the handlers
 * read rows back through EpisodeAdapter.items. Clicking a row opens SeasonListingsAtoZ for that
 * row's link, and favourites are kept as concatenated XML entries in the SEASONS_XML preference.
 */
package com.zalvonor.tvshows.Episodes;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import callbacks.LoadCallback;
import adapters.EpisodeAdapter;
import common.PageFetcher;
import app.media.XmlTemplates;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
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
import com.zalvonor.tvshows.Seasons.SeasonListingsAtoZ;
import com.zalvonor.tvshows.ShowsMainCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SeasonsAtoZ extends AppCompatActivity {
    /**
     * Replaced by a new instance on every successful load; it stays null until the first load
     * finishes, which the search listener checks before filtering.
     */
    public static EpisodeAdapter seasonAdapter;
    public static GridView seasonGrid;
    /**
     * Rebuilt from scratch on each successful load; each element is a HashMap holding "title",
     * "href" and "poster" keys.
     */
    public static ArrayList seasonList;
    boolean initialized = false;
    /**
     * Index of the row last clicked, reset to 0 when the filter is cleared; after a load, that
     * row's poster is shown if the index is still inside the new list.
     */
    int selectedIndex = 0;

    CheckBox selectedCheck;
    CheckBox watchedCheck;
    String selectedTitle;
    CharSequence searchText;
    SharedPreferences prefs;
    /**
     * These keys equal the literal keys written in loadSeasons, so lookups through them find the
     * scraped values.
     */
    public static String posterKey = "poster";
    public static String titleKey = "title";
    String uri;
    String catThumb;
    String seasonTitle;
    ProgressBar progressBar;
    TextView loadingText;
    ImageView posterView;
    EditText searchBox;
    ImageButton favButton;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(1);
        getWindow().setFlags(1024, 1024);
        setContentView(R.layout.season_grid);
        // One private preference file named after the package holds PAGECOUNT, SEASONS_XML and
        // WATCHED.
        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        Bundle extras = getIntent().getExtras();
        // A missing extra leaves its field null; SEASON_TITLE and CAT_THUMB are later spliced into
        // the favourites entry.
        uri = extras.getString("URI");
        catThumb = extras.getString("CAT_THUMB");
        seasonTitle = extras.getString("SEASON_TITLE");
        seasonGrid = (GridView) findViewById(R.id.showselect);
        progressBar = (ProgressBar) findViewById(R.id.seasonloading);
        loadingText = (TextView) findViewById(R.id.loadingseason);
        posterView = (ImageView) findViewById(R.id.showposter);
        searchBox = (EditText)findViewById(R.id.filterbox);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Before the first load there is no adapter, and that load shows the whole page.
                if (seasonAdapter == null) return;
                // Clearing the box refetches the whole page instead of filtering with an empty
                // string, and moves the initial poster back to the first row.
                if(s.length() == 0)
                {
                    selectedIndex = 0;
                    loadSeasons();
                }
                else
                {
                    searchText = s;
                    // Non-empty text goes to the adapter's own Filter, so the matching rules live
                    // in EpisodeAdapter.
                    seasonAdapter.getFilter().filter(s);
                }
            }
            @Override
            public void afterTextChanged(Editable arg0) {
            }
            });
        final ImageButton prevPage = (ImageButton)findViewById(R.id.backpage);
        final ImageButton nextPage = (ImageButton)findViewById(R.id.forpage);
        // Read once per onCreate; with no saved value each page button moves five positions.
        final int pageCount = prefs.getInt("PAGECOUNT", 5);
        prevPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: with row 10 first visible and PAGECOUNT 5, the grid scrolls toward row
                // 5.
                int pos = (seasonGrid.getFirstVisiblePosition()) - pageCount;
                seasonGrid.smoothScrollToPosition(pos);
            }
        });
        nextPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: with row 14 last visible and PAGECOUNT 5, the grid scrolls toward row
                // 19.
                int pos = (seasonGrid.getLastVisiblePosition()) + pageCount;
                seasonGrid.smoothScrollToPosition(pos);
            }
        });
        final ImageButton upButton = (ImageButton)findViewById(R.id.seasonup);
        final ImageButton downButton = (ImageButton)findViewById(R.id.seasondown);
        upButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seasonGrid.setSelection(0);
                seasonGrid.requestFocus();
                seasonGrid.setSelected(true);
            }
        });
        downButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This grid's last item; with an empty list this selects -1.
                seasonGrid.setSelection(seasonGrid.getCount() - 1);
                seasonGrid.requestFocus();
                seasonGrid.setSelected(true);
            }
        });
        seasonGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, String> showMap = new HashMap<>();
                // The row is read from EpisodeAdapter.items, not seasonList, so the clicked
                // position is resolved against that static list.
                showMap = (HashMap<String, String>) EpisodeAdapter.items.get(position);
                String title = showMap.get(titleKey);
                selectedTitle = title;
                selectedCheck = (CheckBox)view.findViewById(R.id.listblock);
                selectedIndex = position;
                Intent intent = new Intent(SeasonsAtoZ.this, SeasonListingsAtoZ.class);
                // The next screen gets this row's link as its URI and its poster as its thumbnail.
                intent.putExtra("URI", showMap.get(ShowsMainCategory.hrefKey));
                intent.putExtra("CAT_THUMB", showMap.get(ShowsMainCategory.posterKey));
                startActivity(intent);
            }
        });
        loadSeasons();
        }
        public void loadSeasons()
        {
            // A PageFetcher is built for this activity and URI before the static fetch is called;
            // the instance itself is not kept.
            new PageFetcher(SeasonsAtoZ.this, uri);
            PageFetcher.fetch(uri, new LoadCallback() {
                @Override
                public void onSuccess(String html) {
                    String parseString = null;
                    if (html != null) {
                        seasonList = new ArrayList<>();
                        // Each element with class hgrid becomes one grid row, in document order.
                        Iterator iterator = Jsoup.parse(html).getElementsByClass("hgrid").iterator();
                        while (iterator.hasNext())
                            {
                            Element season = (Element) iterator.next();
                            HashMap<String, String> showMap = null;
                            showMap = new HashMap<>();
                            // A row whose style has no poster gets none, not the previous row's.
                            parseString = null;
                            // Only the first link of the first home-box inside the row is used;
                            // its title and href attributes become the row's title and link.
                            Node season2 = season.getElementsByClass("home-box").first().getElementsByTag("a").first();
                            String ov = season2.toString();
                            // the poster URL sits in the inline style of the link
                            Pattern pattern = Pattern.compile("style.*'(.*?)&amp", Pattern.MULTILINE);
                            Matcher matcher = pattern.matcher(ov);
                            if(matcher.find())
                            {
                                parseString = matcher.group(1);
                            }
                            String title = season2.attr("title");
                            String href = season2.attr("href");
                            showMap.put("title", title);
                            showMap.put("href", href);
                            showMap.put("poster", parseString);
                            seasonList.add(showMap);
                        }
                        // A fresh adapter replaces any earlier one, so a refetch after clearing
                        // the filter starts from the full, unfiltered list.
                        seasonAdapter = new EpisodeAdapter(SeasonsAtoZ.this, seasonList);
                        seasonGrid.setAdapter(seasonAdapter);
                        // INVISIBLE views keep their layout space.
                        progressBar.setVisibility(View.INVISIBLE);
                        loadingText.setVisibility(View.INVISIBLE);
                        // The first poster shown belongs to selectedIndex, which is 0 on the first
                        // load; if the index is past the end of a shorter list, no poster is
                        // loaded.
                        if (selectedIndex < seasonList.size()) Glide
                        .with(SeasonsAtoZ.this)
                        .load((String) ((HashMap) seasonList.get(selectedIndex)).get("poster"))
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .into(posterView);
                        // Each selection change, from the D-pad or the up and down buttons, loads
                        // that row's poster into the same view.
                        seasonGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                HashMap<String, String> showMap = new HashMap<>();
                                // Read from EpisodeAdapter.items with posterKey, which matches the
                                // "poster" key written during parsing.
                                showMap = (HashMap<String, String>) EpisodeAdapter.items.get(position);
                                Glide
                                        .with(SeasonsAtoZ.this)
                                        .load(showMap.get(posterKey))
                                        .listener(new RequestListener<Drawable>() {
                                            @Override
                                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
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
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });
                    }
                }
                @Override
                public void onError(String errorMessage) { Toast.makeText(SeasonsAtoZ.this, "There was an error please try again later!", Toast.LENGTH_SHORT).show(); SeasonsAtoZ.this.finish(); }
            });
            // This setup runs on every loadSeasons call, including each time the filter is
            // cleared, so the icon is rechecked and the click listener replaced.
            favButton = (ImageButton)findViewById(R.id.addshow);
            try {
                String favShows = prefs.getString("SEASONS_XML", null);
                // The icon only tracks whether a title tag with this season's title is present.
                // addicon marks a stored favourite and favicon an absent one. With no stored XML
                // the contains call on null throws, the catch prints the exception, and the icon
                // stays as the layout set it.
                if(favShows.contains("<title>" + seasonTitle + "</title>")) { favButton.setImageResource(R.drawable.addicon); } else { favButton.setImageResource(R.drawable.favicon); }
            } catch (Exception e) { e.printStackTrace(); }
            // toggles this season in the saved favourites XML
            favButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The entry fills the template's TITLES, ARRAYS and THUMBS placeholders.
                    // Spaces are removed from the link and all newlines from the entry, so stored
                    // entries can be matched as exact substrings.
                    String newTemplate = XmlTemplates.template.replace("TITLES", seasonTitle)
                            .replace("ARRAYS", "<link>" + uri.replace(" ", "") + "</link>").replace("THUMBS", catThumb).replace("\n", "");
                    try {
                        String favShows = prefs.getString("SEASONS_XML", null);
                        if(favShows == null)
                        {
                            // First favourite: the stored string becomes just this entry.
                            prefs.edit().putString("SEASONS_XML", newTemplate).apply();
                            favButton.setImageResource(R.drawable.addicon);
                            return;
                        }
                        else if(favShows.contains(newTemplate)) {
                            // Reached only when the whole entry matches, including title, link and
                            // thumbnail; an entry for the same title with another link or
                            // thumbnail falls through to the append branch. Example: stored AB,
                            // where B is this entry, becomes A.
                            favShows = prefs.getString("SEASONS_XML", null).replace("\n", "");
                            String removeTemplate = favShows.replace(newTemplate, "");
                            prefs.edit().putString("SEASONS_XML", removeTemplate).apply();
                            favButton.setImageResource(R.drawable.favicon);
                        }
                        else
                        {
                            // Otherwise the entry is appended after the existing ones; for
                            // example, stored A plus this entry B becomes AB.
                            newTemplate = favShows + newTemplate;
                            prefs.edit().putString("SEASONS_XML", newTemplate).apply();
                            favButton.setImageResource(R.drawable.addicon);
                        }
                    } catch (Exception e) { e.printStackTrace(); }
                    }
                });
            }
        @Override
        public void onResume() {
            super.onResume();
            try {
                // The WATCHED string is searched for selectedTitle, the title of the row last
                // clicked, to set watchedCheck. Any exception is swallowed, such as the contains
                // call on a missing WATCHED value.
                String watchedList = prefs.getString("WATCHED", null);
                if(watchedList == null) { watchedCheck.setChecked(false); }
                if (watchedList.contains(selectedTitle)) watchedCheck.setChecked(true); else watchedCheck.setChecked(false);
            }
            catch (Exception e){ }
        }
    }
