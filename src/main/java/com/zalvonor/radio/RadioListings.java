/*
 * Shows the stations of one radio category in a searchable grid, then a dialog of one station's
 * playable links. onCreate reads the category URI and thumbnail base from the launching intent,
 * wires the search field and paging buttons, and calls loadItems. loadItems fetches the category
 * XML through PageFetcher, turns each item into a title/href/poster map, orders the list from the
 * BACKWARDS and ATOZ preferences, and installs an EpisodeAdapter. Highlighting a cell previews its
 * poster. Clicking one parses that station's stored link markup into the static links list and
 * shows it in a dialog, whose entries start PlayerActivity and whose button adds or removes the
 * station in the RADIO_XML preference.
 */
package com.zalvonor.radio;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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
import com.zalvonor.movies.MovieListings;
import com.zalvonor.player.PlayerActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import callbacks.LoadCallback;
import app.media.XmlTemplates;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import adapters.EpisodeAdapter;
import adapters.LinkAdapter;
import common.PageFetcher;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.target.Target;

public class RadioListings extends AppCompatActivity {

    /**
     * Grid inside the link dialog, reassigned each time a station is clicked.
     */
    public static GridView linkGrid;
    /**
     * Link maps of the last clicked station; the dialog's click listener and favorites button both
     * read this list.
     */
    public static ArrayList links;
    /**
     * Rebuilt on every successful load; it stays null until then, so the search field skips
     * filtering before the first load.
     */
    public static EpisodeAdapter itemAdapter;
    public static LinkAdapter linkAdapter;
    TextView emptyView;
    ProgressBar loadingBar;
    SharedPreferences prefs;
    ImageButton favoriteButton;
    public static GridView itemGrid;
    /**
     * Every parsed station in sort order, replaced on each load; the grid listeners read
     * EpisodeAdapter.items instead, which can be a filtered subset.
     */
    public static ArrayList items;
    CheckBox favoriteCheckBox;
    TextView favoriteLabel;
    ImageView posterView;
    CharSequence searchText;
    /**
     * posterKey, titleKey and hrefKey hold "poster", "title" and "href"; the sort and reverse code
     * use those literals directly, so the values must stay equal to them.
     */
    public static String posterKey = "poster";
    public static String titleKey = "title";
    public static String hrefKey = "href";
    boolean filtered = false;
    /**
     * Position whose poster is previewed after a load; reset to 0 when the search is cleared and
     * set by each click.
     */
    int selectedIndex = 0;
    EditText searchField;
    /**
     * Replaces the "ImageHere" placeholder in each station thumbnail.
     */
    String thumbUrl;
    String categoryUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_sub_list);
        // The same preference file RadioMainCategory opens, holding PAGECOUNT, BACKWARDS, ATOZ and
        // RADIO_XML.
        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        // The intent must carry URI and CAT_THUMB extras, as RadioMainCategory sets them; with no
        // extras at all getExtras returns null and the next line throws.
        Bundle extras = getIntent().getExtras();
        categoryUri = extras.getString("URI");
        thumbUrl = extras.getString("CAT_THUMB");
        itemGrid = (GridView) findViewById(R.id.item_grid);
        loadingBar = (ProgressBar) findViewById(R.id.load_progress);
        emptyView = (TextView) findViewById(R.id.empty_view);
        posterView = (ImageView) findViewById(R.id.media_poster);
        searchField = (EditText) findViewById(R.id.item_search);
        searchField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Clearing the search refetches and reparses the whole category rather than
                // clearing the adapter's filter, and resets the preview to the first station.
                if (s.length() == 0) {
                    selectedIndex = 0;
                    loadItems();
                } else {
                    searchText = s;
                    if (itemAdapter != null) itemAdapter.getFilter().filter(s);
                }

            }
        });
        ImageButton pageBackButton = (ImageButton) findViewById(R.id.page_back);
        ImageButton pageForwardButton = (ImageButton) findViewById(R.id.page_forward);
        final int pageCount = prefs.getInt("PAGECOUNT", 5);
        pageBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Moves one page up from the first visible cell, e.g. first visible 12 with
                // PAGECOUNT 5 scrolls to 7; near the top the target goes below zero, e.g. 2 gives
                // -3.
                int scroll = itemGrid.getFirstVisiblePosition() - pageCount;
                itemGrid.smoothScrollToPosition(scroll);
            }
        });
        pageForwardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Moves one page down from the last visible cell, e.g. last visible 20 with
                // PAGECOUNT 5 scrolls to 25.
                int scroll = itemGrid.getLastVisiblePosition() + pageCount;
                itemGrid.smoothScrollToPosition(scroll);
            }
        });
        ImageButton firstButton = (ImageButton) findViewById(R.id.first_page);
        ImageButton lastButton = (ImageButton) findViewById(R.id.last_page);
        firstButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Selecting, focusing and marking the grid selected together move the highlight to
                // the first cell.
                itemGrid.setSelection(0);
                itemGrid.requestFocus();
                itemGrid.setSelected(true);
            }
        });
        lastButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The last item the grid shows, also while a search narrows it.
                itemGrid.setSelection(itemGrid.getCount() - 1);
                itemGrid.requestFocus();
                itemGrid.setSelected(true);
            }
        });

        loadItems();
    }

    public void loadItems() {
        // A PageFetcher is constructed with this activity and the URI before the static fetch
        // runs; the instance itself is not kept.
        new PageFetcher(this, categoryUri);
        PageFetcher.fetch(categoryUri, new LoadCallback() {
            public void onSuccess(String response) {
                if (response != null) {

                    items = new ArrayList();
                    // The XML parser keeps tag names such as thumbnail and link exactly as
                    // written.
                    Iterable<Element> itemElements = Jsoup.parse(response, "", Parser.xmlParser()).select("item");
                    for (Element element : itemElements) {
                        HashMap item = new HashMap();
                        // Each item must have a title and a thumbnail element; first() gives null
                        // when one is absent and the text() calls below then throw.
                        Element titleEle = element.select("title").first();
                        Element thumbEle = element.select("thumbnail").first();
                        String title = titleEle.text();
                        String thumb = thumbEle.text().replace("ImageHere", thumbUrl);
                        // Keeps the outer markup of every link element of the item, not its text,
                        // so the click handler can parse the links again later.
                        String link = element.select("link").toString();
                        // "zzz" in a title marks a new entry
                        if (title.contains("zzz")) {
                            // Every occurrence is replaced, e.g. "zzzJazz FM" becomes "*NEW* -
                            // Jazz FM".
                            title = title.replace("zzz", "*NEW* - ");

                        }
                        item.put(titleKey, title);
                        item.put(hrefKey, link);
                        item.put(posterKey, thumb);

                        items.add(item);

                    }

                    // BACKWARDS reverses the list, otherwise ATOZ sorts it by title
                    try {
                        // A missing BACKWARDS value counts as "false", and ATOZ is consulted only
                        // in that case.
                        if (prefs.getString("BACKWARDS", "false").equals("false")) {
                            String sortAtoZ = prefs.getString("ATOZ", null);
                            if (sortAtoZ != null) {
                                if (sortAtoZ.equals("true")) {
                                    Collections.sort(items, new Comparator<HashMap>() {

                                        public int compare(HashMap map1, HashMap map2) {
                                            // String.compareTo is case-sensitive, so "Zebra" sorts
                                            // before "apple".
                                            return ((String) map1.get("title")).compareTo((String) map2.get("title"));
                                        }

                                    });
                                }
                            }
                        } else {
                            ArrayList filmsReverse = new ArrayList();
                            // Copies each map's three entries into a new list in reverse order;
                            // any exception while ordering is ignored and the list is shown as it
                            // stands.
                            for (HashMap hashMap : (Iterable<HashMap>) MovieListings.ReverseIterable.reverseOf(items)) {
                                HashMap item = new HashMap();
                                item.put("title", hashMap.get("title"));
                                item.put("href", hashMap.get("href"));
                                item.put("poster", hashMap.get("poster"));
                                filmsReverse.add(item);
                            }
                            items.clear();
                            items = filmsReverse;
                        }
                    } catch (Exception e) {
                    }
                    // The adapter keeps its own filtered list, EpisodeAdapter.items. The
                    // listeners below index that list, not items.
                    itemAdapter = new EpisodeAdapter(RadioListings.this, items);
                    itemGrid.setAdapter(itemAdapter);
                    // Both are hidden even when the category has no items.
                    loadingBar.setVisibility(View.INVISIBLE);
                    emptyView.setVisibility(View.INVISIBLE);
                    // The index is taken from items, while click positions come from the filtered
                    // list. With no item elements the preview is skipped.
                    if (selectedIndex < items.size()) Glide.with(RadioListings.this)
                            .load((String) ((HashMap) items.get(selectedIndex)).get("poster"))
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    return false;
                                }
                            })
                            .into(posterView);
                    // Previews the poster of the highlighted cell, indexed in the adapter's list
                    // so it matches what the grid shows.
                    itemGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> parent, View view,
                                                   int position, long id) {
                            final ArrayList linkArray = links;
                            final ArrayList shownStations = EpisodeAdapter.items;
                            final HashMap film = new HashMap();
                            Glide.with(RadioListings.this)
                                    .load((String) ((HashMap) shownStations.get(position)).get(posterKey)).listener(new RequestListener<Drawable>() {
                                        @Override
                                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                            return false;
                                        }
                                    }).into(posterView);

                        }

                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });

                    itemGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                            final ArrayList linkArray = links;
                            final ArrayList shownStations = EpisodeAdapter.items;
                            // Remembers the clicked position; a later reload previews items at
                            // this index.
                            selectedIndex = position;
                            HashMap film = new HashMap();
                            Glide.with(RadioListings.this)
                                    .load((String) ((HashMap) shownStations.get(position)).get(posterKey)).listener(new RequestListener<Drawable>() {
                                        @Override
                                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                            return false;
                                        }
                                    }).into(posterView);
                            film = (HashMap) shownStations.get(position);
                            final String title = (String) film.get(titleKey);
                            final String posterUrl = (String) film.get(posterKey);
                            // Titles containing "---" only update the preview; no dialog opens for
                            // them.
                            if (!title.contains("---")) {
                                String pageUri = (String) film.get(hrefKey);
                                // Parses the markup saved at load time; each link element becomes
                                // one entry in the dialog.
                                Elements linkElements = Jsoup.parse(pageUri, "", Parser.xmlParser()).select("link");
                                links = new ArrayList();
                                for (Element element : linkElements) {
                                    HashMap item = new HashMap();
                                    String qualityLabel = "";
                                    String linkHref = "";
                                    // a link is written as "url(label)"
                                    if (element.text().contains("(")) {
                                        String text = element.text();
                                        String[] tokens = text.split("\\(");
                                        linkHref = tokens[0];
                                        qualityLabel = tokens[1].replace(")", "");
                                    } else {
                                        // The number is the 1-based position among all links so
                                        // far, labelled or not, e.g. the third link gives " Link
                                        // 3" with a leading space.
                                        qualityLabel = " Link " + (links.size() + 1);
                                        linkHref = element.text();
                                    }
                                    item.put(titleKey, qualityLabel);
                                    item.put(hrefKey, linkHref);
                                    item.put(posterKey, posterUrl);
                                    links.add(item);


                                }
                                // A new dialog is built for every click, and the static linkGrid
                                // is pointed at its grid.
                                final Dialog imageDialog = new Dialog(RadioListings.this, R.style.FullHeightDialog);
                                imageDialog.setContentView(R.layout.activity_source_list);
                                imageDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                linkGrid = (GridView) imageDialog.findViewById(R.id.link_grid);
                                // This local shadows the field, so the poster loads into the
                                // dialog while the activity's preview stays as set above.
                                ImageView posterView = (ImageView) imageDialog.findViewById(R.id.dialog_poster);
                                Glide.with(RadioListings.this)
                                        .load(posterUrl).listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        return false;
                                    }
                                }).into(posterView);
                                TextView titleView = (TextView) imageDialog.findViewById(R.id.source_title);
                                titleView.setText(title);
                                linkAdapter = new LinkAdapter(RadioListings.this, links);
                                linkGrid.setAdapter(linkAdapter);
                                // Hides the dialog's spinner once the adapter is set; a missing
                                // view is caught and ignored.
                                try{
                                    ProgressBar loadProgress = (ProgressBar)imageDialog.findViewById(R.id.load_progress);
                                    loadProgress.setVisibility(View.INVISIBLE);}catch(Exception e){}
                                favoriteButton = (ImageButton) imageDialog.findViewById(R.id.android_favorites_add);
                                // When RADIO_XML is unset, contains() throws, the exception is
                                // caught, and the layout's default icon stays. The whole title
                                // must match, so "Jazz" does not match a saved "Jazz FM".
                                try{
                                   if( prefs.getString("RADIO_XML", null).contains("<title>" + title + "</title>")){
                                   	favoriteButton.setImageResource(R.drawable.note_del);

                                   }else{
                                 	  favoriteButton.setImageResource(R.drawable.note_add);
                                   }
                                }catch(Exception e){
                                }
  								// The checkbox and label are hidden, leaving the image button as
  								// the only favorites control.
  								favoriteCheckBox = (CheckBox) imageDialog.findViewById(R.id.android_favorites_checkbox);
								favoriteCheckBox.setVisibility(View.GONE);
                            	favoriteLabel = (TextView) imageDialog.findViewById(R.id.android_favorites_label);
								favoriteLabel.setVisibility(View.GONE);
                                // Focus goes to the link grid before the dialog shows.
                                linkGrid.requestFocus();
                                imageDialog.show();
                                // Starts the player for the chosen link and closes the dialog
                                // afterwards.
                                linkGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView parent, View v, int position, long id) {
                                        final ArrayList filmArray = links;
                                        final HashMap film = new HashMap();
                                        HashMap hashMap = (HashMap) filmArray.get(position);
                                        // The maps were filled under hrefKey, the same "href"
                                        // key that MovieListings.hrefKey holds.
                                        String link = (String) hashMap.get(MovieListings.hrefKey);
                                        Intent playbackIntent = new Intent(RadioListings.this, PlayerActivity.class);
                                        // PlayerActivity receives the stream URL, the fixed type
                                        // "live_tv", the station title and the link label.
                                        playbackIntent.putExtra("key", link);
                                        playbackIntent.putExtra("link_type", "live_tv");
                                        playbackIntent.putExtra("Title", title);
                                        playbackIntent.putExtra("Quality", (String) hashMap.get(titleKey));
                                        startActivity(playbackIntent);
                                        imageDialog.dismiss();

                                    }
                                });
                                // toggles this station in the saved RADIO_XML favorites
                                favoriteButton.setOnClickListener(new View.OnClickListener() {
        							public void onClick(View v) {
            String stationXml = "";
            // Rebuilds each link as "href(title)" inside a link tag, the same form the split above
            // reads back.
            for (HashMap hashMap : (ArrayList<HashMap>) links) {
                stationXml = stationXml + "<link>" + (hashMap.get("href") + "(" + hashMap.get("title") + ")") + "</link>".replace("null", "");


            }

            // Fills the template's TITLES, ARRAYS and THUMBS placeholders, giving the block that
            // is stored or looked up.
            stationXml = XmlTemplates.template.replace("TITLES", title).replace("ARRAYS",stationXml).replace("THUMBS",posterUrl);
            try {
                String favorite = prefs.getString("RADIO_XML", null);

                // With no favorites saved yet, the block becomes the whole preference value.
                if (favorite == null) {
                    prefs.edit().putString("RADIO_XML", stationXml).apply();
                    favoriteButton.setImageResource(R.drawable.note_del);


                } else if (favorite.contains(stationXml)) {
                    // Only a saved block equal to the rebuilt one (same title, links, order and
                    // poster) is removed; any other station is appended below.
                    favorite = favorite.replace(stationXml, "");
                    prefs.edit().putString("RADIO_XML", favorite).apply();
                    favoriteButton.setImageResource(R.drawable.note_add);


                } else {
                	// Appended blocks are concatenated with nothing between them.
                	favorite = favorite + stationXml;
                    prefs.edit().putString("RADIO_XML", favorite).apply();
                    favoriteButton.setImageResource(R.drawable.note_del);

                }
            } catch (Exception e) {

                // Any failure here is printed and the button icon is left unchanged.
                e.printStackTrace();
            }


        }
    });
                            }


                        }
                    });
                }
            }

            // Tells the user and closes the screen, returning to the previous activity.
            public void onError(String message) {
                Toast.makeText(RadioListings.this, "There was an error please try again later!", Toast.LENGTH_SHORT).show();
                finish();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
