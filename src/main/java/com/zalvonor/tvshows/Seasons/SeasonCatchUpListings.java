/*
 * Displays a grid of catch-up shows scraped from a remote host's HTML listing pages, fetches
 * further pages as the grid is scrolled to its end, searches through a JSON endpoint, and opens an
 * episode screen for a tapped show. onCreate wires the views and buttons and then calls loadShows
 * for the first page. loadShows builds a fresh adapter and installs a selection listener and a
 * scroll listener, and that scroll listener calls loadMoreShows, which appends to the shared list
 * and notifies the adapter. searchShows swaps in a new list and adapter built from the search
 * results and turns paging off, and clearing the search box reloads page 1. Each show is a HashMap
 * holding title, href and poster strings, shared through static fields and the instance fields
 * pageNumber, pageUrl, selectedPosition and isSearching.
 */
package com.zalvonor.tvshows.Seasons;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.Target;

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
import android.widget.AbsListView;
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
import com.zalvonor.tvshows.Episodes.SeasonCatchUpEpisodes;
import com.zalvonor.R;

import app.media.XmlTemplates;

import com.bumptech.glide.load.DataSource;

import callbacks.LoadCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.bumptech.glide.load.engine.GlideException;

import common.PageFetcher;

import org.json.JSONArray;
import org.json.JSONObject;

import shows.ShowAdapter;

import org.jsoup.Jsoup;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

/**
 * Screen state lives partly in static fields, so the list, adapter, grid and paging flag are
 * visible to code outside this instance.
 */
public class SeasonCatchUpListings extends AppCompatActivity {
   /**
    * Gates the scroll listener's next-page fetch: cleared before each fetch, set again for each
    * item a page yields, and cleared after a search so search results never page.
    */
   public static boolean canLoadMore = true;
   /**
    * Key for the show's link; the parsers write the literal "href", which must keep matching this
    * value for the click listeners to find it.
    */
   public static String HREF_KEY = "href";
   /**
    * Key for the poster URL, matching the literal "poster" written by the parsers and read by the
    * poster preview.
    */
   public static String POSTER_KEY = "poster";
   /**
    * Replaced by loadShows and searchShows, while loadMoreShows only notifies it, so it must
    * already exist when a further page arrives.
    */
   public static ShowAdapter showAdapter;
   /**
    * Raw list of show maps. It stays null until the first page parses, and until then the search
    * box ignores typing.
    */
   public static ArrayList shows;
   public static String TITLE_KEY = "title";
   public static GridView gridView;
   String catThumb;
   TextView statusText;
   ProgressBar progressBar;
   ImageView posterView;
   SharedPreferences prefs;
   CheckBox watchedCheckBox;
   String watchedTitle;
   CheckBox watchedIcon;
   EditText searchBox;
   int totalItems;
   /**
    * These three counts are refreshed from the grid on every scroll event and feed the end-of-list
    * test.
    */
   int firstVisibleItem;
   int visibleItemCount;
   int totalItemCount;
   boolean isLoading = false;
   /**
    * Index of the last tapped show; loadShows uses it to choose the preview poster, and a cleared
    * search resets it to 0.
    */
   int selectedPosition = 0;
   /**
    * Current page, starting at 1. The scroll listener increments it, and loadShows allocates a new
    * list only while it is 1.
    */
   int pageNumber = 1;
   /**
    * Built when the field initialises, with pageNumber already 1, so it is catchUpHost +
    * "/browse-shows1", with no separator before the number.
    */
   String pageUrl = XmlTemplates.catchUpHost + "/browse-shows" + this.pageNumber;
   /**
    * True while the search box holds text. The scroll listener skips paging while it is set.
    */
   boolean isSearching = false;

   /**
    * Builds the screen, attaches every listener and starts the first page load. The intent that
    * launches it must carry extras, because getExtras() is dereferenced directly.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Window features have to be requested before setContentView, so this call comes first.
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
      this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      this.setContentView(R.layout.season_catchup_listings);
      this.prefs = this.getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE);
      // Poster of the category passed in by the caller, read under the CAT_THUMB extra.
      this.catThumb = this.getIntent().getExtras().getString("CAT_THUMB");
      gridView = (GridView) this.findViewById(R.id.season_catchup_gridview);
      this.progressBar = (ProgressBar) this.findViewById(R.id.SeasonCatchUpListings_pb);
      this.statusText = (TextView) this.findViewById(R.id.SeasonCatchUpListings_tv);
      this.posterView = (ImageView) this.findViewById(R.id.seasonCatchUpListings_posterView);
      this.searchBox = (EditText) this.findViewById(R.id.SeasonCatchUpListings_search);
      this.searchBox.addTextChangedListener(
              new TextWatcher() {
                 @Override
                 public void afterTextChanged(Editable editable) {
                 }

                 @Override
                 public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                 }

                 @Override
                 public void onTextChanged(CharSequence text, int start, int before, int count) {
                    // Typing before the first page has arrived does nothing, and that text does
                    // not trigger a search later.
                    if (SeasonCatchUpListings.shows == null) return;
                    // Once a page has loaded, every keystroke sends a request. Clearing the box reloads
                    // the first page into a fresh list.
                    if(text.length() == 0) {
                       SeasonCatchUpListings.this.isSearching = false;
                       SeasonCatchUpListings activity = SeasonCatchUpListings.this;
                       activity.pageNumber = 1;
                       activity.selectedPosition = 0;
                       // Same first-page URL as the field initialiser, for example catchUpHost +
                       // "/browse-shows1".
                       activity.pageUrl = XmlTemplates.catchUpHost + "/browse-shows" + activity.pageNumber;
                       activity.loadShows(activity.pageUrl);
                    } else {
                       SeasonCatchUpListings.this.isSearching = true;
                       // The whole current text is sent, not only the changed characters.
                       SeasonCatchUpListings.this.searchShows(String.valueOf(text));
                    }
                 }
              }
      );
      View rollLeftButton = (ImageButton) this.findViewById(R.id.SeasonCatchUpListings_rollLeft);
      View rollRightButton = (ImageButton) this.findViewById(R.id.SeasonCatchUpListings_rollRight);
      // Jump size in grid positions for the roll buttons, read from the PAGECOUNT preference with
      // a default of 5.
      final int pageCount = this.prefs.getInt("PAGECOUNT", 5);
      rollLeftButton.setOnClickListener(
              new View.OnClickListener() {
                 @Override
                 public void onClick(View view) {
                    // Moves back by pageCount positions from the first visible one; with the first
                    // visible at 12 and the default of 5, it scrolls toward 7.
                    int position = SeasonCatchUpListings.gridView.getFirstVisiblePosition() - pageCount;
                    SeasonCatchUpListings.gridView.smoothScrollToPosition(position);
                 }
              }
      );
      rollRightButton.setOnClickListener(
              new View.OnClickListener() {
                 @Override
                 public void onClick(View view) {
                    // Moves forward from the last visible position; with the last visible at 20
                    // and a pageCount of 5, it targets 25.
                    int position = SeasonCatchUpListings.gridView.getLastVisiblePosition() + pageCount;
                    SeasonCatchUpListings.gridView.smoothScrollToPosition(position);
                 }
              }
      );
      View scrollUpButton = (ImageButton) this.findViewById(R.id.SeasonCatchUpListings_scrollUp);
      View scrollDownButton = (ImageButton) this.findViewById(R.id.SeasonCatchUpListings_scrollDown);
      scrollUpButton.setOnClickListener(
              new View.OnClickListener() {
                 @Override
                 public void onClick(View view) {
                    // Selecting position 0 and taking focus puts the grid's highlight on the first
                    // show.
                    SeasonCatchUpListings.gridView.setSelection(0);
                    SeasonCatchUpListings.gridView.requestFocus();
                    SeasonCatchUpListings.gridView.setSelected(true);
                 }
              }
      );
      scrollDownButton.setOnClickListener(
              new View.OnClickListener() {
                 @Override
                 public void onClick(View view) {
                    // Selects the grid's last entry. With an empty grid this passes -1.
                    SeasonCatchUpListings.gridView.setSelection(SeasonCatchUpListings.gridView.getCount() - 1);
                    SeasonCatchUpListings.gridView.requestFocus();
                    SeasonCatchUpListings.gridView.setSelected(true);
                 }
              }
      );
      // Opens the episode screen for the tapped show, passing its link as URI, its poster as
      // CAT_THUMB and its title as SEASON_TITLE.
      gridView.setOnItemClickListener(
              new AdapterView.OnItemClickListener() {
                 @Override
                 public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes the adapter's static items list, not the shows field.
                    ArrayList items = ShowAdapter.items;
                    HashMap show = new HashMap();
                    show = (HashMap) items.get(position);
                    // Stored so a later first-page reload previews this show's poster.
                    SeasonCatchUpListings.this.selectedPosition = position;
                    SeasonCatchUpListings activity = SeasonCatchUpListings.this;
                    String title = (String)show.get(SeasonCatchUpListings.TITLE_KEY);
                    Intent intent = new Intent(activity, SeasonCatchUpEpisodes.class);
                    intent.putExtra("URI", (String)show.get(SeasonCatchUpListings.HREF_KEY));
                    intent.putExtra("CAT_THUMB", (String)show.get(SeasonCatchUpListings.POSTER_KEY));
                    intent.putExtra("SEASON_TITLE", (String)show.get(SeasonCatchUpListings.TITLE_KEY));
                    activity.startActivity(intent);
                 }
              }
      );

      // The first load uses pageUrl as initialised, which is the first listing page.
      this.loadShows(this.pageUrl);
   }

   /**
    * Syncs the watched checkbox and icon with the WATCHED preference string by testing whether it
    * contains watchedTitle as a substring. Any exception in either block is caught and ignored,
    * which leaves that view unchanged.
    */
   @Override
   public void onResume() {
      super.onResume();
      String watched = this.prefs.getString("WATCHED", null);

      try {
         if (watched == null) {
            this.watchedCheckBox.setChecked(false);
         }

         if (watched.contains(this.watchedTitle)) {
            this.watchedCheckBox.setChecked(true);
         } else {
            this.watchedCheckBox.setChecked(false);
         }
      } catch (Exception e) {
      }

      try {
         if (watched.contains(this.watchedTitle)) {
            this.watchedIcon.setVisibility(View.VISIBLE);
         } else {
            this.watchedIcon.setVisibility(View.INVISIBLE);
         }
      } catch (Exception e) {
      }
   }

   /**
    * Fetches one more listing page and appends its shows to the existing list. The adapter is
    * notified in place rather than replaced, so the grid keeps its scroll position. On a failed
    * fetch it shows a toast and closes the screen. A null page leaves the progress bar showing and
    * canLoadMore cleared, so paging stops.
    */
   public void loadMoreShows(String url) {

      progressBar.setVisibility(View.VISIBLE);
      PageFetcher fetcher = new PageFetcher(this, url);
      PageFetcher.fetchHtml(
              url,
              new LoadCallback() {
                 @Override
                 public void onError(String errorMessage) {
                    // A duration of 0 is the value of Toast.LENGTH_SHORT.
                    Toast.makeText(
                                    SeasonCatchUpListings.this, "There was an error please try again later!", 0)
                            .show();
                    SeasonCatchUpListings.this.finish();
                 }

                 @Override
                 public void onSuccess(String html) {
                    if(html != null) {
                       // Each element with class hgrid must contain a home-box element with an
                       // anchor inside it, because first() is dereferenced without a check.
                       for (Element element : Jsoup.parse(html).getElementsByClass("hgrid")) {
                          HashMap show = new HashMap();
                          Node link = element.getElementsByClass("home-box").first().getElementsByTag("a").first();
                          // Strips the link text's wrapper words, so "Browse Foo episodes" becomes
                          // "Foo".
                          String title = link.attr("title").replace("Browse ", "").replace(" episodes", "");
                          String href = link.attr("href");
                          // The poster URL is the quoted value inside the inline style
                          Matcher m = Pattern.compile("'(.*?)'").matcher(link.attr("style"));
                          String poster;
                          if (m.find()) {
                             // The reluctant group stops at the first closing quote, so a style of
                             // url('a.jpg') yields a.jpg. With no quotes the poster is an empty
                             // string.
                             poster = m.group(1);
                          } else {
                             poster = "";
                          }

                          show.put("title", title);
                          show.put("href", href);
                          show.put("poster", poster);
                          SeasonCatchUpListings.shows.add(show);
                          // Re-enables paging only when the page yields at least one show, so an
                          // empty page ends further fetches.
                          SeasonCatchUpListings.canLoadMore = true;
                       }

                       SeasonCatchUpListings.this.progressBar.setVisibility(View.INVISIBLE);
                       SeasonCatchUpListings.this.statusText.setVisibility(View.INVISIBLE);
                       SeasonCatchUpListings.showAdapter.notifyDataSetChanged();
                    }
                 }
              }
      );
   }

   /**
    * Searches the host with the box's text and shows up to 50 matches in place of the listing. A
    * failed request shows a toast and closes the screen.
    */
   public void searchShows(String query) {
      String encodedQuery;
      try {
         // UTF-8 is a charset every Java platform must support. The fallback only turns spaces
         // into plus signs, as "doctor who" becomes "doctor+who".
         encodedQuery = URLEncoder.encode(query, "UTF-8");
      } catch (UnsupportedEncodingException e) {
         encodedQuery = query.replace(" ", "+");
      }
      // For "doctor who" this becomes catchUpHost + "/ajax/search.php?q=doctor+who&limit=50".
      String searchUrl = XmlTemplates.catchUpHost + "/ajax/search.php?q=" + encodedQuery + "&limit=50";
      PageFetcher pageFetcher = new PageFetcher(this, searchUrl);

      PageFetcher.fetchJson(searchUrl, new LoadCallback() {
         @Override
         public void onError(String errorMessage) {
            Toast toast = Toast.makeText(SeasonCatchUpListings.this, "There was an error please try again later!", Toast.LENGTH_SHORT);
            toast.show();
            SeasonCatchUpListings.this.finish();
         }

         @Override
         public void onSuccess(String result) {
            // The endpoint returns a bare JSON array, so it is wrapped as {"results": [...]} to be
            // read through JSONObject.
            String json = "{\"results\": " + result + "}";
            SeasonCatchUpListings.shows.clear();
            // The list is emptied and then replaced before parsing, so results from an earlier
            // search or listing page never mix in.
            SeasonCatchUpListings.shows = new ArrayList();

            try {
               JSONObject root = new JSONObject(json);
               JSONArray results = root.getJSONArray("results");

               for(int i = 0; i < results.length(); ++i) {
                  HashMap show = new HashMap();
                  JSONObject item = results.getJSONObject(i);
                  // getString throws if any result lacks title, permalink or image. The catch then
                  // prints the trace and no new adapter is installed.
                  String title = item.getString("title");
                  String permalink = item.getString("permalink");
                  String image = item.getString("image");
                  show.put("title", title);
                  show.put("href", permalink);
                  show.put("poster", image);
                  SeasonCatchUpListings.shows.add(show);
               }

               // Stops the scroll listener from fetching listing pages under the search results.
               SeasonCatchUpListings.canLoadMore = false;
               showAdapter = new ShowAdapter(SeasonCatchUpListings.this, SeasonCatchUpListings.shows);
               gridView.setAdapter(showAdapter);
               // Re-attaches a click handler with the same extras as the one set in onCreate.
               gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                  @Override
                  public void onItemClick(AdapterView<?> parent, View view, int position,
                                          long id) {
                        selectedPosition = position;
                        HashMap show = (HashMap) ShowAdapter.items.get(position);
                        Intent intent = new Intent(SeasonCatchUpListings.this, SeasonCatchUpEpisodes.class);
                        intent.putExtra("URI", (String) show.get(HREF_KEY));
                        intent.putExtra("CAT_THUMB", (String) show.get(POSTER_KEY));
                        intent.putExtra("SEASON_TITLE", (String) show.get(TITLE_KEY));
                        startActivity(intent);
                  }
               });
            } catch (Exception e) {
               e.printStackTrace();
            }

         }
      });
   }
   /**
    * Loads the first listing page and rebuilds the grid from it, with a new adapter, a poster
    * preview, a selection listener and a scroll listener. On error it shows a toast and closes the
    * screen.
    */
   public void loadShows(String url) {
      PageFetcher fetcher = new PageFetcher(this, url);
      PageFetcher.fetchHtml(url, new LoadCallback() {
         @Override
         public void onError(String errorMsg) {
            Toast.makeText(
                            SeasonCatchUpListings.this,
                            "There was an error please try again later!",
                            Toast.LENGTH_SHORT)
                    .show();
            // Finish the activity
            finish();
         }

         @Override
         public void onSuccess(String html) {
            if (html != null) {
               // Check if first page
               if (pageNumber == 1) {
                  // A fresh list means a reload after a search does not keep the search results.
                  SeasonCatchUpListings.shows = new ArrayList<>();
               }
               for (Element element : Jsoup.parse(html).getElementsByClass("hgrid")) {
                  HashMap show = new HashMap();
                  Node link = element.getElementsByClass("home-box").first().getElementsByTag("a").first();
                  String title = link.attr("title").replace("Browse ", "").replace(" episodes", "");
                  String href = link.attr("href");
                  // The poster URL is the quoted value inside the inline style
                  Matcher m = Pattern.compile("'(.*?)'").matcher(link.attr("style"));
                  String poster = "";
                  if (m.find()) {
                     poster = m.group(1);
                  }

                  show.put("title", title);
                  show.put("href", href);
                  show.put("poster", poster);
                  SeasonCatchUpListings.shows.add(show);
                  // As in loadMoreShows, paging is re-enabled only when at least one show was
                  // parsed.
                  SeasonCatchUpListings.canLoadMore = true;
               }

               // A new adapter is created for every first-page load, resetting the grid to the new
               // list.
               SeasonCatchUpListings.showAdapter = new ShowAdapter(SeasonCatchUpListings.this, SeasonCatchUpListings.shows);
               gridView.setAdapter(showAdapter);
               progressBar.setVisibility(View.INVISIBLE);
               statusText.setVisibility(View.INVISIBLE);
               // Poster of the item last clicked, or of item 0 before any click; none for an empty page.
               String imageUrl = selectedPosition < SeasonCatchUpListings.shows.size() ? (String) ((HashMap) SeasonCatchUpListings.shows.get(selectedPosition)).get("poster") : null;
               // Both listeners return false, which lets Glide go on with its normal handling of
               // setting the image or failing.
               Glide.with(SeasonCatchUpListings.this)
                       .load(imageUrl)
                       .listener(new RequestListener<Drawable>() {
                          @Override
                          public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                             return false;
                          }

                          @Override
                          public boolean onResourceReady(Drawable resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                             return false;
                          }
                       })
                       .into(posterView);

               // Keeps the preview poster in step with the highlighted grid item, for example when
               // moving through the grid with a directional pad.
               gridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                  @Override
                  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                     ArrayList items = ShowAdapter.items;
                     HashMap show = new HashMap();
                     show = (HashMap) items.get(position);
                     String posterUrl = (String) show.get(POSTER_KEY);
                     Glide.with(SeasonCatchUpListings.this)
                             .load(posterUrl)
                             .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                                   return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                   return false;
                                }
                             })
                             .into(posterView);
                  }

                  @Override
                  public void onNothingSelected(AdapterView<?> parent) {

                  }
               });
               // Requests the next listing page when the grid's last item comes into view. It
               // reads the counts from the grid itself rather than from the callback's parameters.
               gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
                  @Override
                  public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
                     // Search results are not paged, so scroll events during a search are ignored.
                     if (!isSearching) {
                        visibleItemCount = gridView.getChildCount();
                        totalItemCount = gridView.getCount();
                        firstVisibleItem = gridView.getFirstVisiblePosition();
                        totalItems = totalItemCount;
                        if (firstVisibleItem == -1) {
                           visibleItemCount = gridView.getChildCount();
                           totalItemCount = gridView.getCount();
                           firstVisibleItem = gridView.getFirstVisiblePosition();
                        }
                        // Fetch the next page once the last item is visible
                        if (canLoadMore && visibleItemCount + firstVisibleItem == totalItemCount) {
                           // Cleared before the request so the many scroll events fired while it
                           // runs do not request the same page again; loadMoreShows sets it back
                           // once items arrive.
                           canLoadMore = false;
                           try {
                              // After the first page, the first scroll to the end raises
                              // pageNumber to 2 and requests catchUpHost + "/new-shows/2".
                              pageNumber++;
                              // Paging uses the new-shows path, e.g. page 2 is ".../new-shows/2".
                              // pageUrl is overwritten, so it always holds the last page
                              // requested.
                              pageUrl = XmlTemplates.catchUpHost + "/new-shows/" + pageNumber;
                              loadMoreShows(pageUrl);
                           } catch (Exception e) {
                              e.printStackTrace();
                           }
                        }
                     }
                  }

                  @Override
                  public void onScrollStateChanged(AbsListView view, int scrollState) {

                  }
               });
            }
         }
      });
   }



}
