/*
 * Shows the top-level radio categories in a grid and opens RadioListings for the chosen one.
 * onCreate wires the paging buttons and calls loadCategories, which fetches
 * XmlTemplates.categoriesUrl through PageFetcher, turns each item into a title/href/poster map and
 * shows the list with an EpisodeAdapter. Highlighting a cell previews its poster; clicking one
 * passes its link as URI and its thumbnail as CAT_THUMB to RadioListings. A failed fetch is
 * ignored, so the loading bar stays visible and the grid stays empty.
 */
package com.zalvonor.radio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.zalvonor.R;

import java.util.ArrayList;
import java.util.HashMap;

import callbacks.LoadCallback;
import app.media.XmlTemplates;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import adapters.EpisodeAdapter;
import common.PageFetcher;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.target.Target;

public class RadioMainCategory extends AppCompatActivity {

	public static GridView itemGrid;
	TextView titleView;
	ProgressBar loadingBar;
	SharedPreferences prefs;
	/**
	 * Parsed categories in document order; with no search or sort here, grid positions index this
	 * list directly.
	 */
	public static ArrayList items;
	ImageView posterView;
	public static String posterKey = "poster";
	public static String hrefKey = "href";
	boolean filtered = false;
	int selectedIndex = 0;
	public static EpisodeAdapter itemAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main_list);
		// Same preference file RadioListings opens, so PAGECOUNT sets the page step on both
		// screens.
		prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		itemGrid = (GridView) findViewById(R.id.item_grid);
		loadingBar = (ProgressBar) findViewById(R.id.load_progress);
		titleView = (TextView) findViewById(R.id.empty_view);
		posterView = (ImageView) findViewById(R.id.media_poster);

		ImageButton pageBackButton = (ImageButton) findViewById(R.id.page_back);
		ImageButton pageForwardButton = (ImageButton) findViewById(R.id.page_forward);
		final int pageCount = prefs.getInt("PAGECOUNT", 5);
		pageBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Moves one page up, e.g. first visible 12 with the default PAGECOUNT 5 scrolls to
				// 7.
				int scroll = itemGrid.getFirstVisiblePosition() - pageCount;
				itemGrid.smoothScrollToPosition(scroll);
			}
		});
		pageForwardButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Moves one page down, e.g. last visible 20 with PAGECOUNT 5 scrolls to 25.
				int scroll = itemGrid.getLastVisiblePosition() + pageCount;
				itemGrid.smoothScrollToPosition(scroll);
			}
		});
		ImageButton firstButton = (ImageButton) findViewById(R.id.first_page);
		ImageButton lastButton = (ImageButton) findViewById(R.id.last_page);
		firstButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				itemGrid.setSelection(0);
				itemGrid.requestFocus();
				itemGrid.setSelected(true);
			}
		});
		lastButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The grid's own count, which is 0 before the first successful load.
				itemGrid.setSelection(itemGrid.getCount() - 1);
				itemGrid.requestFocus();
				itemGrid.setSelected(true);
			}
		});
		
		loadCategories();
	}

	public void loadCategories() {
		// A PageFetcher is constructed before the static fetch runs; the instance itself is not
		// kept.
		new PageFetcher(this, XmlTemplates.categoriesUrl);
		PageFetcher.fetch(XmlTemplates.categoriesUrl, new LoadCallback() {
			public void onSuccess(String response) {
				if (response != null) {

					items = new ArrayList();
					Iterable<Element> itemElements = Jsoup.parse(response, "", Parser.xmlParser()).select("item");
					for (Element element : itemElements) {
						HashMap item = new HashMap();
						Element titleEle = element.select("title").first();
						 // Every item needs title, link and thumbnail elements; a missing one
						 // makes first() return null and text() throw.
						 Element linkEle = element.select("link").first();
						 Element thumbEle = element.select("thumbnail").first();
						 String title = titleEle.text();
						 // The link is taken as plain text, since it becomes the URL RadioListings
						 // fetches next.
						 String link = linkEle.text();
						 // Passed on as CAT_THUMB, where RadioListings puts it in place of
						 // "ImageHere" in station thumbnails.
						 String thumb = thumbEle.text();
						 // "zzz" in a title marks a new entry
						 if(title.contains("zzz")){
						 	// E.g. "zzzRock" becomes "*NEW* - Rock".
						 	title = title.replace("zzz", "*NEW* - ");
						
						 }
						 // These literals equal the static key fields read by the listeners below.
						 item.put("title",title);
						 item.put("href", link);
						 item.put("poster", thumb);
						items.add(item);

					}
					itemAdapter = new EpisodeAdapter(RadioMainCategory.this, items);
					itemGrid.setAdapter(itemAdapter);
					// Both are hidden even when the category list is empty.
					loadingBar.setVisibility(View.INVISIBLE);
					titleView.setVisibility(View.INVISIBLE);
					
					// An empty item list skips the preview.
					if (selectedIndex < items.size()) Glide.with(RadioMainCategory.this)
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
					itemGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> parent, View view,
								int position, long id) {
							// Previews the highlighted category's poster without opening anything.
							final ArrayList filmArray = items;
							final HashMap film = new HashMap();
							Glide.with(RadioMainCategory.this)
									.load((String) ((HashMap) filmArray.get(position)).get(posterKey)).listener(new RequestListener<Drawable>() {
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
						public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
							final ArrayList filmArray = items;
							HashMap film = new HashMap();
							// Recorded for the preview index, which is read only when the list
							// loads.
							selectedIndex = position;
							Glide.with(RadioMainCategory.this)
									.load((String) ((HashMap) filmArray.get(position)).get(posterKey)).listener(new RequestListener<Drawable>() {
										@Override
										public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
											return false;
										}

										@Override
										public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
											return false;
										}
									}).into(posterView);
							film = (HashMap) filmArray.get(position);
							String link = (String) film.get(hrefKey);
							String thumb = (String) film.get(posterKey);

							// RadioListings reads URI and CAT_THUMB from its extras, so both must
							// be set here.
							Intent intent = new Intent(RadioMainCategory.this, RadioListings.class);

							intent.putExtra("URI", link);
							intent.putExtra("CAT_THUMB", thumb);

							startActivity(intent);

						}
					});	
					
					}
			}

			// Errors are ignored; the screen keeps its loading bar and an empty grid.
			public void onError(String message) {
			}
		});

	}
}
