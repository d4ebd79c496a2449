/*
 * Shows a grid of entries taken from the page-number links of an HTML page at the URI passed in
 * the launching intent, each using the intent's category thumbnail as its poster. onCreate binds
 * the views, search box and scroll buttons, then calls loadListings. loadListings fetches the page
 * through PageFetcher, extracts links with a regular expression, orders them from shared
 * preferences, and installs a new ListingAdapter and grid listeners. The list, adapter and grid
 * live in static fields shared by every instance. Clicking an entry opens SeasonEpisodes for its
 * link.
 */
package com.zalvonor.tvshows.Seasons;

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
import android.widget.AdapterView;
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
import com.zalvonor.tvshows.Episodes.SeasonEpisodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.load.DataSource;
import callbacks.LoadCallback;
import com.bumptech.glide.load.engine.GlideException;
import common.PageFetcher;
import adapters.ListingAdapter;
import org.jsoup.Jsoup;

public class SeasonListingsAtoZ extends AppCompatActivity {
	public static String POSTER_KEY = "poster";
	public static String TITLE_KEY = "title";
	public static String HREF_KEY = "href";
	String uri, categoryThumb;
	/**
	 * Rebuilt by each successful load; static, so every instance of the class shares it.
	 */
	public static ArrayList pageItems;
    EditText searchField;
	public static ListingAdapter listAdapter;
	public static GridView gridView;
	ProgressBar progressBar;
	TextView statusText;
	CharSequence lastQuery;
	ImageView posterView;
	SharedPreferences prefs;
	boolean filterActive = false;
	/**
	 * Last clicked grid position, used to pick the poster after a reload; clearing the search
	 * resets it to 0.
	 */
	int selectedPosition = 0;

	/**
	 * Fetches uri and rebuilds pageItems, the adapter and every grid listener on each call. A null
	 * page leaves the current state untouched, and a failed fetch shows the error toast and closes
	 * the screen.
	 */
	public void loadListings(){
		PageFetcher fetcher = new PageFetcher(this, uri);
		// Everything in onSuccess runs when the fetch completes, after loadListings has returned.
		fetcher.fetch(uri, new LoadCallback() {
			@Override
			public void onSuccess(String html) {
				// A null page leaves the old list in place and the progress bar and status text
				// showing.
				if (html != null) {
					pageItems = new ArrayList();
                    // The regex runs on the string returned by Jsoup.parse, so that
                    // string must still contain the <a> markup.
                    String pageHtml = Jsoup.parse(html).toString();
                    // Each matching page-number link becomes an entry titled by its link text
                    Pattern pageLinkPattern = Pattern.compile("<a.*?page-numbers.*?current\".*?href=\"(.*?)\">(.*?)</a>");
                    // Java's . does not match line breaks, so an anchor must run from <a to </a>
                    // on one line of the serialized page. For <a class="page-numbers current"
                    // href="/s/page/2/">2</a>, group 1 is /s/page/2/ and group 2 is 2.
                    Matcher m = pageLinkPattern.matcher(pageHtml);
                    while(m.find()) {
                        HashMap pageMap = new HashMap();
                        // The link text is used as captured, so any markup inside the anchor stays
                        // in the title.
                        String title = m.group(2);
                        String href = m.group(1);
                        // Every entry shows the same category thumbnail from the intent.
                        String poster = categoryThumb;
                        pageMap.put("title", title);
                        pageMap.put("href", href);
                        pageMap.put("poster", poster);
                        pageItems.add(pageMap);
                    }
                    // Ordering follows the BACKWARDS and ATOZ preferences
                    try {
						// Any BACKWARDS value other than "false" reverses and skips ATOZ;
						// otherwise only ATOZ "true" sorts, and match order is kept.
						if (prefs.getString("BACKWARDS", "false").equals("false")) {
							String atoz = prefs.getString("ATOZ", null);
							if (atoz != null) {
								if (atoz.equals("true")) {
									// Titles are compared as strings, so page "10" sorts before
									// page "2".
									Collections.sort(pageItems, new Comparator() {
										@Override
										public int compare(Object o1, Object o2) {
											return compareTitles((HashMap) o1, (HashMap) o2);
										}
										int compareTitles(HashMap first, HashMap second) {
											String title1 = (String) first.get("title");
											Objects.requireNonNull(title1);
											String title2 = (String) second.get("title");
											Objects.requireNonNull(title2);
											return title1.compareTo(title2);
										}
									});
								}
							}
						}else{
							// Builds reversed copies, so matches 1, 2, 3 become 3, 2, 1, and
							// pageItems then refers to the copy.
							ArrayList backItems = new ArrayList();
							for (HashMap item : (Iterable<HashMap>) MovieListings.ReverseIterable.reverseOf(pageItems)) {
								HashMap backMap = new HashMap();
								backMap.put("title", (String)item.get("title"));
								backMap.put("href", (String)item.get("href"));
								backMap.put("poster", (String)item.get("poster"));
								backItems.add(backMap);
							}
							pageItems.clear();
							pageItems = backItems;
						}
                    } catch (Exception ignored) {
                    }
					// Built even when ordering threw, because the catch above swallows the
					// exception.
					listAdapter = new ListingAdapter(SeasonListingsAtoZ.this, pageItems);
					gridView.setAdapter(listAdapter);
					// These are hidden only after a non-null page.
					progressBar.setVisibility(View.INVISIBLE);
					statusText.setVisibility(View.INVISIBLE);
					// A list without the selectedPosition entry (no page links) leaves the poster empty.
					HashMap item = selectedPosition < pageItems.size() ? (HashMap) pageItems.get(selectedPosition) : new HashMap();
					// With no page links, item is an empty map and the poster value is null.
					String tmpPoster = (String)item.get("poster");
					// Returning false from both callbacks lets Glide set the image on posterView,
					// or run its own failure handling.
					Glide.with(SeasonListingsAtoZ.this).load(tmpPoster).listener(new RequestListener() {
						@Override
						public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
							return false;
						}

						@Override
						public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
							return handleDrawable((Drawable) resource, model, target, dataSource, isFirstResource);
						}

						public boolean handleDrawable(Drawable drawable, Object model, Target target, DataSource dataSource, boolean isFirstResource){
							return false;
						}
					}).into(posterView);

					// Selection only previews the poster; selectedPosition changes only on click.
					gridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							String poster_key = POSTER_KEY;
							// Positions index ListingAdapter's static items list, not pageItems.
							ArrayList items = ListingAdapter.items;
							HashMap item = new HashMap();
							item = (HashMap) items.get(position);
							String tmpPoster = (String)item.get(poster_key);
							Glide.with(SeasonListingsAtoZ.this).load(tmpPoster).listener(new RequestListener() {
								@Override
								public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
									return false;
								}

								@Override
								public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
									return handleDrawable((Drawable) resource, model, target, dataSource, isFirstResource);
								}

								public boolean handleDrawable(Drawable drawable, Object model, Target target, DataSource dataSource, boolean isFirstResource){
									return false;
								}
							}).into(posterView);
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {

						}
					});

                    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            String poster_key = POSTER_KEY;
                            ArrayList items = ListingAdapter.items;
                            // Kept so that a reload after the search is cleared previews this
                            // entry's poster.
                            selectedPosition = position;
                            HashMap item = new HashMap();
                            item = (HashMap) items.get(position);
                            String tmpPoster = (String)item.get(poster_key);
                            Glide.with(SeasonListingsAtoZ.this).load(tmpPoster).listener(new RequestListener() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                    return handleDrawable((Drawable) resource, model, target, dataSource, isFirstResource);
                                }

                                public boolean handleDrawable(Drawable drawable, Object model, Target target, DataSource dataSource, boolean isFirstResource){
                                    return false;
                                }
                            }).into(posterView);
                            item = (HashMap) items.get(position);
                            // Passes the page link as URI and the category thumbnail as CAT_THUMB,
                            // the same keys this screen reads in onCreate.
                            Intent i = new Intent(SeasonListingsAtoZ.this, SeasonEpisodes.class);
                            i.putExtra("URI", (String) item.get(HREF_KEY));
                            i.putExtra("CAT_THUMB", (String) item.get(POSTER_KEY));
                            i.putExtra("SEASON_TITLE", (String) item.get(TITLE_KEY));
                            startActivity(i);
                        }
                    });
				}
			}

			@Override
			public void onError(String error) {
				Toast.makeText(SeasonListingsAtoZ.this, "There was an error please try again later!", Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This has to come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.listing_layout);

		prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

        // The intent must carry extras with URI and CAT_THUMB.
        final Bundle b = getIntent().getExtras();
        uri = b.getString("URI");
        categoryThumb = b.getString("CAT_THUMB");

		// Views are bound before loadListings, whose callback updates them.
		gridView = (GridView) findViewById(R.id.listview);
		progressBar = findViewById(R.id.progressBar);
        statusText = findViewById(R.id.statusText);
        posterView = findViewById(R.id.moviePoster);
		searchField = (EditText) findViewById(R.id.searchText);
		searchField.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {
			}
			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}
			
			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
                // An empty query reloads the full listing
            	if (s.length() == 0) {
                    // Clearing the box fetches the page again rather than undoing the filter, and
                    // the poster returns to the first entry.
                    selectedPosition = 0;
					loadListings();
				} else {
                    lastQuery = s;
                    // Until the first load finishes the adapter is null, and typed text is not
                    // applied.
                    if (SeasonListingsAtoZ.listAdapter != null) SeasonListingsAtoZ.listAdapter.getFilter().filter(s);
				}
			}
			
		});
		
		final ImageButton leftButton = (ImageButton) findViewById(R.id.leftButton);
		final ImageButton rightButton = (ImageButton) findViewById(R.id.rightButton);
		// Number of items the page buttons scroll by
		final int pageCount = prefs.getInt("PAGECOUNT", 5);
		// pageCount is read once in onCreate; with 5, a first visible position of 8 scrolls toward
		// 3.
		leftButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        final int first_vis = gridView.getFirstVisiblePosition() - pageCount;
		        gridView.smoothScrollToPosition(first_vis);
		    }
		});

		rightButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        // With 5, a last visible position of 14 scrolls toward 19.
		        final int last_vis = gridView.getLastVisiblePosition() + pageCount;
		        gridView.smoothScrollToPosition(last_vis);
		    }
		});

		final ImageButton topButton = (ImageButton) findViewById(R.id.topButton);
		final ImageButton bottomButton = (ImageButton) findViewById(R.id.bottomButton);
		topButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	// Focus and selection let key navigation continue from the first entry.
		    	gridView.setSelection(0);
                gridView.requestFocus();
		        gridView.setSelected(true);
		    }
		});

		bottomButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
				// The last item the grid shows, also while a search narrows it.
				gridView.setSelection(gridView.getCount() - 1);
                gridView.requestFocus();
                gridView.setSelected(true);
		    }
		});
		// Called after every view and listener is set up.
		loadListings();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
