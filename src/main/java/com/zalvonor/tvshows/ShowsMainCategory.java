/*
 * Shows a grid of show categories read from an XML feed and opens a listing screen for the one the
 * user clicks. onCreate binds the views, wires the scroll and jump buttons, then calls loadItems.
 * loadItems fetches the feed through PageFetcher, turns each item element into a map of title,
 * link and thumbnail, hands the list to an EpisodeAdapter, and installs selection and click
 * listeners. Both listeners load the item's poster into the preview with Glide. A click also
 * records selectedIndex and starts an activity chosen from the title. items, adapter and gridView
 * are static, so every instance of this activity shares them.
 */
package com.zalvonor.tvshows;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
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
import com.zalvonor.tvshows.Episodes.EpisodeListings;
import com.zalvonor.tvshows.Episodes.EpisodesCatchUpListings;
import com.zalvonor.tvshows.Episodes.SeasonsAtoZ;
import com.zalvonor.tvshows.Seasons.SeasonCatchUpListings;
import com.zalvonor.tvshows.Seasons.SeasonListings;
import com.zalvonor.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

import adapters.EpisodeAdapter;
import common.PageFetcher;

import app.media.XmlTemplates;
import callbacks.LoadCallback;

public class ShowsMainCategory extends AppCompatActivity {
	/**
	 * The three keys name the entries of each item map; loadItems writes the same strings as
	 * literals, so a key changed here alone would make the listeners' lookups return null.
	 */
	public static String posterKey = "poster";
	public static String titleKey = "title";
	public static String hrefKey = "href";
	/**
	 * Holds HashMap<String, String> entries; it is replaced on each successful load, and the
	 * listeners read it at event time rather than capturing it.
	 */
	public static ArrayList items;
	public static EpisodeAdapter adapter;
	public static GridView gridView;
	SharedPreferences prefs;
	boolean loaded = false;
	TextView statusText;
	ProgressBar progressBar;
	ImageView posterView;
	/**
	 * Starts at 0, so the first load previews the first entry's poster.
	 */
	int selectedIndex = 0;

	public void loadItems() {
		// The fetcher is built with this context before the static fetch; the result or error
		// comes back through the callback below.
		new PageFetcher(this, XmlTemplates.MAIN_CATEGORY_URL);
		PageFetcher.fetch(XmlTemplates.MAIN_CATEGORY_URL, new LoadCallback() {
			@Override
			public void onSuccess(String contents) {
				// With null contents nothing changes, so the progress bar and status text stay
				// visible.
				if (contents != null) {
					items = new ArrayList();
					// The XML parser keeps tag names as written, and the empty base URI leaves
					// link text exactly as it appears in the feed.
					Document pagedoc = Jsoup.parse(contents, "", Parser.xmlParser());
					Elements nodecoll = pagedoc.select("item");
					for (Element element : nodecoll) {
						HashMap<String, String> item = new HashMap();
						// Every item needs title, link and thumbnail children; if one is absent,
						// first() yields null and the text() call throws.
						String title = element.select("title").first().text();
						String url = element.select("link").first().text();
						String poster = element.select("thumbnail").first().text();
						// the feed marks new entries with "zzz"
						if (title.contains("zzz")) {
							// replace swaps every occurrence, so "zzzDrama" becomes "*NEW* -
							// Drama".
							title = title.replace("zzz", "*NEW* - ");
						}
						item.put("title", title);
						item.put("href", url);
						item.put("poster", poster);
						items.add(item);
					}
					// A new adapter is built on each load, replacing any earlier one on the shared
					// grid.
					adapter = new EpisodeAdapter(ShowsMainCategory.this, items);
					gridView.setAdapter(adapter);
					progressBar.setVisibility(View.INVISIBLE);
					statusText.setVisibility(View.INVISIBLE);
					// selectedIndex keeps the last clicked position across reloads; an empty feed,
					// or a reloaded one with no entry at that index, skips the preview.
					if (selectedIndex < items.size()) Glide.with(ShowsMainCategory.this).load((String) ((HashMap) items.get(selectedIndex)).get("poster"))
							.listener(new RequestListener<Drawable>() {
								@Override
								public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
										boolean isFirstResource) {
									return false;
								}

								@Override
								public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
										DataSource dataSource, boolean isFirstResource) {
									return false;
								}
							}).into(posterView);
					// Selection comes from focus movement, such as a D-pad; it only changes the
					// preview and leaves selectedIndex alone.
					gridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							ArrayList xitems = items;
							HashMap<String, String> item = new HashMap();
							// The position indexes the list that is current when the event fires,
							// which matches the adapter set just above.
							Glide.with(ShowsMainCategory.this).load((String) ((HashMap) xitems.get(position)).get(posterKey))
									.listener(new RequestListener<Drawable>() {
										@Override
										public boolean onLoadFailed(GlideException e, Object model,
												Target<Drawable> target, boolean isFirstResource) {
											return false;
										}

										@Override
										public boolean onResourceReady(Drawable resource, Object model,
												Target<Drawable> target, DataSource dataSource,
												boolean isFirstResource) {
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
						public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
							ArrayList xitems = items;
							HashMap<String, String> item = new HashMap();
							// Stored so that the next reload, started from onResume, previews this
							// entry's poster.
							selectedIndex = position;
							Glide.with(ShowsMainCategory.this).load((String) ((HashMap) xitems.get(position)).get(posterKey))
									.listener(new RequestListener<Drawable>() {
										@Override
										public boolean onLoadFailed(GlideException e, Object model,
												Target<Drawable> target, boolean isFirstResource) {
											return false;
										}

										@Override
										public boolean onResourceReady(Drawable resource, Object model,
												Target<Drawable> target, DataSource dataSource,
												boolean isFirstResource) {
											return false;
										}
									}).into(posterView);
							item = (HashMap) xitems.get(position);
							// the category title decides which listing screen opens
							if (item.get(titleKey).contains("New Episodes")) {
								Intent intent = new Intent(ShowsMainCategory.this, EpisodeListings.class);
								intent.putExtra("URI", (String) item.get(hrefKey));
								intent.putExtra("CAT_THUMB", (String) item.get(posterKey));
								startActivity(intent);
							} else if (item.get(titleKey).contains("Popular")) {
								Intent intent = new Intent(ShowsMainCategory.this, SeasonCatchUpListings.class);
								intent.putExtra("URI", (String) item.get(hrefKey));
								intent.putExtra("CAT_THUMB", (String) item.get(posterKey));
								startActivity(intent);
							} else if (item.get(titleKey).contains("Catch Up TV")) {
								Intent intent = new Intent(ShowsMainCategory.this, EpisodesCatchUpListings.class);
								intent.putExtra("URI", (String) item.get(hrefKey));
								intent.putExtra("CAT_THUMB", (String) item.get(posterKey));
								startActivity(intent);
							} else if (item.get(titleKey).contains("A to Z")) {
								Intent intent = new Intent(ShowsMainCategory.this, SeasonsAtoZ.class);
								intent.putExtra("URI", (String) item.get(hrefKey));
								intent.putExtra("CAT_THUMB", (String) item.get(posterKey));
								intent.putExtra("SEASON_TITLE", (String) item.get(titleKey));
								startActivity(intent);
							} else {
								Intent intent = new Intent(ShowsMainCategory.this, SeasonListings.class);
								intent.putExtra("URI", (String) item.get(hrefKey));
								intent.putExtra("CAT_THUMB", (String) item.get(posterKey));
								startActivity(intent);
							}
						}
					});
				}
			}

			@Override
			public void onError(String error) {
				Toast.makeText(ShowsMainCategory.this, "There was an error please try again later!", Toast.LENGTH_SHORT).show();
				// A failed fetch closes the screen after the toast, instead of leaving the empty
				// grid showing.
				finish();
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature (1) and the fullscreen flag (1024) are window settings, so they
		// must be applied before setContentView.
		requestWindowFeature(1);
		getWindow().setFlags(1024, 1024);
		setContentView(R.layout.show_category);
		prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		gridView = (GridView) findViewById(R.id.items_gridView);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		statusText = (TextView) findViewById(R.id.status_text);
		posterView = (ImageView) findViewById(R.id.media_poster);
		ImageButton scrollBackButton = findViewById(R.id.back_button);
		ImageButton scrollForwardButton = findViewById(R.id.forward_button);
		// Number of positions each scroll button moves; it is 5 when the preference has never been
		// saved.
		final int pageCount = prefs.getInt("PAGECOUNT", 5);
		scrollBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With the first visible position at 12 and pageCount 5, this scrolls toward
				// position 7.
				int first = gridView.getFirstVisiblePosition() - pageCount;
				gridView.smoothScrollToPosition(first);
			}
		});
		scrollForwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With the last visible position at 20 and pageCount 5, this scrolls toward
				// position 25.
				int last = gridView.getLastVisiblePosition() + pageCount;
				gridView.smoothScrollToPosition(last);
			}
		});

		ImageButton topbtn = (ImageButton) findViewById(R.id.top_button);
		ImageButton bottombtn = (ImageButton) findViewById(R.id.bottom_button);

		topbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Requesting focus after the selection lets the selected cell show as highlighted.
				gridView.setSelection(0);
				gridView.requestFocus();
				gridView.setSelected(true);
			}
		});

		bottombtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The grid's own count, which is 0 before the first successful load.
				gridView.setSelection(gridView.getCount() - 1);
				gridView.requestFocus();
				gridView.setSelected(true);
			}
		});

		loadItems();
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// If no load has finished yet, items or adapter is still null; the exception is
			// swallowed and no extra load starts. Otherwise the grid is emptied and refilled from
			// the feed.
			items.clear();
			adapter.notifyDataSetChanged();
			loadItems();
		} catch (Exception e) {
		}
	}
}
