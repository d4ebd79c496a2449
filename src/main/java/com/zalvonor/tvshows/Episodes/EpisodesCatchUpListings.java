/*
 * Shows a scrollable grid of catch-up shows from a remote host, with paging, search and a dialog
 * of playable links for each show. onCreate wires the views and listeners and calls loadShows for
 * page 1. loadShows turns each hgrid block into a HashMap row under the static key strings, binds
 * a new ShowAdapter, and installs a scroll listener that fetches later pages through
 * loadMoreShows. Typing in the search field switches to searchShows, which replaces the rows with
 * JSON results and a different tap handler. Tapping a show whose title has a season-episode
 * pattern calls showEpisodes, which builds the link dialog and reads and writes the WATCHED and
 * SHOWS_XML preference strings.
 */
package com.zalvonor.tvshows.Episodes;

import com.bumptech.glide.request.target.Target;

import com.bumptech.glide.request.RequestListener;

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
import android.widget.AbsListView;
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

import app.media.UiUtils;
import app.media.XmlTemplates;

import com.zalvonor.player.PlayerActivity;
import com.zalvonor.R;

import com.bumptech.glide.load.DataSource;

import callbacks.LoadCallback;

import com.bumptech.glide.load.engine.GlideException;

import adapters.LinkAdapter;
import common.PageFetcher;

import config.BlockList;

import shows.ShowAdapter;

import org.jsoup.Jsoup;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class EpisodesCatchUpListings extends AppCompatActivity {
	/**
	 * Links parsed by the latest showEpisodes call. The dialog's link taps and favourite button
	 * both read this static field, so a later showEpisodes call replaces what an open dialog
	 * refers to.
	 */
	public static ArrayList episodeLinks;
	public static GridView episodeGrid;
	public static GridView showGrid;
	public static LinkAdapter episodeAdapter;
	public static ShowAdapter showAdapter;
	/**
	 * Rows of the show grid, each a HashMap under titleKey, hrefKey and posterKey. loadShows
	 * starts a new list on page 1, loadMoreShows appends to it, and searchShows replaces it with
	 * search results.
	 */
	public static ArrayList showList;
	/**
	 * Map keys shared by every row map built here, for show rows and episode link rows alike.
	 */
	public static String posterKey = "poster";
	public static String titleKey = "title";
	public static String hrefKey = "href";


	boolean loading = false;
	/**
	 * Grid index of the last tapped show. loadShows uses it to pick the poster, and clearing the
	 * search resets it to 0.
	 */
	int selectedPosition = 0;
	EditText searchField;

	String uri;
	/**
	 * page and pageUrl change together: each next-page fetch increments page and rebuilds pageUrl
	 * as host + "/new-shows/" + page, so page 3 gives host/new-shows/3.
	 */
	int page = 1;
	String pageUrl =  XmlTemplates.catchUpHost + "/new-shows/" + page;
	/**
	 * Gate for the scroll listener. It is cleared before a next-page fetch and set again for each
	 * row parsed, so a page that yields no rows leaves it false and paging stops. searchShows also
	 * sets it false.
	 */
	public static boolean hasMorePages = true;
	ProgressBar progressBar;
	TextView statusText;
	ImageView posterView;
	ImageButton favoriteButton;
	String catThumb;
	SharedPreferences prefs;

	/**
	 * watchedCheck is the box in the episode dialog. watchedBadge is the watchedCheck view inside
	 * the grid cell last tapped, shown or hidden as a marker on that cell.
	 */
	CheckBox watchedCheck;
	CheckBox watchedBadge;
	/**
	 * Title of the last tapped show row. The WATCHED list, the favourites XML and the player
	 * extras all use it as the show's identity.
	 */
	String seasonTitle;

	/**
	 * True while the search field holds text, which keeps the scroll listener from paging search
	 * results.
	 */
	boolean searching = false;
	/**
	 * Kept so that clearing the search can reinstall it after searchShows has swapped in its own
	 * listener.
	 */
	AdapterView.OnItemClickListener showClickListener;

	/**
	 * Re-syncs the dialog box and the cell badge with the saved WATCHED text on return from
	 * another activity. A title counts as watched only when it appears as a whole line, between
	 * two newlines. The saved list starts with a fixed first line ending in a newline, so the
	 * first title also has a newline before it. Before the first tap the views are still null, and
	 * the try blocks absorb the exception that follows.
	 */
	@Override
	public void onResume(){
		super.onResume();
		String watchedText = prefs.getString("WATCHED", null);
		try {
			if (watchedText == null) {
				watchedCheck.setChecked(false);
			}
			if (watchedText.contains("\n" + seasonTitle + "\n")) {
				watchedCheck.setChecked(true);
			} else {
				watchedCheck.setChecked(false);
			}
		}catch (Exception ignored){

		}
		// The badge is hidden rather than gone, so the cell layout keeps its size either way.
		try {
			if (watchedText.contains("\n" + seasonTitle + "\n")) {
				watchedBadge.setVisibility(View.VISIBLE);
			} else {
				watchedBadge.setVisibility(View.INVISIBLE);
			}
		}catch (Exception ignored){

		}
	}

	/**
	 * Fetches one more listing page and appends its rows to showList, then notifies the adapter
	 * already bound, so the grid keeps its position instead of being rebuilt. Only the scroll
	 * listener set up in loadShows calls it. If the fetch fails, a toast is shown and the activity
	 * closes.
	 */
	public void loadMoreShows(String uri){

		progressBar.setVisibility(View.VISIBLE);

		PageFetcher pageFetcher = new PageFetcher(this, uri);
		pageFetcher.fetch(uri, new LoadCallback() {
			@Override
			public void onSuccess(String string) {
				if (string != null) {
					// Each hgrid block yields one row. The i text inside box-title is the season,
					// the first anchor gives the title and the poster style, and the last anchor
					// gives the link.
					Element htmlElement = Jsoup.parse(string);
					Iterator iterator = htmlElement.getElementsByClass("hgrid").iterator();
					while (iterator.hasNext()) {
						Element grid = (Element) iterator.next();
						HashMap hashMap = new HashMap();
						Element homebox = grid.getElementsByClass("home-box").first();
						String seasonTitle = homebox.getElementsByClass("box-title").first().getElementsByTag("i").first().text();
						Node anchor = homebox.getElementsByTag("a").first();
						Node lastAnchor = homebox.getElementsByTag("a").last();

						// For a title attribute of "Browse Foo episodes" and a season of "Season
						// 2", the row title becomes "Foo - Season 2".
						String title = anchor.attr("title").replace("Browse ","").replace(" episodes","");
						title = title + " - " + seasonTitle;
						String href = lastAnchor.attr("href");
						String bgImage = anchor.attr("style");
						// Takes the first single-quoted text in the style attribute, so
						// url('a.jpg') yields a.jpg. With no quotes the poster stays empty.
						String regex = "'(.*?)'";
						Pattern pattern = Pattern.compile(regex);
						Matcher matcher = pattern.matcher(bgImage);
						String finalUrl = "";
						if (matcher.find()) {
							finalUrl = matcher.group(1);
						}
						hashMap.put(titleKey, title);
						hashMap.put(hrefKey, href);
						hashMap.put(posterKey, finalUrl);
						showList.add(hashMap);


						// Set once per parsed row, so only a non-empty page re-enables paging.
						hasMorePages = true;
					}

					progressBar.setVisibility(View.INVISIBLE);
					statusText.setVisibility(View.INVISIBLE);
					// The adapter must already be bound by loadShows for this to refresh the grid.
					showAdapter.notifyDataSetChanged();
				}

			}

			@Override
			public void onError(String string) {
				Toast.makeText(EpisodesCatchUpListings.this, "There was an error please try again later!", Toast.LENGTH_SHORT).show();
				finish();
			}
		});

	}


	/**
	 * Replaces the grid contents with the results of the JSON search endpoint. The query caps the
	 * results at 50 through limit=50.
	 */
	public void searchShows(String query){
		// encode the query so characters like & stay inside the q parameter
		String encodedQuery;
		try {
			encodedQuery = URLEncoder.encode(query, "UTF-8");
		} catch (UnsupportedEncodingException exception) {
			// UTF-8 is a charset every Java platform must support, so this branch only matters in
			// theory. It just turns spaces into plus signs.
			encodedQuery = query.replace(" ","+");
		}
		String uri = XmlTemplates.catchUpHost + "/ajax/search.php?q=" + encodedQuery + "&limit=50";
		PageFetcher pageFetcher = new PageFetcher(this, uri);
		pageFetcher.fetchDirect(uri, new LoadCallback() {
			@Override
			public void onSuccess(String str) {
				// The response is taken to be a bare JSON array. Wrapping it as the value of
				// "results" lets JSONObject parse it. Each element must have title, permalink and
				// image, or getString throws before the new adapter is bound.
				String dummy = "{\"results\": "+str+"}";
				showList.clear();
				showList = new ArrayList();
				try {
					JSONObject jsonObject = new JSONObject(dummy);

					JSONArray jsonArray = jsonObject.getJSONArray("results");
					for (int i = 0; i < jsonArray.length(); ++i) {
						HashMap hashMap = new HashMap();
						jsonObject = jsonArray.getJSONObject(i);
						String title = jsonObject.getString("title");
						String hurl = jsonObject.getString("permalink");
						String image = jsonObject.getString("image");
						hashMap.put(titleKey, title);
						hashMap.put(hrefKey, hurl);
						hashMap.put(posterKey, image);
						showList.add(hashMap);
					}

					// Paging stays off while search results are shown. Clearing the field reloads
					// page 1, and rows parsed there turn paging back on.
					hasMorePages = false;
					showAdapter = new ShowAdapter(EpisodesCatchUpListings.this,showList);
					showGrid.setAdapter(showAdapter);
					// This replaces the click listener set in onCreate: after a search, a tap
					// opens SeasonCatchUpEpisodes instead of the episode dialog. Clearing the
					// search puts the original listener back.
					showGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView adapterView, View view, int i, long j) {
							// The row is read through ShowAdapter.items rather than through
							// showList.
							selectedPosition = i;

							HashMap hashMap = (HashMap) ShowAdapter.items.get(i);
							// The extras use the same URI and CAT_THUMB names this activity reads
							// in onCreate, plus SEASON_TITLE.
							Intent intent = new Intent(EpisodesCatchUpListings.this, SeasonCatchUpEpisodes.class);
							intent.putExtra("URI", (String) hashMap.get(hrefKey));
							intent.putExtra("CAT_THUMB", (String) hashMap.get(posterKey));
							intent.putExtra("SEASON_TITLE", (String) hashMap.get(titleKey));
							startActivity(intent);
						}
					});


				} catch (Exception exception) {
					exception.printStackTrace();
				}

			}

			@Override
			public void onError(String string) {
				Toast.makeText(EpisodesCatchUpListings.this, "There was an error please try again later!", Toast.LENGTH_SHORT).show();
				finish();
			}
		});


	}

	/**
	 * Fetches a listing page, builds its rows, and binds a new ShowAdapter. On each success it
	 * also installs the poster, selection and scroll listeners. onCreate calls it, and so does
	 * clearing the search, both with page at 1. If the fetch fails, a toast is shown and the
	 * activity closes.
	 */
	public void loadShows(String uri) {

		PageFetcher pageFetcher = new PageFetcher(this, uri);
		pageFetcher.fetch(uri, new LoadCallback() {
			@Override
			public void onSuccess(String string) {
				if (string != null){

					// Both callers arrive with page at 1, so the old rows are dropped rather than
					// appended to.
					if (page == 1) {
						showList = new ArrayList();
					}

					// Rows are parsed exactly as in loadMoreShows, including the title format and
					// the poster taken from the style attribute.
					Element htmlElement = Jsoup.parse(string);
					Iterator iterator = htmlElement.getElementsByClass("hgrid").iterator();
					while (iterator.hasNext()) {

						Element grid = (Element) iterator.next();
						HashMap hashMap = new HashMap();
						Element homebox = grid.getElementsByClass("home-box").first();
						String seasonTitle = homebox.getElementsByClass("box-title").first().getElementsByTag("i").first().text();
						Node anchor = homebox.getElementsByTag("a").first();
						Node lastAnchor = homebox.getElementsByTag("a").last();

						String title = anchor.attr("title").replace("Browse ","").replace(" episodes","");
						title = title + " - " + seasonTitle;
						String href = lastAnchor.attr("href");
						String bgImage = anchor.attr("style");
						String regex = "'(.*?)'";
						Pattern pattern = Pattern.compile(regex);
						Matcher matcher = pattern.matcher(bgImage);
						String finalUrl = "";
						if (matcher.find()) {
							finalUrl = matcher.group(1);
						}
						hashMap.put(titleKey, title);
						hashMap.put(hrefKey, href);
						hashMap.put(posterKey, finalUrl);
						showList.add(hashMap);


						hasMorePages = true;
					}
					// A new adapter is bound on every call, which is why the listeners below are
					// registered again here.
					showAdapter = new ShowAdapter(EpisodesCatchUpListings.this, showList);
					showGrid.setAdapter(showAdapter);




					progressBar.setVisibility(View.INVISIBLE);
					statusText.setVisibility(View.INVISIBLE);

					// Shows the row at selectedPosition, which is 0 until a tap. A page that yields no
					// rows shows no poster.
					if (selectedPosition < showList.size()) Glide.with(EpisodesCatchUpListings.this).load((String)((HashMap) showList.get(selectedPosition)).get(posterKey)).listener(new RequestListener() {
						@Override
						public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
							return onDrawableReady((Drawable) resource, model, target, dataSource, isFirstResource);
						}

						@Override
						public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
							return false;
						}

						public boolean onDrawableReady(Drawable drawable, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
							return false;
						}
					}).into(posterView);


					// Moving the selection with keys or a D-pad, without tapping, updates the
					// poster to the selected row, read through ShowAdapter.items.
					showGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
						@Override
						public void onItemSelected(AdapterView adapterView, View view, int position, long id) {
							ArrayList list = EpisodesCatchUpListings.episodeLinks;
							ArrayList arrayList = ShowAdapter.items;
							HashMap hashMap = new HashMap();
							Glide.with(EpisodesCatchUpListings.this).load((String)((HashMap) arrayList.get(position)).get(posterKey)).listener(new RequestListener() {
								@Override
								public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
									return onDrawableReady((Drawable) resource, model, target, dataSource, isFirstResource);
								}

								@Override
								public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
									return false;
								}

								public boolean onDrawableReady(Drawable drawable, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
									return false;
								}
							}).into(posterView);
						}
						@Override
						public void onNothingSelected(AdapterView adapterView){}
					});


					showGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
						@Override
						public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {

							// The positions are read from the grid itself, not from the callback
							// arguments. When the first visible position plus the child count
							// equals the total, the last row is on screen. For example, first 16
							// with 4 children and 20 rows gives 20, which requests page + 1.
							if (!searching){

								visibleItemCount = showGrid.getChildCount();
								totalItemCount = showGrid.getCount();
								firstVisibleItem = showGrid.getFirstVisiblePosition();

								previousTotal = totalItemCount;
								// getFirstVisiblePosition returns -1 (INVALID_POSITION) when
								// nothing is laid out, and the values are then read again.
								if (firstVisibleItem == -1){
									visibleItemCount = showGrid.getChildCount();
									totalItemCount = showGrid.getCount();
									firstVisibleItem = showGrid.getFirstVisiblePosition();
								}

								if (hasMorePages && visibleItemCount + firstVisibleItem == totalItemCount) {
									// Cleared before the request so that the many scroll callbacks
									// during the fetch start only one next-page load.
									hasMorePages = false;
									try {
										page += 1;
										pageUrl = XmlTemplates.catchUpHost + "/new-shows/" + page;
										loadMoreShows(pageUrl);

									} catch (Exception exception) {
										exception.printStackTrace();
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

			@Override
			public void onError(String s) {
				Toast.makeText(EpisodesCatchUpListings.this, "There was an error please try again later!", Toast.LENGTH_SHORT).show();
				finish();
			}
		});

	}

	/**
	 * Scratch values written by the scroll listener on every onScroll call.
	 */
	int previousTotal;
	int firstVisibleItem;
	int visibleItemCount;
	int totalItemCount;

	/**
	 * Fetches a show's page and collects links from the anchors under the element with id
	 * listlink. It then opens a dialog with the poster, the title, the link grid, the watched box
	 * and the favourite toggle. thumb serves as the poster of every link and as the favourites
	 * thumb. If the fetch fails, a toast is shown and the activity closes.
	 */
	public void showEpisodes(String uri, String thumb){

		PageFetcher pageFetcher = new PageFetcher(this, uri);
		pageFetcher.fetchDirect(uri, new LoadCallback() {
			@Override
			public void onSuccess(String str) {

				Element root = Jsoup.parse(str);
				// A new list on each call. The dialog's listeners read it through the static
				// field, not through a local copy.
				episodeLinks = new ArrayList();
				Iterator itemBoxes = root.getElementById("listlink").getElementsByTag("a").iterator();
				while (itemBoxes.hasNext()) {
					Element item = (Element) itemBoxes.next();
					
					String epTitle = item.toString();
					// The link title is the text right after a strong tag in the anchor's markup,
					// so <strong>Part 1</strong> gives "Part 1". Anchors without it are skipped.
					String epRegex = "strong>(.*?)<";
					Pattern epPattern = Pattern.compile(epRegex);
					Matcher epMatcher = epPattern.matcher(epTitle);
					
					if (epMatcher.find()){
						String title = epMatcher.group(1);

						String href = item.toString();
						// The first quoted argument of the dbneg( call in the markup holds the
						// link. Hyphens are stripped before UiUtils.expandTokens.
						String hrefRegex = "dbneg\\('(.*?)'\\).*";

						Pattern hrefPattern = Pattern.compile(hrefRegex);
						Matcher hrefMatcher = hrefPattern.matcher(href);

						if (hrefMatcher.find()){
							// The lazy group stops at the first quote followed by a parenthesis,
							// so only the first argument of the call is taken.
							String finalHref = hrefMatcher.group(1).replace("-","");
							finalHref = UiUtils.expandTokens(finalHref);

							// A link is kept only when UiUtils.matchesSupportedHost accepts it
							// and no entry of BlockList.patterns matches it.
							if (UiUtils.matchesSupportedHost(finalHref)) {
								if (!UiUtils.matchesPattern(BlockList.patterns, finalHref)) {
									HashMap linkItem = new HashMap();
									linkItem.put(titleKey, title);
									linkItem.put(hrefKey, finalHref);
									linkItem.put(posterKey, thumb);
									episodeLinks.add(linkItem);
								}
							}
						}
					}
				}

				final Dialog dialog = new Dialog(EpisodesCatchUpListings.this, R.style.qtitanProgressBar);
				dialog.setContentView(R.layout.activity_resolver);
				// WRAP_CONTENT sizes the dialog to its layout rather than to the theme's default
				// width.
				dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				episodeGrid = (GridView) dialog.findViewById(R.id.episodeGrid);



				Glide.with(EpisodesCatchUpListings.this).load(thumb).listener(new RequestListener() {
					@Override
					public boolean onResourceReady(Object resource, Object model, Target target,
					                               DataSource dataSource, boolean isFirstResource) {
						return onDrawableReady((Drawable) resource, model, target, dataSource, isFirstResource);
					}

					@Override
					public boolean onLoadFailed(GlideException e, Object model, Target target,
					                            boolean isFirstResource) {
						return false;
					}

					public boolean onDrawableReady(Drawable drawable, Object model,
					                               Target target, DataSource dataSource, boolean isFirstResource) {
						return false;
					}

				}).into((ImageView) dialog.findViewById(R.id.episodePoster));
				
				((TextView) dialog.findViewById(R.id.titleText)).setText(seasonTitle);
				
				// The link adapter shows episodeLinks, which may be empty when every link was
				// filtered out.
				episodeAdapter = new LinkAdapter(EpisodesCatchUpListings.this, episodeLinks);
				episodeGrid.setAdapter(episodeAdapter);

				
			
				// Hide the spinner
				ProgressBar spinner = (ProgressBar) dialog.findViewById(R.id.progressBar);
				spinner.setVisibility(View.INVISIBLE);


				watchedCheck = (CheckBox)dialog.findViewById(R.id.watchedCheck);
				String watchedText = prefs.getString("WATCHED", null);
				// With no saved WATCHED text, the list is treated as just its fixed first line, so
				// the title is found unchecked.
				if (watchedText == null) {
					watchedText = "the_watched_listz\n";
				}
				if (watchedText.contains("\n" + seasonTitle + "\n")) {
					watchedCheck.setChecked(true);
				} else {
					watchedCheck.setChecked(false);
				}

				// show whether this season is already among the favourites

				favoriteButton = (ImageButton)dialog.findViewById(R.id.favoriteButton);
				// A season counts as a favourite when the saved XML has a title element exactly
				// equal to seasonTitle.
				try {
					String xmlText = prefs.getString("SHOWS_XML", null);
					if (xmlText.contains("<title>" + seasonTitle + "</title>")) {
						favoriteButton.setImageResource(R.drawable.favorite_enabled);
					} else {
						favoriteButton.setImageResource(R.drawable.favorite_disabled);
					}

				} catch (Exception exception) {
					exception.printStackTrace();
				}



				// Focus goes to the link grid so a remote or D-pad can pick a link at once.
				episodeGrid.requestFocus();
				dialog.show();

				favoriteButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						// create xml
						String links = "";
						// Each link becomes <link>href(title)</link>, so href x with title Part 1
						// gives <link>x(Part 1)</link>. The links are joined with no separator.
						Iterator linkIterator = EpisodesCatchUpListings.episodeLinks.iterator();

						while(linkIterator.hasNext()) {
							HashMap hm = (HashMap)linkIterator.next();

							String singleItem = (String) hm.get("href") + "("+ (String) hm.get("title") + ")";
							links = links + "<link>" + singleItem + "</link>".replace("null","");
						}

						// The block is made by replacing the TITLES, ARRAYS and THUMBS
						// placeholders of XmlTemplates.template with the season title, the joined
						// links and thumb.
						String xmlText = XmlTemplates.template;
						xmlText = xmlText.replace("TITLES", seasonTitle);
						xmlText = xmlText.replace("ARRAYS", links);
						xmlText = xmlText.replace("THUMBS", thumb);

						// check for favs// add to favs
						try {
							String xmlFav = prefs.getString("SHOWS_XML", null);
							// With nothing saved yet, the new block becomes the whole saved value.
							if ((xmlFav == null)) {
								prefs.edit().putString("SHOWS_XML", xmlText).apply();
								favoriteButton.setImageResource(R.drawable.favorite_enabled);
							} else {
								// Only text identical to the block just rebuilt counts as saved and
								// is removed, so the episode list and thumb must match what they
								// were when the favourite was added.
								if (xmlFav.contains(xmlText)) {
									//remove from favs
									String replaced = xmlFav.replace(xmlText, "");
									prefs.edit().putString("SHOWS_XML", replaced).apply();
									favoriteButton.setImageResource(R.drawable.favorite_disabled);
								} else {
									//add to favs
									prefs.edit().putString("SHOWS_XML", xmlFav + xmlText).apply();
									favoriteButton.setImageResource(R.drawable.favorite_enabled);
								}

							}
						} catch (Exception exception) {
							exception.printStackTrace();
						}

					}
				});



				// The watched box edits the WATCHED string, a list of titles with one title per
				// line. commit writes it before returning, so onResume reads the updated text.
				watchedCheck.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// add to watched
						String watchedText = prefs.getString("WATCHED", null);
						if (watchedText == null) {
							watchedText = "the_watched_listz\n";
						}
						// watched
						if (((CompoundButton) view).isChecked()) {
							watchedText = watchedText + seasonTitle + "\n";
							prefs.edit().putString("WATCHED", watchedText).commit();
							watchedBadge.setVisibility(View.VISIBLE);
						} else { // not watched
							// Unchecking removes every occurrence of the title followed by a
							// newline.
							watchedText = watchedText.replace(seasonTitle + "\n", "");
							prefs.edit().putString("WATCHED", watchedText).commit();
							watchedBadge.setVisibility(View.INVISIBLE);
						}

					}
				});

				// The link goes to PlayerActivity as key, with link_type "resolve". The show title
				// goes as Title and the link's own title as Quality. The dialog is dismissed after
				// the activity starts.
				episodeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						ArrayList list = episodeLinks;
						HashMap hashMap = new HashMap();
						HashMap linkItem = (HashMap) list.get(position);
						String link_url = (String) linkItem.get(hrefKey);

						Intent myIntent = new Intent(EpisodesCatchUpListings.this, PlayerActivity.class);
						myIntent.putExtra("key", link_url);
						myIntent.putExtra("link_type", "resolve");
						myIntent.putExtra("Title", seasonTitle);
						myIntent.putExtra("Quality", (String) linkItem.get(titleKey));

						startActivity(myIntent);
						dialog.dismiss();
					}
				});


			}

			@Override
			public void onError(String str) {
				Toast.makeText(EpisodesCatchUpListings.this, "There was an error please try again later!", Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.catchup_listings);

		// One private preferences file, named after the package, holds WATCHED, SHOWS_XML and
		// PAGECOUNT.
		this.prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

		Bundle bundle = getIntent().getExtras();
		// Precondition: the launching intent carries extras, and uri and catThumb are read from
		// them.
		uri = bundle.getString("URI");
		catThumb = bundle.getString("CAT_THUMB");
		showGrid = (GridView) findViewById(R.id.showGrid);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		statusText = (TextView) findViewById(R.id.statusText);
		posterView = (ImageView) findViewById(R.id.posterView);
		searchField = (EditText) findViewById(R.id.searchField);
		

		searchField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence cs, int start, int before, int count){
				// Edits made before the first page has loaded are ignored.
				if (showList == null) return;
				// Once a page has loaded, every keystroke starts a fetch. Clearing the field reloads
				// page 1 into a fresh list and restores the episode click listener.
				if (cs.length() == 0){
					searching = false;
					page = 1;
					selectedPosition = 0;
					pageUrl = XmlTemplates.catchUpHost + "/new-shows/" + page;
					showGrid.setOnItemClickListener(showClickListener);
					loadShows(pageUrl);
				} else {
					searching = true;
					searchShows(String.valueOf(cs));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){
			}

			@Override
			public void afterTextChanged(Editable s){

			}

		});

		ImageButton prevButton = (ImageButton) findViewById(R.id.prevButton);
		ImageButton nextButton = (ImageButton) findViewById(R.id.nextButton);
		// PAGECOUNT, default 5, is how many positions past the visible edge the prev and next
		// buttons scroll. With positions 10 to 19 visible, next scrolls to 24 and prev to 5.
		int pageCount = prefs.getInt("PAGECOUNT",5);
		prevButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showGrid.smoothScrollToPosition(showGrid.getFirstVisiblePosition() - pageCount);
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showGrid.smoothScrollToPosition(showGrid.getLastVisiblePosition() + pageCount);
			}
		});
		final ImageButton top = (ImageButton) findViewById(R.id.topButt);
		final ImageButton bottom = (ImageButton) findViewById(R.id.bottomButt);
		top.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// setSelection jumps without animation, and focus is requested so that key
				// navigation continues from the new row.
				showGrid.setSelection(0);
				showGrid.requestFocus();
				showGrid.setSelected(true);
			}
		});
		bottom.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showGrid.setSelection(showGrid.getCount() - 1);
				showGrid.requestFocus();
				showGrid.setSelected(true);
			}
		});

		// The listener is assigned and installed in one expression, so the same instance can be
		// restored after a search.
		showGrid.setOnItemClickListener(showClickListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

				// Reads showList directly, which matches the grid while the adapter built from
				// showList is bound. Search swaps this listener out for its own.
				ArrayList list = showList;
				Glide.with(EpisodesCatchUpListings.this).load((String)((HashMap)list.get(i)).get(posterKey)).listener(new RequestListener() {
					@Override
					public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
						return onDrawableReady((Drawable) resource, model, target, dataSource, isFirstResource);
					}

					@Override
					public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
						return false;
					}

					public boolean onDrawableReady(Drawable drawable, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
						return false;
					}
				}).into(posterView);


				// remember the selection and open the episode list for episode titles
				HashMap hashMap = new HashMap();
				hashMap = (HashMap) list.get(i);
				selectedPosition = i;
				seasonTitle = (String)hashMap.get(titleKey);
				// The badge is the check view inside the tapped cell, so later watched toggles
				// mark that cell.
				watchedBadge = (CheckBox) view.findViewById(R.id.watchedCheck);
				// Only titles containing S, digits, a whitespace character, E and digits, such as
				// "Foo - S2 E5", open the episode dialog. Because \d* allows zero digits, "S E"
				// also matches. Other taps only update the poster and the selection.
				String regex3 = "S\\d*\\sE\\d*";
				Pattern pattern3 = Pattern.compile(regex3);
				Matcher matcher3 = pattern3.matcher(seasonTitle);
				if (matcher3.find()){
					showEpisodes((String)hashMap.get(hrefKey), (String)hashMap.get(posterKey));
				}

			}
		});

		// The first page load, which also installs the paging listener.
		loadShows(pageUrl);
	}
}
