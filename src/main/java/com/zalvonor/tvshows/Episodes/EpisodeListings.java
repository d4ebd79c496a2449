/*
 * Shows the episodes of one show, read from an RSS-style XML feed, in a searchable grid, and
 * starts playback through a link-picker dialog. onCreate reads the feed address and thumbnail base
 * from the launching intent, wires search and scroll controls, then calls loadEpisodes. That call
 * fetches the feed, parses each item into a title/href/poster map, orders the list from
 * preferences and installs the grid's adapter and listeners. Clicking an item builds its link list
 * and opens a dialog that launches PlayerActivity, toggles the show in the SHOWS_XML favourites
 * and marks it in the WATCHED list. onResume uses the title and views left behind by the last
 * dialog to refresh the watched ticks.
 */
package com.zalvonor.tvshows.Episodes;

import android.app.Dialog;
import android.content.Context;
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

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import callbacks.LoadCallback;
import adapters.EpisodeAdapter;
import adapters.LinkAdapter;
import common.PageFetcher;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import app.media.XmlTemplates;

/**
 * Keeps its data in fields shared between the click handlers and the load callback, several of
 * them static, so a newer load or click replaces what older handlers read.
 */
public class EpisodeListings extends AppCompatActivity {

    /**
     * The parsed feed, rebuilt on every load; each map has the title, href and poster keys.
     */
    public static ArrayList<HashMap<String, String>> episodes;
    /**
     * Replaces the ImageHere placeholder in each item's thumbnail text to form the poster address.
     */
    String thumbBase;
    String uri;
    /**
     * Links of the last clicked episode; the dialog grid, the favourites button and the player
     * launch all read this same list.
     */
    public static ArrayList<HashMap<String, String>> episodeLinks;
    /**
     * Index of the item whose poster is shown after a load; a click sets it and clearing the
     * search resets it to 0.
     */
    int selectedIndex = 0;
    EditText searchBox;
    public static GridView episodeGrid;
    ImageView posterView;
    boolean initialized = false;
    public static EpisodeAdapter episodeAdapter;
    TextView statusText;
    ProgressBar progressBar;
    CheckBox watchedBox;
    SharedPreferences prefs;
    ImageButton watchButton;
    public static String posterKey = "poster";
    public static String titleKey = "title";
    public static String hrefKey = "href";
    CharSequence searchQuery;
    /**
     * Tick view inside the grid cell last clicked; the watched box and onResume show or hide it.
     */
    CheckBox itemCheckBox;
    /**
     * Title of the last clicked item, used for WATCHED and SHOWS_XML lookups and passed to the
     * player.
     */
    String currentTitle;
    public static GridView dialogGrid;
    public static LinkAdapter dialogAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_episodes);
        // One private preferences file named after the package holds PAGECOUNT, BACKWARDS, ATOZ,
        // WATCHED and SHOWS_XML.
        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

        Bundle extras = getIntent().getExtras();
        // URI is the feed address passed to PageFetcher; CAT_THUMB is the thumbnail base.
        uri = extras.getString("URI");
        thumbBase = extras.getString("CAT_THUMB");
        episodeGrid = findViewById(R.id.episodeGrid);
        progressBar = findViewById(R.id.progressBar2);
        statusText = findViewById(R.id.statusText);
        posterView = findViewById(R.id.rssPoster);

        searchBox = findViewById(R.id.searchBox);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Before the first load there is no adapter, and that load shows the whole feed.
                if (episodeAdapter == null) return;
                // Clearing the box reloads the feed, so the full list comes back from a fresh
                // fetch instead of from the filter.
                if (s.length() == 0) {
                    selectedIndex = 0;
                    loadEpisodes();
                } else {
                    searchQuery = s;
                    // Filtering works on the adapter, which is why the click and select handlers
                    // look positions up in episodeAdapter.items and not in episodes.
                    episodeAdapter.getFilter().filter(s);

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        ImageButton scrollUp = findViewById(R.id.scrollUp);
        ImageButton scrollDown = findViewById(R.id.scrollDown);
        // Read once here, so a changed PAGECOUNT takes effect on the next onCreate; with the
        // default 5 and item 12 first visible, scroll-up targets position 7.
        final int pageCount = prefs.getInt("PAGECOUNT", 5);
        scrollUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                episodeGrid.smoothScrollToPosition(episodeGrid.getFirstVisiblePosition() - pageCount);
            }
        });
        scrollDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the default 5 and item 20 last visible, scroll-down targets position 25.
                episodeGrid.smoothScrollToPosition(episodeGrid.getLastVisiblePosition() + pageCount);
            }
        });
        ImageButton btnFirst, btnLast;
        btnFirst = findViewById(R.id.buttonFirst);
        btnLast = findViewById(R.id.buttonLast);
        btnFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                episodeGrid.setSelection(0);
                episodeGrid.requestFocus();
                episodeGrid.setSelected(true);
            }
        });
        btnLast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This grid's last item, also while a search narrows it.
                episodeGrid.setSelection(episodeGrid.getCount() - 1);
                episodeGrid.requestFocus();
                episodeGrid.setSelected(true);
            }
        });
        // The first load runs after every view and listener is in place, since its callback uses
        // episodeGrid, progressBar and statusText.
        loadEpisodes();
    }

    @Override
    public void onResume() {
        super.onResume();
        // WATCHED starts with a header line and holds one title per line, so a title counts only
        // as a whole line.
        String watched = prefs.getString("WATCHED", null);

        try {
            // Before any dialog has opened, watchedBox, itemCheckBox and currentTitle are unset,
            // and a missing WATCHED string ends in the catch; any exception skips the rest of its
            // block.
            if (watched==null) {
                watchedBox.setChecked(false);
            }

            // Watched means the title is a whole line of the newline-separated WATCHED string.
            if (watched.contains("\n" + currentTitle + "\n")){
                watchedBox.setChecked(true);
            } else{
                watchedBox.setChecked(false);
            }
        } catch (Exception e) {
            // no episode has been opened yet
        }
        // Kept as a separate try so the cell tick is updated even when the checkbox block threw.
        try {
            if (watched.contains("\n" + currentTitle + "\n")){
                itemCheckBox.setVisibility(View.VISIBLE);
            } else{
                itemCheckBox.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
        }


    }

    /**
     * Fetches the feed at uri and rebuilds the list, adapter and grid listeners in the callback;
     * it is called on create and whenever the search box is cleared.
     */
    public void loadEpisodes() {
        // PageFetcher is constructed with this activity and the uri before its static fetch is
        // called, and the code keeps that order.
        new PageFetcher(this, uri);
        PageFetcher.fetch(uri, new LoadCallback() {
            @Override
            public void onSuccess(String result) {

                // A null result does nothing, leaving the progress bar and status text showing.
                if (result != null) {

                    // A fresh list on every load, so a reload drops the previous items instead of
                    // appending.
                    episodes = new ArrayList();

                    // The feed is parsed as XML and every item element becomes one map.
                    for (Element item : Jsoup.parse(result, "", Parser.xmlParser()).select("item")) {

                        HashMap<String, String> map = new HashMap();
                        Element desc = item.select("title").first();
                        Element thumb = item.select("thumbnail").first();
                        String title = desc.text();
                        // For example, thumbnail text ImageHere/a.jpg with a thumbBase of B
                        // becomes B/a.jpg.
                        String img = thumb.text().replace("ImageHere",thumbBase);
                        // Stores the link elements as markup, not text, so a click can parse them
                        // again and read each link separately.
                        String href = item.select("link").toString();
                        // Titles carrying the zzz marker are shown with a *NEW* prefix.
                        if(title.contains("zzz")) {
                            title = title.replace("zzz","*NEW* - ");
                        }
                        // Items whose title contains a double dash are left out of the list.
                        if (!title.contains("--")) {
                            map.put("title", title);
                            map.put("href", href);
                            map.put("poster", img);
                            episodes.add(map);
                        }


                    }

                    try {
                       // Any BACKWARDS value other than false reverses the feed order and takes
                       // precedence over ATOZ; the reverse is copied into new maps with only the
                       // three keys.
                       if (! prefs.getString("BACKWARDS","false").equals("false")){
                           ArrayList<HashMap<String, String>> tempMap = new ArrayList<>();
                           for (HashMap<String, String> r : MovieListings.ReverseIterable.reverseOf(episodes)){
                               HashMap<String, String> temp = new HashMap<>();
                               temp.put("title", (String) r.get("title"));
                               temp.put("href", (String) r.get("href"));
                               temp.put("poster", (String) r.get("poster"));
                               tempMap.add(temp);
                           }
                           episodes.clear();
                          episodes = tempMap;

                       }else{
                           // ATOZ sorts only when BACKWARDS is false and ATOZ is exactly true;
                           // String.compareTo is case-sensitive, so Zebra sorts before apple.
                           String sort = prefs.getString("ATOZ", null);
                           if(sort != null && sort.equals("true")){
                               Collections.sort(episodes, new Comparator<HashMap<String, String>>() {
                                   @Override
                                   public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                                       String a = (String) lhs.get("title");
                                       String b = (String) rhs.get("title");
                                       int result = a.compareTo(b);
                                       return result;
                                   }
                               });}
                       }

                    } catch (Exception e) {
                        // keep the list in its loaded order
                    }

                    // The adapter is built from the final ordered list; its items are what every
                    // grid position refers to.
                    episodeAdapter = new EpisodeAdapter(EpisodeListings.this, episodes);
                    TextView txtStatus = findViewById(R.id.titleCount);
                    // For example, 42 kept items show 42 Titles; items dropped for a double dash
                    // are not counted.
                    txtStatus.setText(String.valueOf(episodes.size() + " Titles"));
                    episodeGrid.setAdapter(episodeAdapter);
                    progressBar.setVisibility(View.INVISIBLE);
                    statusText.setVisibility(View.INVISIBLE);
                    // The guard skips the poster when the feed is empty or selectedIndex is past
                    // the end of a shorter list.
                    if (selectedIndex < episodes.size()) Glide.with(EpisodeListings.this).load((String) ((HashMap)
                            episodes.get(selectedIndex)).get("poster")).listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed
                                (GlideException e, Object model,
                                 Target<Drawable> target,
                                 boolean isFirstResource) {
                            // Returning false in these listeners lets Glide carry on with its
                            // default handling of the target view.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource,
                                         Object model, Target
                                                 <Drawable> target,
                                         DataSource
                                                 dataSource, boolean
                                                 isFirstResource) {
                            return false;
                        }
                    }).into(posterView);

                    episodeGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        // Moving the selection, for example with a remote's D-pad, swaps the side
                        // poster to the selected item's.
                        @Override
                        public void onItemSelected(AdapterView parent, View view, int position, long id) {
                            List<HashMap<String, String>> list = episodeAdapter.items;
                            HashMap<String, String> map = new HashMap<>();
                            map = list.get(position);
                            String poster = map.get(posterKey);
                            Glide.with(EpisodeListings.this).load(poster).listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed
                                        (GlideException e, Object model,
                                         Target<Drawable> target,
                                         boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource,
                                                 Object model, Target
                                                         <Drawable> target,
                                                 DataSource
                                                         dataSource, boolean
                                                         isFirstResource) {
                                    return false;
                                }
                            }).into(posterView);



                        }

                        @Override
                        public void onNothingSelected(AdapterView parent) {



                        }

                    });
                    // A click shows the item's poster, builds its link list and opens the link
                    // dialog.
                    episodeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override

                        public void onItemClick(AdapterView parent, View view, int position, long id) {
                            // Kept so the watched box can show or hide this cell's tick later.
                            itemCheckBox = view.findViewById(R.id.listblock);
                            List<HashMap<String, String>> list = episodeAdapter.items;
                            // This is a position in the adapter's items, which while searching may
                            // differ from the same index in episodes.
                            selectedIndex = position;
                            HashMap<String, String> map = new HashMap<>();
                            map = list.get(position);
                            String poster = map.get(posterKey);

                                Glide.with(EpisodeListings.this).load(poster).listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed
                                            (GlideException e, Object model,
                                             Target<Drawable> target,
                                             boolean isFirstResource) {
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource,
                                                     Object model, Target
                                                             <Drawable> target,
                                                     DataSource
                                                             dataSource, boolean
                                                             isFirstResource) {
                                        return false;
                                    }
                                }).into(posterView);

                               HashMap<String, String> src = list.get(position);
                               currentTitle = src.get(titleKey);;
                               String poster_local = src.get(posterKey);
                               if (!currentTitle.contains("---")) {
                                   // Parses the stored link markup back into elements, one per
                                   // link of this episode.
                                   AbstractCollection<Element> resolves =
                                           Jsoup.parse(src.get(hrefKey),"", Parser.xmlParser()).
                                                   select("link");
                                   episodeLinks = new ArrayList<>();
                                   for (Element resolve : resolves) {
                                       HashMap<String, String> mp = new HashMap<>();
                                       String[] t = {};
                                       String qual = "";
                                       String href = resolve.text();
                                       // Link text such as addr(720p) splits into href addr and
                                       // label 720p; only the first two pieces are kept.
                                       if (href.contains("(")) {
                                           t = href.split("\\(");
                                           href = t[0];
                                           qual = t[1].replace(")", "");
                                       } else {
                                           // Unlabelled links are numbered from the list's current
                                           // size, so the second one reads Link 2.
                                           qual = " Link " + (episodeLinks.size()+1);
                                       }
                                       mp.put(titleKey, qual);
                                       mp.put(hrefKey, href);
                                       mp.put(posterKey, poster_local);

                                       episodeLinks.add(mp);
                                   }
                                       // A new dialog is built on every click; its views are
                                       // looked up from the resolve_dialog layout set just before.
                                       final Dialog dialog = new Dialog(EpisodeListings.this, R.style.dialog);

                                       dialog.setContentView(R.layout.resolve_dialog);
                                       Window window = dialog.getWindow();
                                       window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                       dialogGrid = (GridView) dialog.findViewById(R.id.dlg_grd_links);

                                       Glide.with(EpisodeListings.this).load(
                                               poster_local).listener(new RequestListener<Drawable>() {
                                           @Override
                                           public boolean onLoadFailed
                                                   (GlideException e, Object model,
                                                    Target<Drawable> target,
                                                    boolean isFirstResource) {
                                               return false;
                                           }

                                           @Override
                                           public boolean onResourceReady(Drawable resource,
                                                            Object model, Target
                                                                    <Drawable> target,
                                                            DataSource
                                                                    dataSource, boolean
                                                                    isFirstResource) {
                                               return false;
                                           }
                                       }).into((ImageView) dialog.findViewById(R.id.dlg_pic_poster));

                                       TextView txtTitle = (TextView) dialog.findViewById(R.id.dlg_txt_title);
                                       txtTitle.setText(currentTitle);
                                       // The dialog's adapter and grid are static so other classes
                                       // can reach the current ones; each click replaces them.
                                       dialogAdapter = new LinkAdapter(EpisodeListings.this, episodeLinks);
                                       dialogGrid.setAdapter(dialogAdapter);

                                       ProgressBar resolveProgress = (ProgressBar) dialog.findViewById(R.id.progressBar2);
                                       resolveProgress.setVisibility(View.INVISIBLE);

                                       // The field is set on every dialog so onResume works on the
                                       // latest one.
                                       watchedBox = dialog.findViewById(R.id.check);
                                       String watched = prefs.getString("WATCHED", null);
                                       // A missing WATCHED string is treated as the header line
                                       // alone, so the check below finds nothing.
                                       if (watched==null) {
                                           watched = "the_watched_listz\n";
                                       }
                                        // The surrounding newlines make the match whole-line:
                                        // after adding Foo, the string the_watched_listz\nFoo\n
                                        // contains \nFoo\n.
                                        if (watched.contains("\n" + currentTitle + "\n")){
                                            watchedBox.setChecked(true);
                                        } else{
                                            watchedBox.setChecked(false);
                                        }



                                       // The bookmark icon shows saved when SHOWS_XML already has
                                       // this title in title tags, and add otherwise.
                                       watchButton = dialog.findViewById(R.id.dlg_btn_bookmark);
                                       try {
                                           // A missing SHOWS_XML ends in the catch, leaving the
                                           // icon as the layout set it.
                                           String favs = prefs.getString("SHOWS_XML", null);
                                           if(favs.contains("<title>" + currentTitle + "</title>")){
                                               watchButton.setImageResource(R.drawable.saved);
                                           }else{
                                               watchButton.setImageResource(R.drawable.add);
                                           }
                                       } catch (Exception e) {
                                           e.printStackTrace();
                                       }

                                       // Focus goes to the link grid so a remote can pick a link
                                       // right away.
                                       dialogGrid.requestFocus();
                                       dialog.show();


                                       // Each link launches the player with its address and label;
                                       // the dialog closes once the activity has been started.
                                       dialogGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                           @Override
                                           public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                                               List<HashMap<String, String>> list = episodeLinks;
                                               HashMap<String, String> map = new HashMap<>();
                                               map = list.get(position);

                                               String pointer = map.get(hrefKey);

                                               // key carries the link address, link_type is
                                               // resolve, Title is the episode title and Quality is
                                               // the link label.
                                               Intent i = new Intent(EpisodeListings.this, PlayerActivity.class);
                                               i.putExtra("key", pointer);
                                               i.putExtra("link_type", "resolve");
                                               i.putExtra("Title", currentTitle);
                                               i.putExtra("Quality", map.get(titleKey));
                                               startActivity(i);
                                               dialog.dismiss();
                                           }
                                       });
                                       // Rebuilds this show's favourites block from its links,
                                       // title and poster and toggles it in SHOWS_XML.
                                       watchButton.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               // Links are written back as href(label) inside link
                                               // tags, the same form the click handler splits on.
                                               String Arrays = "";
                                               for (HashMap<String, String> r : episodeLinks) {
                                                   String larray = r.get("href") + "(" + r.get("title") + ")";
                                                   Arrays = Arrays + "<link>" + larray + "</link>".replace("null", "");
                                               }
                                               // TITLES, ARRAYS and THUMBS in the shared template
                                               // are replaced with this show's values.
                                               String save_me = XmlTemplates.template;
                                               save_me = save_me.replace("TITLES", currentTitle);
                                               save_me = save_me.replace("ARRAYS", Arrays);
                                               save_me = save_me.replace("THUMBS", poster_local);

                                               try {
                                                   String favs = prefs.getString("SHOWS_XML", null);
                                                   // The first saved show becomes the whole SHOWS_XML
                                                   // string.
                                                   if (favs == null) {
                                                       prefs.edit().putString("SHOWS_XML", save_me).apply();
                                                       watchButton.setImageResource(R.drawable.saved);
                                                   } else {
                                                       // The exact rebuilt block found in SHOWS_XML is
                                                       // removed, toggling the show off, and otherwise it
                                                       // is appended.
                                                       if (favs.contains(save_me)) {
                                                           String newfavs = favs.replace(save_me, "");
                                                           prefs.edit().putString("SHOWS_XML", newfavs).apply();
                                                           watchButton.setImageResource(R.drawable.add);
                                                       } else {
                                                           prefs.edit().putString("SHOWS_XML", favs + save_me).apply();
                                                           watchButton.setImageResource(R.drawable.saved);
                                                       }
                                                   }
                                               } catch (Exception e) {
                                                   e.printStackTrace();
                                               }
                                           }
                                       });
                                       // Writes the box's new state into WATCHED and mirrors it in
                                       // the clicked cell's tick.
                                       watchedBox.setOnClickListener(new View.OnClickListener(){
                                           @Override
                                           public void onClick(View view) {
                                               String watched = prefs.getString("WATCHED", null);
                                               if (watched==null) {
                                                   watched = "the_watched_listz\n";
                                               }
                                               //Is the view now checked?
                                               boolean checked = ((CompoundButton) view).isChecked();

                                               // Adding appends the title as a new line; the header
                                               // line means even the first title follows a newline.
                                               if (checked){
                                                   watched = watched + currentTitle + "\n";
                                                   prefs.edit().putString("WATCHED", watched).apply();
                                                   itemCheckBox.setVisibility(View.VISIBLE);
                                               }else{
                                                   // Unchecking removes every occurrence of the title
                                                   // line from the string.
                                                   watched = watched.replace(currentTitle + "\n", "");
                                                   prefs.edit().putString("WATCHED", watched).apply();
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
            public void onError(String result) {

                Toast.makeText(EpisodeListings.this, "There was an error please try again later!", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }
}
