/*
 * Shows a grid of concerts parsed from an XML feed and, for a clicked entry, a dialog listing its
 * playable links. onCreate wires the views, search box and scroll buttons, then calls
 * loadListings, which fetches the feed through PageFetcher and, in its success callback, builds
 * items as maps under titleKey, hrefKey and posterKey, orders them by preference and hands them to
 * EpisodeAdapter. Clicking a cell parses that item's stored link markup into links for LinkAdapter
 * and opens the dialog. The dialog's handlers start PlayerActivity or toggle the concert in the
 * WATCHED and MUSIC_XML preference strings, and onResume brings the watched checkbox and grid mark
 * back in line with WATCHED.
 */
package com.zalvonor.concerts;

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
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zalvonor.movies.MovieListings;
import com.zalvonor.player.PlayerActivity;
import com.zalvonor.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

import adapters.EpisodeAdapter;
import adapters.LinkAdapter;
import common.PageFetcher;
import callbacks.LoadCallback;
import app.media.XmlTemplates;

/**
 * Several fields are static, so grid, items, adapter, links and linkAdapter are reachable through
 * the class itself, and each new load or click replaces them.
 */
public class ConertListings extends AppCompatActivity
{
    /**
     * Static concert grid; each successful load binds it to a fresh EpisodeAdapter.
     */
    public static GridView grid;
    /**
     * Feed address taken from the URI extra, used both to construct PageFetcher and for the fetch
     * itself.
     */
    String uri;
    /**
     * Replaces the ImageHere placeholder in every thumbnail text, e.g. a thumbBase of "pics/"
     * turns "ImageHere" + "a.jpg" into "pics/a.jpg".
     */
    String thumbBase;
    ProgressBar progressBar;
    TextView statusText;
    ImageView posterView;
    /**
     * Map keys shared by the item maps and the adapters; the link maps are filled with the literal
     * strings "poster", "title" and "href", and the player launch reads the quality back through
     * titleKey, so these values must stay equal to those literals.
     */
    public static String posterKey = "poster";
    public static String titleKey = "title";
    public static String hrefKey = "href";
    /**
     * Raw list of HashMap<String, Object> entries, one per feed item; every load replaces it.
     */
    public static ArrayList items;
    public static EpisodeAdapter adapter;
    EditText searchBox;
    /**
     * Last non-empty search text, passed to the adapter's filter.
     */
    CharSequence searchText;
    /**
     * App-private preferences named after the package; they hold BACKWARDS, ATOZ, WATCHED,
     * MUSIC_XML and PAGECOUNT.
     */
    SharedPreferences prefs;
    /**
     * Checkbox in the most recently opened link dialog; it is null until the first dialog opens.
     */
    CheckBox watchedBox;
    /**
     * Watched indicator inside the last clicked grid cell. The dialog checkbox and onResume show
     * or hide it.
     */
    CheckBox watchedMark;
    /**
     * Title of the last clicked item. The dialog handlers and onResume all read it.
     */
    String selectedTitle;
    boolean pending = false;
    ImageButton musicButton;
    public static GridView linkGrid;
    /**
     * Link rows for the open dialog, rebuilt on every click. LinkAdapter, the player launch and
     * the music toggle all read them.
     */
    public static ArrayList links;
    public static LinkAdapter linkAdapter;
    /**
     * Position of the last clicked item. After a reload the first poster comes from this index,
     * and clearing the search resets it to 0.
     */
    int selectedIndex = 0;

    /**
     * Fetches the feed asynchronously and builds the grid inside the callback, so grid,
     * progressBar, statusText, posterView, prefs and thumbBase must already be set, as onCreate
     * arranges. It runs again each time the search box is cleared.
     */
    public void loadListings()
    {
        // The fetcher is constructed for this activity and uri before the static fetch runs with
        // the same uri.
        new PageFetcher(this, uri);
        PageFetcher.fetch(uri, new LoadCallback()
        {
            @Override
            public void onSuccess(String html)
            {
                // A null body builds nothing and leaves the progress bar and status text showing.
                if (html != null)
                {
                    items = new ArrayList();
                    // The XML parser keeps the feed's tags, such as thumbnail and link, as written
                    // instead of applying HTML rules.
                    Document doc = Jsoup.parse(html, "", Parser.xmlParser());
                    Elements elements = doc.select("item");
                    for (Element info : elements)
                    {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        // Each item needs title and thumbnail children: first() returns null when
                        // one is missing, and the following text() call would then throw.
                        Element title = info.select("title").first();
                        Element thumb = info.select("thumbnail").first();
                        String name = title.text();
                        String glide = thumb.text().replace("ImageHere", thumbBase);
                        // Keeps the markup of every link element of the item as one newline-joined
                        // string. The click handler parses it again into dialog rows.
                        String hrefs = info.select("link").toString();
                        //Mark titles flagged as new
                        if (name.contains("zzz"))
                        {
                            // Every occurrence is replaced, e.g. "zzzLive at Dawn" becomes "*NEW*
                            // - Live at Dawn".
                            name = name.replace("zzz", "*NEW* - ");
                        }
                        map.put(ConertListings.titleKey, name);
                        map.put(ConertListings.hrefKey, hrefs);
                        map.put(ConertListings.posterKey, glide);
                        items.add(map);
                    }
                    // Any exception here, such as a preference stored under another type, lands in
                    // the empty catch and leaves items in feed order, because temps replaces items
                    // only after the copy has finished.
                    try
                    {
                        //Reverse ArrayList
                        String back = prefs.getString("BACKWARDS", "false");
                        // BACKWARDS defaults to "false", and any other value takes the else
                        // branch. A-to-Z sorting therefore applies only when BACKWARDS is exactly
                        // "false" and ATOZ is "true".
                        if (back.equals("false"))
                        {
                            //Sort A to Z
                            String abc = prefs.getString("ATOZ", null);
                            if (abc != null && abc.equals("true"))
                            {
                                Collections.sort(items, new Comparator<HashMap<String, Object>>()
                                {
                                    public int compare(HashMap<String, Object> a, HashMap<String, Object> b)
                                    {
                                        // Plain String.compareTo is case-sensitive, so "Zed" sorts
                                        // before "abba". The '*' of the "*NEW* - " prefix sorts
                                        // before letters and digits, so new titles come first.
                                        return ((String) a.get(titleKey)).compareTo((String) b.get(titleKey));
                                    }
                                });
                            }
                        }
                        else
                        {
                            ArrayList temps = new ArrayList();
                            // Walks items through MovieListings.ReverseIterable.reverseOf and
                            // copies the three keys of each entry into a new map, so temps holds
                            // fresh maps rather than the parsed ones.
                            for (HashMap<String, Object> i : (Iterable<HashMap<String, Object>>) MovieListings.ReverseIterable.reverseOf(items))
                            {
                                HashMap map = new HashMap();
                                map.put(titleKey, i.get(titleKey));
                                map.put(hrefKey, i.get(hrefKey));
                                map.put(posterKey, i.get(posterKey));
                                temps.add(map);
                            }
                            // The old list is emptied before the field is pointed at temps.
                            items.clear();
                            items = temps;
                        }
                    }
                    catch (Exception e)
                    {
                    }
                    // The adapter is built from the final ordered list; the search box filters
                    // this same static adapter.
                    adapter = new EpisodeAdapter(ConertListings.this, items);
                    TextView total = (TextView)findViewById(R.id.totalTitles);
                    // e.g. 12 items show "12 Titles".
                    total.setText(String.valueOf(items.size() + " Titles"));
                    grid.setAdapter(adapter);
                    progressBar.setVisibility(View.INVISIBLE);
                    statusText.setVisibility(View.INVISIBLE);
                    // With no items the poster view keeps whatever it showed before.
                    if (!items.isEmpty())
                    {
                        // Uses selectedIndex from the last click, so after a reload the poster is
                        // taken from that position in the new list; on the first load it is 0.
                        Glide.with(ConertListings.this)
                        .load((String)((HashMap<String, Object>) items.get(selectedIndex)).get(posterKey))
                        .listener(new RequestListener()
                        {
                            // Both callbacks return false, which lets Glide itself put the loaded
                            // image, or its error drawable, into posterView.
                            @Override
                            public boolean onLoadFailed(GlideException p1, Object p2, Target p3, boolean p4)
                            {
                                return false;
                            }

                            public boolean handleResource(Drawable p1, Object p2, Target p3, DataSource p4, boolean p5)
                            {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Object p1, Object p2, Target p3, DataSource p4, boolean p5)
                            {
                                // Glide hands the resource over as Object; it is cast to Drawable
                                // for handleResource, whose false result keeps Glide's own
                                // display.
                                return handleResource((Drawable) p1, p2, p3, p4, p5);
                            }
                        })
                        .into(posterView);
                    }
                    //Show the poster of the selected item
                    grid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                    {
                        @Override
                        public void onItemSelected(AdapterView<?> grid, View view, int pos, long p4)
                        {
                            // Positions are looked up in EpisodeAdapter's static items list rather
                            // than in this class's items field.
                            ArrayList items = EpisodeAdapter.items;
                            HashMap<String, Object> info = new HashMap<String, Object>();
                            String glidePoster = (String)((HashMap<String, Object>) items.get(pos)).get(ConertListings.posterKey);
                            Glide.with(ConertListings.this).load(glidePoster).listener(new RequestListener()
                            {
                                @Override
                                public boolean onLoadFailed(GlideException p1, Object p2, Target p3, boolean p4)
                                {
                                    return false;
                                }

                                public boolean handleResource(Drawable p1, Object p2, Target p3, DataSource p4, boolean p5)
                                {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Object p1, Object p2, Target p3, DataSource p4, boolean p5)
                                {
                                    return handleResource((Drawable) p1, p2, p3, p4, p5);
                                }
                            })
                            .into(posterView);
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> p1)
                        {
                        }
                    });
                    //Open the link list of the clicked item
                    grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> grid, View view, int pos, long p4)
                        {
                            // Keeps the clicked cell's watched indicator so the dialog checkbox
                            // can show or hide it later.
                            watchedMark = (CheckBox)view.findViewById(R.id.listblock);
                            ArrayList items = EpisodeAdapter.items;
                            // Remembered so that the next reload shows this item's poster first.
                            selectedIndex = pos;
                            String glidePoster = (String)((HashMap<String, Object>) items.get(pos)).get(ConertListings.posterKey);
                            Glide.with(ConertListings.this).load(glidePoster).listener(new RequestListener()
                            {
                                @Override
                                public boolean onLoadFailed(GlideException p1, Object p2, Target p3, boolean p4)
                                {
                                    return false;
                                }

                                public boolean handleResource(Drawable p1, Object p2, Target p3, DataSource p4, boolean p5)
                                {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Object p1, Object p2, Target p3, DataSource p4, boolean p5)
                                {
                                    return handleResource((Drawable) p1, p2, p3, p4, p5);
                                }
                            })
                            .into(posterView);
                            HashMap<String, Object> items2 = new HashMap<String, Object>();
                            items2 = (HashMap<String, Object>)items.get(pos);
                            selectedTitle = (String)items2.get(ConertListings.titleKey);
                            String posterImage = (String)items2.get(ConertListings.posterKey);
                            // Titles containing "---" only update the poster and open no dialog.
                            if (!selectedTitle.contains("---"))
                            {
                                String hrefs = (String)items2.get(ConertListings.hrefKey);
                                //Link List Dialog
                                Document doc = Jsoup.parse(hrefs, "", Parser.xmlParser());
                                Elements elements = doc.select("link");
                                links = new ArrayList();
                                for (Element element : elements)
                                {
                                    String quality;
                                    String link;
                                    HashMap<String, Object> map = new HashMap<String, Object>();
                                    // Text before the first "(" is the link and the next piece,
                                    // minus ")", is the label, e.g. "stream (720p)" gives link
                                    // "stream " with its trailing space and label "720p"; pieces
                                    // after a second "(" are dropped.
                                    if (element.text().contains("("))
                                    {
                                        String lls[] = element.text().split("\\(");
                                        link = lls[0];
                                        quality = lls[1].replace(")", "");
                                    }
                                    else
                                    {
                                        // Unlabeled links are numbered by their position, e.g. the
                                        // third row becomes " Link 3", with a leading space.
                                        quality = " Link " + (links.size() + 1);
                                        link = element.text();
                                    }
                                    map.put("title", quality);
                                    map.put("href", link);
                                    // Every row carries the item's poster.
                                    map.put("poster", posterImage);
                                    links.add(map);
                                }
                                // A new dialog is created on each click, sized to wrap its
                                // content.
                                Dialog keyDialog = new Dialog(ConertListings.this, R.style.AnyDialog);
                                keyDialog.setContentView(R.layout.link_listings);
                                Window window = keyDialog.getWindow();
                                window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                                linkGrid = (GridView)keyDialog.findViewById(R.id.linkGrid);

                                Glide.with(ConertListings.this)
                                .load(posterImage)
                                .listener(new RequestListener()
                                {
                                    @Override
                                    public boolean onLoadFailed(GlideException p1, Object p2, Target p3, boolean p4)
                                    {
                                        return false;
                                    }

                                    public boolean handleResource(Drawable p1, Object p2, Target p3, DataSource p4, boolean p5)
                                    {
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Object p1, Object p2, Target p3, DataSource p4, boolean p5)
                                    {
                                        return handleResource((Drawable) p1, p2, p3, p4, p5);
                                    }
                                })
                                .into((ImageView)keyDialog.findViewById(R.id.imageDialog));
                                TextView titleTv = (TextView)keyDialog.findViewById(R.id.selecteditemTitle);
                                titleTv.setText(selectedTitle);
                                //Add contents to listing
                                linkAdapter = new LinkAdapter(ConertListings.this, links);
                                linkGrid.setAdapter(linkAdapter);
                                ProgressBar pBar = (ProgressBar)keyDialog.findViewById(R.id.progressBar);
                                pBar.setVisibility(View.INVISIBLE);
                                watchedBox = (CheckBox)keyDialog.findViewById(R.id.selectedWatched);
                                // Default watched text is a header line; titles follow it, one per
                                // line.
                                String pref = "the_watched_listz\n";
                                String watchedShows = prefs.getString("WATCHED", null);
                                if (watchedShows != null)
                                {
                                    pref = watchedShows;
                                }
                                // The test is a substring match over the whole stored text, so it
                                // is also true when selectedTitle appears inside a longer stored
                                // title.
                                if (pref.contains(selectedTitle))
                                {
                                    watchedBox.setChecked(true);
                                }
                                else
                                {
                                    watchedBox.setChecked(false);
                                }
                                musicButton = (ImageButton)keyDialog.findViewById(R.id.musicButton);
                                // When MUSIC_XML is unset, mtemp is null and contains throws. The
                                // empty catch then leaves the button with its layout image.
                                try
                                {
                                    String mtemp = prefs.getString("MUSIC_XML", null);
                                    // The item counts as saved when its exact title element
                                    // appears anywhere in the stored XML.
                                    if (mtemp.contains("<title>" + selectedTitle + "</title>"))
                                    {
                                        musicButton.setImageResource(R.drawable.ic_check_box_white_36dp);
                                    }
                                    else
                                    {
                                        musicButton.setImageResource(R.drawable.ic_check_box_outline_blank_white_36dp);
                                    }
                                }
                                catch (Exception e)
                                {
                                }
                                //Request Focus
                                linkGrid.requestFocus();
                                //Show listings
                                keyDialog.show();
                                //Direct Player
                                linkGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
                                {
                                    @Override
                                    public void onItemClick(AdapterView<?> grid, View view, int pos, long p4)
                                    {
                                        // The position indexes the static links list, which holds
                                        // this dialog's rows until the next click rebuilds it.
                                        ArrayList items = links;
                                        HashMap<String, Object> externalPlay = new HashMap<>();
                                        externalPlay = (HashMap<String, Object>)items.get(pos);
                                        // Reads the link through MovieListings.hrefKey.
                                        String keyHref = (String)externalPlay.get(MovieListings.hrefKey);
                                        //Player
                                        Intent intent = new Intent(ConertListings.this, PlayerActivity.class);
                                        // The player receives the raw link under key, link_type
                                        // "resolve", the concert title, and the row label as
                                        // Quality.
                                        intent.putExtra("key", keyHref);
                                        intent.putExtra("link_type", "resolve");
                                        intent.putExtra("Title", selectedTitle);
                                        intent.putExtra("Quality", (String)externalPlay.get(titleKey));
                                        startActivity(intent);
                                        // The dialog is dismissed after the player starts, so
                                        // returning lands on the grid and runs onResume.
                                        keyDialog.dismiss();
                                    }
                                });
                                //Set Music Button
                                musicButton.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View p1)
                                    {
                                        // Rebuilds the item's XML from the dialog rows, turning
                                        // each row back into "href(title)" inside a link element.
                                        // e.g. href "stream " and title "720p" give "<link>stream
                                        // (720p)</link>", which the click parser would split into
                                        // the same two parts.
                                        String linkArray = "";
                                        for (HashMap<String, Object> linkMaps : (ArrayList<HashMap<String, Object>>) links)
                                        {
                                            String titleVal = (String)linkMaps.get("title");
                                            String linksVal = (String)linkMaps.get("href");
                                            //Create  string out of the keyts
                                            String lastLink = linksVal + "(" + titleVal + ")";
                                            String item = "<link>" + lastLink + "</link>";
                                            linkArray += item;
                                        }
                                        // The placeholders TITLES, ARRAYS and THUMBS in
                                        // XmlTemplates.template are replaced by the title, the
                                        // joined link elements and the poster.
                                        String xmlContent = XmlTemplates.template
                                            .replace("TITLES", selectedTitle)
                                            .replace("ARRAYS", linkArray)
                                            .replace("THUMBS", posterImage);
                                        //Save Selections
                                        try
                                        {
                                            String favorites = prefs.getString("MUSIC_XML", null);
                                            // Three cases: nothing stored saves this block alone,
                                            // stored text containing the exact block drops it, and
                                            // anything else appends it.
                                            if (favorites == null)
                                            {
                                                prefs.edit().putString("MUSIC_XML", xmlContent).apply();
                                                musicButton.setImageResource(R.drawable.ic_check_box_white_36dp);
                                            }
                                            else if (favorites.contains(xmlContent))
                                            {
                                                // Removes the saved copy of the rebuilt block; a
                                                // concert not saved in this exact form is appended
                                                // below instead.
                                                String remaining = favorites.replace(xmlContent, "");
                                                prefs.edit().putString("MUSIC_XML", remaining).apply();
                                                musicButton.setImageResource(R.drawable.ic_check_box_outline_blank_white_36dp);
                                            }
                                            else
                                            {
                                                // Blocks are appended with no separator, so
                                                // MUSIC_XML becomes a run of template blocks.
                                                favorites += xmlContent;
                                                prefs.edit().putString("MUSIC_XML", favorites).apply();
                                                musicButton.setImageResource(R.drawable.ic_check_box_white_36dp);
                                            }
                                        }
                                        catch (Exception e)
                                        {
                                            // Any failure is only printed; the preference and the
                                            // button image stay as they were.
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                //Check if Watched
                                watchedBox.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View p1)
                                    {
                                        // The same header default as when the dialog opened, so a
                                        // newly created list starts with it.
                                        String watchedList = "the_watched_listz\n";
                                        //For Watched Checkboxes
                                        String watchedShows = prefs.getString("WATCHED", null);
                                        if (watchedShows != null)
                                        {
                                            watchedList = watchedShows;
                                        }
                                        //Checkboxes
                                        boolean checked = ((CompoundButton) p1).isChecked();
                                        if (checked)
                                        {
                                            String pref = watchedList;
                                            // e.g. "the_watched_listz\n" with title "Gig" becomes
                                            // "the_watched_listz\nGig\n".
                                            pref = pref + selectedTitle + "\n";
                                            prefs.edit().putString("WATCHED", pref).apply();
                                            // watchedMark points at the cell that opened this
                                            // dialog, so that cell's indicator follows the
                                            // checkbox.
                                            watchedMark.setVisibility(View.VISIBLE);
                                        }
                                        else
                                        {
                                            String pref = watchedList;
                                            // String.replace drops every occurrence of the title
                                            // plus newline from the stored text.
                                            pref = pref.replace(selectedTitle + "\n", "");
                                            prefs.edit().putString("WATCHED", pref).apply();
                                            watchedMark.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
            @Override
            public void onError(String e)
            {
                // Any fetch error shows a toast and closes the activity, returning to the previous
                // screen.
                Toast.makeText(ConertListings.this,
                               "There was an error please try again later!", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The title feature is requested before setContentView, which Android requires for window
        // features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.listings);
        // Shared Preferences
        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        // Hrefs
        Bundle bundleInfo = getIntent().getExtras();
        // The starting intent must carry extras: URI names the feed and CAT_THUMB the thumbnail
        // base.
        uri = bundleInfo.getString("URI");
        thumbBase = bundleInfo.getString("CAT_THUMB");
        grid = (GridView)findViewById(R.id.itemGrid);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        statusText = (TextView)findViewById(R.id.statusText);
        posterView = (ImageView)findViewById(R.id.posterView);
        //Search Box Filter
        searchBox = (EditText)findViewById(R.id.searchBox);
        searchBox.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence p1, int p2, int p3, int p4)
            {
                // Clearing the box refetches the whole feed and resets the poster to the first
                // item. Any other text filters the current adapter; before the first load there is
                // none to filter.
                if (p1.length() == 0)
                {
                    selectedIndex = 0;
                    loadListings();
                }
                else
                {
                    searchText = p1;
                    if (adapter != null) adapter.getFilter().filter(searchText);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4)
            {
            }

            @Override
            public void afterTextChanged(Editable p1)
            {
            }
        });
        //Page Navigation
        ImageButton pageDown = (ImageButton)findViewById(R.id.pageDown);
        ImageButton pageUp = (ImageButton)findViewById(R.id.pageUp);
        // Read once at creation; the page buttons step by this many positions, 5 unless PAGECOUNT
        // is set.
        final int pageCount = prefs.getInt("PAGECOUNT", 5);
        pageDown.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View p1)
            {
                // e.g. with item 20 first visible and a page count of 5 the grid scrolls to
                // position 15.
                int first = grid.getFirstVisiblePosition();
                int last = first - pageCount;
                grid.smoothScrollToPosition(last);
            }
        });
        pageUp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View p1)
            {
                // e.g. with item 30 last visible and a page count of 5 the grid scrolls to 35.
                int last = grid.getLastVisiblePosition();
                int first = last + pageCount;
                grid.smoothScrollToPosition(first);
            }
        });
        //Jump to the first and last item
        ImageButton topButton = (ImageButton)findViewById(R.id.topButton);
        ImageButton bottomButton = (ImageButton)findViewById(R.id.bottomButton);
        topButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View p1)
            {
                // Selecting, focusing and marking the grid makes the first cell the current one.
                grid.setSelection(0);
                grid.requestFocus();
                grid.setSelected(true);
            }
        });
        bottomButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View p1)
            {
                // The last item the grid shows, also while a search narrows it.
                grid.setSelection(grid.getCount() - 1);
                grid.requestFocus();
                grid.setSelected(true);
            }
        });
        //Load GridItems
        loadListings();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        String watchedShows = prefs.getString("WATCHED", null);
        try
        {
            // Before any click, watchedBox, watchedMark and selectedTitle are null, and when
            // WATCHED is unset contains is called on null; each case throws into an empty catch,
            // which ends that block.
            if (watchedShows == null)
            {
                watchedBox.setChecked(false);
            }
            if (watchedShows.contains(selectedTitle))
            {
                watchedBox.setChecked(true);
            }
            else
            {
                watchedBox.setChecked(false);
            }
        }
        catch (Exception e)
        {
        }
        try
        {
            // A separate try lets the cell mark update even when the checkbox block threw.
            if (watchedShows.contains(selectedTitle))
            {
                watchedMark.setVisibility(View.VISIBLE);
            }
            else
            {
                watchedMark.setVisibility(View.INVISIBLE);
            }
        }
        catch (Exception e)
        {
        }
    }
}
