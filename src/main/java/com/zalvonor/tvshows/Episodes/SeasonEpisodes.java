/*
 * Shows one season's episodes in a grid, fetched by PageFetcher as XML and parsed with Jsoup into
 * maps of title, link markup and poster. loadEpisodes runs on create and again when the search box
 * is cleared, and it rebuilds the static episodes list and adapter each time. A typed search
 * filters the adapter, while the arrow and first/last buttons move through the grid. Clicking an
 * episode opens a dialog listing its links, a watched checkbox and a save heart, and picking a
 * link starts PlayerActivity. Watched titles and saved episodes or seasons are kept in this
 * activity's SharedPreferences under WATCHED, SHOWS_XML and SEASONS_XML.
 */
package com.zalvonor.tvshows.Episodes;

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
import com.zalvonor.player.PlayerActivity;
import com.zalvonor.R;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashMap;

import com.bumptech.glide.load.engine.GlideException;

import adapters.EpisodeAdapter;
import adapters.LinkAdapter;
import common.PageFetcher;

import org.jsoup.nodes.Element;

import org.jsoup.Jsoup;

import org.jsoup.parser.Parser;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.load.DataSource;

import callbacks.LoadCallback;

import app.media.XmlTemplates;

public class SeasonEpisodes extends AppCompatActivity {

    EditText searchBox;
    ImageButton seasonButton;
    ImageButton showButton;
    SharedPreferences prefs;
    String uri;
    String seasonTitle;
    String episodeTitle;
    String catThumb;
    /**
     * Static, so the link dialog and its click listener reach the same grid, adapter and list that
     * were last built by any instance of this activity.
     */
    public static GridView linkGrid;
    public static LinkAdapter linkAdapter;
    public static ArrayList links;
    /**
     * Raw lists of HashMap entries. episodes is replaced wholesale on each successful load.
     */
    public static ArrayList episodes;
    public static EpisodeAdapter episodeAdapter;
    public static GridView episodeGrid;
    /**
     * Never read or written in the shown code.
     */
    boolean loaded = false;
    ProgressBar progressBar;
    TextView statusText;
    CheckBox watchedBox;
    CheckBox itemCheckBox;
    ImageView posterView;
    /**
     * Position of the last clicked episode, used after a reload to pick which poster to show, and
     * reset to 0 when the search is cleared.
     */
    int selectedIndex = 0;
    CharSequence searchText;
    /**
     * Maps are filled with the literals "poster", "title" and "href" and read back through these
     * keys, so each key must keep the same text as its literal.
     */
    public static String posterKey = "poster";
    public static String titleKey = "title";
    public static String hrefKey = "href";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android rejects the request,
        // so these two calls come first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.season_episodes);
        // Holds every preference this activity uses: PAGECOUNT, WATCHED, SHOWS_XML and
        // SEASONS_XML.
        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        Bundle extras = getIntent().getExtras();

        // The launching intent must carry URI, CAT_THUMB and SEASON_TITLE. getExtras() gives null
        // when there are no extras, and this line would then throw.
        uri = extras.getString("URI");
        catThumb = extras.getString("CAT_THUMB");
        seasonTitle = extras.getString("SEASON_TITLE");
        episodeGrid = findViewById(R.id.gv);
        progressBar = findViewById(R.id.progress);
        statusText = findViewById(R.id.status);
        posterView = findViewById(R.id.poster);
        searchBox = findViewById(R.id.search_box);
        searchBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Before the first load there is no adapter, and that load shows the whole page.
                if (episodeAdapter == null) return;
                // Clearing the box reloads through loadEpisodes, which fetches the page again,
                // instead of clearing the filter.
                if (s.length() == 0) {
                    selectedIndex=0;
                    loadEpisodes();
                } else {
                    searchText = s;
                    episodeAdapter.getFilter().filter(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        ImageButton leftBtn = findViewById(R.id.left_arrow);
        ImageButton rightBtn = findViewById(R.id.right_arrow);
        // Read once and captured by both arrow listeners, so a changed PAGECOUNT takes effect only
        // when the activity is recreated.
        int pageCount = prefs.getInt("PAGECOUNT", 5);
        leftBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With the default page count of 5 and item 12 first on screen, this scrolls
                // toward item 7. A negative target near the top is passed as is.
                int first = episodeGrid.getFirstVisiblePosition() - pageCount;
                episodeGrid.smoothScrollToPosition(first);
            }
        });
        rightBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With the default of 5 and item 8 last on screen, this scrolls toward item 13.
                int last = episodeGrid.getLastVisiblePosition() + pageCount;
                episodeGrid.smoothScrollToPosition(last);
            }
        });

        ImageButton firstBtn = findViewById(R.id.first);
        ImageButton lastBtn = findViewById(R.id.last);
        firstBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Moves the selection to the top, then gives the grid focus so the selection sits
                // in the grid rather than on the button.
                episodeGrid.setSelection(0);
                episodeGrid.requestFocus();
                episodeGrid.setSelected(true);
            }
        });
        lastBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // This grid's last item, also while a search narrows it.
                int last = episodeGrid.getCount() - 1;
                episodeGrid.setSelection(last);
                episodeGrid.requestFocus();
                episodeGrid.setSelected(true);
            }
        });
        loadEpisodes();
    }

    @Override
    public void onResume() {
        // Syncs the dialog's watched box with WATCHED, using the same whole-line test as the
        // dialog. Any exception, including the missing box before a dialog has opened, falls to
        // the catch.
        super.onResume();
        try {
            String watchedString = prefs.getString("WATCHED", null);
            if (watchedString == null) {
                watchedBox.setChecked(false);
            }
            if (watchedString.contains("\n" + episodeTitle + "\n")) {
                watchedBox.setChecked(true);
            } else {
                watchedBox.setChecked(false);
            }
        } catch (Exception e) {
            // ignored: nothing stored yet or no episode dialog has been opened
        }
    }

    /**
     * Requests the page at uri and builds the grid in onSuccess, or shows a toast and closes the
     * activity in onError. The season heart below is set up in the same call, whatever the fetch
     * result.
     */
    public void loadEpisodes() {
        PageFetcher pf = new PageFetcher(this, uri);
        pf.fetch(uri, new LoadCallback() {

            @Override
            public void onSuccess(String response) {
                // A null response leaves the grid, progress bar and status text as they were.
                if (response != null) {
                    episodes = new ArrayList();
                    // The XML parser keeps tags such as thumbnail and link as written, and every
                    // item element becomes one grid entry.
                    AbstractCollection<Element> items = Jsoup.parse(response, "", Parser.xmlParser()).select("item");
                    for (Element item : items) {
                        HashMap hm = new HashMap();
                        // Each item needs a title and a thumbnail child, because first() returns
                        // null when one is missing and the text() call below would then throw.
                        Element te = item.select("title").first();
                        Element te2 = item.select("thumbnail").first();
                        String title = te.text();
                        // The token ImageHere in a thumbnail is replaced by the category thumbnail
                        // passed in CAT_THUMB.
                        String poster = te2.text().replace("ImageHere", catThumb);
                        // Keeps the markup of all link elements as one string, which is parsed
                        // again on click instead of being split now.
                        String linkMarkup = item.select("link").toString();
                        // A title such as "zzzPilot" is shown as "*NEW* - Pilot".
                        if (title.contains("zzz")) {
                            title = title.replace("zzz", "*NEW* - ");
                        }
                        hm.put("title", title);
                        hm.put("href", linkMarkup);
                        hm.put("poster", poster);
                        episodes.add(hm);
                    }
                    // A new adapter is made on each load, so a filter applied earlier is not
                    // carried over.
                    episodeAdapter = new EpisodeAdapter(SeasonEpisodes.this, episodes);
                    episodeGrid.setAdapter(episodeAdapter);
                    progressBar.setVisibility(View.INVISIBLE);
                    statusText.setVisibility(View.INVISIBLE);

                    // Shows the poster of the remembered position, skipped when the list is
                    // shorter. For example, selectedIndex 7 with 5 episodes loads nothing.
                    if (selectedIndex < episodes.size()) Glide.with(SeasonEpisodes.this).load((String) ((HashMap) episodes.get(selectedIndex)).get("poster")).listener(new RequestListener<Drawable>() {
                        // Both callbacks return false, so Glide goes on with its usual handling
                        // and puts the image or failure drawable into the view.
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }

                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }
                    }).into(posterView);

                    episodeGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                            // Reads from the adapter's items list rather than episodes when
                            // looking up the selected poster.
                            ArrayList thisList = episodeAdapter.items;
                            HashMap hm;
                            hm = new HashMap();
                            Glide.with(SeasonEpisodes.this).load((String) ((HashMap) thisList.get(position)).get(posterKey)).listener(new RequestListener<Drawable>() {
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    return false;
                                }

                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    return false;
                                }
                            }).into(posterView);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });

                    episodeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                            // The clicked cell's own checkbox, kept in a field so the watched
                            // toggle in the dialog can show or hide it.
                            itemCheckBox = v.findViewById(R.id.listblock);
                            ArrayList thisList = episodeAdapter.items;
                            // Remembered so a later reload shows this entry's poster.
                            selectedIndex = position;
                            HashMap hm;
                            hm = new HashMap();
                            hm = (HashMap) thisList.get(position);
                            Glide.with(SeasonEpisodes.this).load((String) ((HashMap) thisList.get(position)).get(posterKey)).listener(new RequestListener<Drawable>() {
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    return false;
                                }

                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    return false;
                                }
                            }).into(posterView);

                            hm = (HashMap) thisList.get(position);

                            episodeTitle = (String) hm.get(titleKey);
                            String linkMarkup = (String) hm.get(hrefKey);
                            String poster = (String) hm.get(posterKey);
                            // Titles containing "---" open no dialog, and a click on one only
                            // updates the poster and selectedIndex.
                            if (!episodeTitle.contains("---")) {
                                // linkMarkup was saved at load time, so it is parsed here
                                // rather than fetched.
                                AbstractCollection<Element> linkElements = Jsoup.parse(linkMarkup, "", Parser.xmlParser()).select("link");
                                links = new ArrayList();
                                for (Element el : linkElements) {
                                    HashMap linkMap = new HashMap();
                                    String title;
                                    String url;
                                    // Link text "abc(720p)" splits into url "abc" and title
                                    // "720p". Text after a second "(" is dropped.
                                    if (el.text().contains("(")) { //if () are there
                                        String[] arr = el.text().split("\\(");
                                        url = arr[0];
                                        title = arr[1].replace(")", "");
                                    } else {
                                        // Links without a label are numbered by order, so the
                                        // third such link in the list is titled " Link 3".
                                        title = " Link " + (links.size() + 1);
                                        url = el.text();
                                    }
                                    linkMap.put("title", title);
                                    linkMap.put("href", url);
                                    // Every link carries the episode's poster.
                                    linkMap.put("poster", poster);
                                    links.add(linkMap);
                                }
                                final Dialog dialog = new Dialog(SeasonEpisodes.this, R.style.notification_dialog);
                                dialog.setContentView(R.layout.linkgrid);
                                Window window = dialog.getWindow();
                                // Set after setContentView so the window sizes to the dialog
                                // layout.
                                window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                                linkGrid = dialog.findViewById(R.id.gridviewcategories);

                                // This local image is the dialog's poster and hides the activity
                                // field of the same name inside this block.
                                ImageView posterView = dialog.findViewById(R.id.imploh);
                                Glide.with(SeasonEpisodes.this).load(poster).listener(new RequestListener<Drawable>() {
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        return false;
                                    }

                                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        return false;
                                    }
                                }).into(posterView);

                                TextView titleText = dialog.findViewById(R.id.title);
                                titleText.setText(episodeTitle);

                                linkAdapter = new LinkAdapter(SeasonEpisodes.this, links);
                                linkGrid.setAdapter(linkAdapter);
                                ProgressBar progressBar = dialog.findViewById(R.id.progress);
                                progressBar.setVisibility(View.INVISIBLE);
                                watchedBox = dialog.findViewById(R.id.watched_item);
                                String watchedString = prefs.getString("WATCHED", null);
                                // The first line stands in for an empty list. Every stored title
                                // then follows a newline, so the whole-line test below also
                                // matches the first title saved.
                                if (watchedString == null) {
                                    watchedString = "the_watched_listz\n";
                                }
                                // Only a whole line equal to the title counts as watched, not a
                                // title that appears inside another saved one.
                                if (watchedString.contains("\n" + episodeTitle + "\n")) {
                                    watchedBox.setChecked(true);
                                } else {
                                    watchedBox.setChecked(false);
                                }
                                showButton = dialog.findViewById(R.id.shows_button);
                                // When SHOWS_XML is unset, contains throws, the catch prints the
                                // trace, and the heart keeps its layout image.
                                try {
                                    String savedForLater = prefs.getString("SHOWS_XML", null);
                                    if (savedForLater.contains("<title>" + episodeTitle + "</title>")) {
                                        showButton.setImageResource(R.drawable.heart_filled);
                                    } else {
                                        showButton.setImageResource(R.drawable.heart);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Focus goes to the link list before showing, so the dialog opens
                                // with a link ready to choose.
                                linkGrid.requestFocus();
                                dialog.show();

                                linkGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                        HashMap hm;
                                        hm = new HashMap();
                                        // Reads the static links list built for this dialog, so
                                        // positions match the grid's adapter.
                                        hm = (HashMap) links.get(position);
                                        String uri = (String) hm.get(hrefKey);
                                        Intent i = new Intent(SeasonEpisodes.this, PlayerActivity.class);
                                        // The link URL goes as "key" with link_type "resolve", and
                                        // the link's title goes as Quality.
                                        i.putExtra("key", uri);
                                        i.putExtra("link_type", "resolve");
                                        i.putExtra("Title", episodeTitle);
                                        i.putExtra("Quality", (String) hm.get(titleKey));
                                        startActivity(i);
                                        // Closed after the player starts, so returning shows the
                                        // episode grid.
                                        dialog.dismiss();
                                    }
                                });

                                showButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        String linkString = "";
                                        String line;
                                        // Rebuilds each link in the url(title) form that the
                                        // parser above splits. The second unlabeled link "abc"
                                        // becomes "abc( Link 2)".
                                        for (HashMap m : (ArrayList<HashMap>) links) {
                                            line = (String) m.get("href") + "(" + (String) m.get("title") + ")";
                                            linkString = linkString + ("<link>" + line + "</link>".replace("null", ""));
                                        }
                                        // The template's TITLES, ARRAYS and THUMBS placeholders
                                        // are replaced by the episode title, the links and the
                                        // poster.
                                        String xml = XmlTemplates.template.replace("TITLES",
                                                episodeTitle).replace("ARRAYS", linkString).replace("THUMBS", poster);
                                        try {
                                            String savedForLater = prefs.getString("SHOWS_XML", null);
                                            // The first save stores the entry alone and later
                                            // saves append to it. SHOWS_XML is therefore a plain
                                            // concatenation of entries, and membership is tested
                                            // by this exact entry.
                                            if (savedForLater == null) {
                                                prefs.edit().putString("SHOWS_XML", xml).apply();
                                                showButton.setImageResource(R.drawable.heart_filled);
                                            } else {
                                                if (savedForLater.contains(xml)) {
                                                    // Removal is an exact text replace of the entry
                                                    // found above.
                                                    savedForLater = savedForLater.replace(xml, "");
                                                    // Removing the entry and adding it again makes the
                                                    // heart toggle on each click.
                                                    prefs.edit().putString("SHOWS_XML", savedForLater).apply();
                                                    showButton.setImageResource(R.drawable.heart);
                                                } else {
                                                    prefs.edit().putString("SHOWS_XML", savedForLater + xml).apply();
                                                    showButton.setImageResource(R.drawable.heart_filled);
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                                // Checking appends the title as a new line, and unchecking removes
                                // that title with its newline. In both cases the clicked cell's
                                // checkbox is shown or hidden to match.
                                watchedBox.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        String watchedString = prefs.getString("WATCHED", null);
                                        // Seeded the same way as when the dialog opened, so the
                                        // first added title also follows a newline.
                                        if (watchedString == null) {
                                            watchedString = "the_watched_listz\n";
                                        }
                                        if (((CompoundButton) v).isChecked()) {
                                            watchedString = watchedString + episodeTitle + "\n";
                                            prefs.edit().putString("WATCHED", watchedString).apply();
                                            itemCheckBox.setVisibility(View.VISIBLE);
                                        } else {
                                            watchedString = watchedString.replace(episodeTitle + "\n", "");
                                            prefs.edit().putString("WATCHED", watchedString).apply();
                                            itemCheckBox.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(String errorMessage) {
                Toast.makeText(SeasonEpisodes.this, "There was an error please try again later!",
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        // The season heart is filled when the stored text holds seasonTitle between title tags.
        // When nothing is stored, the catch leaves the layout's icon.
        seasonButton = findViewById(R.id.saved_button_season);
        try {
            String savedForLater = prefs.getString("SEASONS_XML", null);
            if (savedForLater.contains("<title>" + seasonTitle + "</title>")) {
                seasonButton.setImageResource(R.drawable.heart_filled);
            } else {
                seasonButton.setImageResource(R.drawable.heart);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        seasonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String line = seasonTitle;
                // Spaces are removed from the season URI before it is wrapped as the entry's only
                // link.
                String linkString = "<link>" + uri.replace(" ", "") + "</link>";
                String xml = XmlTemplates.template.replace("TITLES", line).replace("ARRAYS", linkString).replace("THUMBS", catThumb);
                // Entries are stored on one line. The stored text is also stripped of newlines
                // before removal, so the same entry text is matched.
                xml = xml.replace("\n", "");
                try {
                    String savedForLater = prefs.getString("SEASONS_XML", null);
                    // The first save stores the entry alone. Later clicks remove the entry if it
                    // is present, or append it if not, as with the episode heart.
                    if (savedForLater == null) {
                        prefs.edit().putString("SEASONS_XML", xml).apply();
                        seasonButton.setImageResource(R.drawable.heart_filled);
                    } else {
                        if (savedForLater.contains(xml)) {
                            savedForLater = prefs.getString("SEASONS_XML", null).replace("\n", "");
                            savedForLater = savedForLater.replace(xml, "");
                            prefs.edit().putString("SEASONS_XML", savedForLater).apply();
                            seasonButton.setImageResource(R.drawable.heart);

                        } else {
                            prefs.edit().putString("SEASONS_XML", savedForLater + xml).apply();
                            seasonButton.setImageResource(R.drawable.heart_filled);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
