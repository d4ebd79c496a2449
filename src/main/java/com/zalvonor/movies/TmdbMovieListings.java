/*
 * Shows a grid of movies from a TMDB movie service for the category named in the launching
 * intent's "URI" extra, or a live search grid when that extra is "search". loadMovies fetches
 * results on a background AsyncTask, fills the static movies list and EpisodeAdapter, and sets the
 * grid's selection, click and scroll listeners. Scrolling to the end of a non-search grid raises
 * page and calls appendMovies, which adds to the same list. Clicking a title checks its embed
 * address with UrlCheckTask and, on success, opens a dialog with one "Watch Now" link, a favorite
 * button and a watched checkbox, both kept as strings in SharedPreferences. Choosing the link
 * passes it to LinkResolver, whose onResolved or onError callback starts PlayerActivity or shows a
 * toast.
 */
package com.zalvonor.movies;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.Target;

import retrofit2.Response;
import retrofit2.Call;
import retrofit2.Callback;

import retrofit2.http.GET;
import retrofit2.http.Url;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.zalvonor.main.MainActivity;
import com.zalvonor.R;
import com.zalvonor.player.PlayerActivity;
import com.uwetrottmann.tmdb2.entities.MovieResultsPage;

import com.bumptech.glide.load.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.bumptech.glide.load.engine.GlideException;

import adapters.EpisodeAdapter;
import adapters.LinkAdapter;

import resolver.LinkResolver;

import app.media.UrlCheckTask;
import app.media.XmlTemplates;

/**
 * Registers itself as the LinkResolver.ResolverCallback, so resolve results come back through
 * onResolved and onError below.
 */
public class TmdbMovieListings extends AppCompatActivity implements LinkResolver.ResolverCallback
{

	public interface StreamService {
        @GET
        Call<Void> getStream(@Url String slugPath);
    }

	
	boolean loading = false;
	/**
	 * Scroll bookkeeping refreshed from the grid on every onScroll event; the end-of-list test
	 * uses visibleCount, firstVisible and totalCount.
	 */
	int visibleCount;
	int totalCount;
	int firstVisible;
	int previousTotal;
	/**
	 * Reset to 0 on each search keystroke and set to the clicked position on each grid click.
	 */
	int selectedPosition = 0;
	/**
	 * TMDB page number for the category endpoints; starts at 1 and rises by one for each
	 * appendMovies run started from the scroll listener. Search always asks for page 1.
	 */
	int page = 1;
	public static boolean canLoadMore = true;
	RelativeLayout searchLayout;
	public static GridView movieGrid;
	public static GridView linkGrid;
	/**
	 * Static list of HashMaps keyed by titleKey, hrefKey and posterKey; loadMovies replaces it and
	 * appendMovies adds to it.
	 */
	public static ArrayList movies;
	public static ArrayList linkList;
	/**
	 * Map keys shared by movies and linkList entries; the favorite XML builder reads the same keys
	 * as the literals "href" and "title".
	 */
	public static String posterKey = "poster";
	public static String hrefKey = "href";
	public static String titleKey = "title";
	/**
	 * Static so the async callbacks and listeners reach the current adapters; loadMovies builds a
	 * new movieAdapter each time it gets results.
	 */
	public static EpisodeAdapter movieAdapter;
	public static LinkAdapter linkAdapter;
	/**
	 * The "URI" extra; one of "search", "now_playing", "popular", "top_rated" or "upcoming" picks
	 * a request, and any other value yields no results.
	 */
	String category;
	String categoryThumb;
	/**
	 * Title of the last clicked grid item, read later by the dialog, the favorite and watched
	 * handlers, onResume and onResolved.
	 */
	String movieTitle;
	EditText searchField;
	ProgressBar progressBar;
	ImageView posterView;
	TextView titleView;
	CheckBox watchedBox;
	CheckBox itemCheckBox;
	ImageButton favButton;
	/**
	 * Private preferences named after the package; holds "PAGECOUNT", "WATCHED" and "MOVIES_XML".
	 */
	SharedPreferences prefs;
	/**
	 * True while category is "search"; the scroll listener does nothing then, so search results
	 * are never paged.
	 */
	boolean searching = false;
	private Handler handler;
    private StreamService streamService;
    private static String streamUrl;

	// Pings the stream endpoint, then schedules itself again a minute later
	Runnable keepAliveTask = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				pingStream();
			}
			finally
			{
				// Rescheduling sits in finally so the next ping is posted even when pingStream
				// throws.
				handler.postDelayed(TmdbMovieListings.this.keepAliveTask, 60000L);
			}
		}
	};
	

	/**
	 * Picks a layout by category: the search layout wires a text watcher that reloads on every
	 * change, while the category layout wires four scroll buttons and loads the first page at
	 * once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		// Assumes the intent carries extras with a non-null "URI"; otherwise category.equals below
		// throws.
		Bundle basket = getIntent().getExtras();  
		category = basket.getString("URI");


		if (category.equals("search"))
		{
			setContentView(R.layout.search_grid);
			categoryThumb = basket.getString("CAT_THUMB");
			movieGrid = findViewById(R.id.movieGrid);
			progressBar = findViewById(R.id.progressBar);
			titleView = findViewById(R.id.itemTitleView);
			posterView = findViewById(R.id.posterView);
			searchField = findViewById(R.id.searchField);
			searchLayout = findViewById(R.id.searchLayout);

			searchField.addTextChangedListener(new TextWatcher() {

				public void afterTextChanged(Editable s) {}

				public void beforeTextChanged(CharSequence s, int start,
											  int count, int after) {
				}

				// Every keystroke starts a new search request with the whole current text.
				public void onTextChanged(CharSequence s, int start,
										  int before, int count)
				{
					selectedPosition = 0;
					loadMovies(String.valueOf(s));

				}
			});

			progressBar.setVisibility(View.INVISIBLE);
			searchField.requestFocus();
		}
		else
		{
			// Category layout: buttons move the grid by pageCount positions or jump to either end.
			setContentView(R.layout.my_grid);
			categoryThumb = basket.getString("CAT_THUMB");
			movieGrid = findViewById(R.id.movieGrid);
			progressBar = findViewById(R.id.progressBar);
			titleView = findViewById(R.id.itemTitleView);
			posterView = findViewById(R.id.posterView);
			final ImageButton scrollBackButton  = findViewById(R.id.scrollBackButton);
			final ImageButton scrollForwardButton  = findViewById(R.id.scrollForwardButton);

			// Number of positions the scroll buttons move; 5 when the preference was never
			// written.
			final int pageCount = prefs.getInt("PAGECOUNT", 5);

			scrollBackButton.setOnClickListener(new View.OnClickListener() 
			{
					@Override
					public void onClick(View v) 
					{
						// Moves back from the first visible cell, e.g. first visible 12 with
						// pageCount 5 scrolls to 7.
						int position = movieGrid.getFirstVisiblePosition() - pageCount;
						movieGrid.smoothScrollToPosition(position);
					} 
			});

			ImageButton topButton = findViewById(R.id.topButton);
			ImageButton bottomButton = findViewById(R.id.bottomButton);

			topButton.setOnClickListener(new View.OnClickListener()
			{
					@Override
					public void onClick(View v)
					{
						// Selecting and focusing the grid fires onItemSelected, so the poster
						// preview follows the jump.
						movieGrid.setSelection(0);
						movieGrid.requestFocus();
						movieGrid.setSelected(true);
					}
			});

			bottomButton.setOnClickListener(new View.OnClickListener()
			{
					@Override
					public void onClick(View v)
					{
						// getCount() - 1 is the last loaded item; on an empty grid this is -1.
						movieGrid.setSelection(movieGrid.getCount() - 1);
						movieGrid.requestFocus();
						movieGrid.setSelected(true);
					}
			});

			scrollForwardButton.setOnClickListener(new View.OnClickListener() 
			{
					@Override
					public void onClick(View v) 
					{
						// Moves past the last visible cell, e.g. last visible 19 with pageCount 5
						// scrolls to 24.
						int position = movieGrid.getLastVisiblePosition() + pageCount;
						movieGrid.smoothScrollToPosition(position); 
					}
			});
			// canLoadMore is static and a search leaves it false, so paging is switched on again here.
			canLoadMore = true;

			// The query string is only read for "search", so the literal "null" here has no effect
			// on the category requests.
			loadMovies("null");
		}
	}

	/**
	 * Syncs the dialog's watchedBox and the clicked cell's itemCheckBox with the stored watched
	 * list when returning, e.g. from the player.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		//WATCHED
		String watchedArray = prefs.getString("WATCHED", null);

		try
		{
			// Until a dialog has been shown watchedBox is null, and contains(movieTitle) throws
			// while movieTitle is null; the empty catch absorbs both.
			if (watchedArray == null)
			{
				watchedBox.setChecked(false);
			}
			else
			if (watchedArray.contains(movieTitle))
			{
				watchedBox.setChecked(true);
			}
			else
			{
				watchedBox.setChecked(false);
			}
		}
		catch (Exception e){}

		// The test is a substring match over the whole newline-separated list; a null list or null
		// itemCheckBox throws into the empty catch.
		try
		{
			if (watchedArray.contains(movieTitle))
			{
				itemCheckBox.setVisibility(View.VISIBLE);
			}
			else
			{
				itemCheckBox.setVisibility(View.INVISIBLE);
			}
		}
		catch (Exception e){}
	}

	/**
	 * Fetches the next page for the current category in the background and appends it to the
	 * existing movies list, keeping the same adapter and scroll position.
	 */
	private void appendMovies()
	{
		progressBar.setVisibility(View.VISIBLE);

		new AsyncTask<Void, Void, List>()
		{
				@Override
				protected List doInBackground(Void... params)
				{
					try
					{
						// Same category branches as loadMovies but without a search branch; the
						// request uses the page value already raised by the scroll listener.
						if (category.equals("now_playing"))
						{
							searching = false;
							Response<MovieResultsPage> response = 
							MainActivity.moviesService.nowPlaying(page, "en-US", null).execute();

							if (response.isSuccessful())
							{
								return response.body().results;
							}
							else
							{
								Log.wtf("ERROR ", response.errorBody().string());
							}
						}
						else
						if (category.equals("popular"))
						{
							searching = false;
							Response<MovieResultsPage> response = 
							MainActivity.moviesService.popular(page, "en-US", null).execute();

							if (response.isSuccessful())
							{
								return response.body().results;
							}
							else
							{
								Log.wtf("ERROR ", response.errorBody().string());
							}
						}
						else
						if (category.equals("top_rated"))
						{
							searching = false;
							Response<MovieResultsPage> response = 
							MainActivity.moviesService.topRated(page, "en-US", null).execute();

							if (response.isSuccessful())
							{
								return response.body().results;
							}
							else
							{
								Log.wtf("ERROR ", response.errorBody().string());
							}
						}
						else
						if (category.equals("upcoming"))
						{
							searching = false;
							Response<MovieResultsPage> response = 
							MainActivity.moviesService.upcoming(page, "en-US", null).execute();

							if (response.isSuccessful())
							{
								return response.body().results;
							}
							else
							{
								Log.wtf("ERROR ", response.errorBody().string());
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					return null;
				}

				@Override
				protected void onPostExecute(List movieResults)
				{ 
					// A null result (unknown category, a failed response, or an exception) leaves
					// the list as it is. Loading is still re-enabled below, so the next scroll to
					// the end asks again. An empty page means the list has ended, so paging stops.
					if (movieResults != null)
					{
						// Each BaseMovie becomes a map of title, id as a string, and poster URL
						// built by prefixing poster_path with XmlTemplates.posterBaseUrl.
						for (int i = 0; i < movieResults.size(); i++)
						{
							//add to second page
							HashMap thisMap = new HashMap();
							thisMap.put(titleKey, ((com.uwetrottmann.tmdb2.entities.BaseMovie) movieResults.get(i)).title);
							thisMap.put(hrefKey, String.valueOf(((com.uwetrottmann.tmdb2.entities.BaseMovie) movieResults.get(i)).id));
							thisMap.put(posterKey, XmlTemplates.posterBaseUrl + ((com.uwetrottmann.tmdb2.entities.BaseMovie) movieResults.get(i)).poster_path);
							movies.add(thisMap);
						}

						movieAdapter.notifyDataSetChanged();						
					}

					progressBar.setVisibility(View.INVISIBLE);
					canLoadMore = movieResults == null || !movieResults.isEmpty();

					try
					{
						// The count view is looked up by id each time; a layout without
						// R.id.linkCount makes this throw into the catch, leaving the grid
						// unaffected.
						TextView movieCountView = findViewById(R.id.linkCount);
						movieCountView.setVisibility(View.VISIBLE);
						movieCountView.setText(String.valueOf(movies.size() + " Titles"));
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
		}.execute();
	}


	/**
	 * Starts an asynchronous resolve of the link; the outcome arrives through onResolved or
	 * onError on this activity. Only an exception thrown by resolve itself shows the toast here.
	 */
	private void playLink(String url)
	{
		try
		{
			LinkResolver resolver = new LinkResolver();
			resolver.resolve(url, this);
		}
		catch (Exception e)
		{
			Toast.makeText(this, "No links were available. please try again later!", Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * Hides the main progress bar that the link click showed and logs the reason as both tag and
	 * message.
	 */
	@Override
	public void onError(String reason)
	{
		progressBar.setVisibility(View.INVISIBLE);
		Toast.makeText(this, "No links available. Please try again later!", Toast.LENGTH_SHORT).show();
		Log.e(reason, reason);
		
	}


	/**
	 * Expects at least two entries: index 0 is sent as the "referer" extra and index 1 as the
	 * "key" stream link for PlayerActivity, with link_type "tmdb".
	 */
	@Override
	public void onResolved(final List urls) 
	{
		String masterUrl = (String) urls.get(0);
		String streamLink = (String) urls.get(1);
		progressBar.setVisibility(View.INVISIBLE);
		Intent dialogIntent = new Intent(this, PlayerActivity.class); 
		dialogIntent.putExtra("key", streamLink); 
		dialogIntent.putExtra("referer", masterUrl);
		dialogIntent.putExtra("link_type", "tmdb");
		dialogIntent.putExtra("Title", movieTitle);
		dialogIntent.putExtra("Quality", movieTitle);
		startActivity(dialogIntent);	
	}


	/**
	 * Loads the first results for the category, or search results for query, into a fresh list and
	 * adapter, then sets the grid's selection, click and scroll listeners. Each call sets these
	 * listeners again, replacing the previous ones.
	 */
	public void loadMovies(final String query)
	{
		new AsyncTask<Void, Void, List>()
		{
				@Override
				protected List doInBackground(Void... params)
				{
					try
					{
						if (category.equals("now_playing"))
						{
							searching = false;
							Response<MovieResultsPage> response = 
							MainActivity.moviesService.nowPlaying(page, "en-US", null).execute();

							if (response.isSuccessful())
							{
								return response.body().results;
							}
							else
							{
								Log.wtf("ERROR ", response.errorBody().string());
							}
						}
						else
						if (category.equals("popular"))
						{
							searching = false;
							Response<MovieResultsPage> response = 
							MainActivity.moviesService.popular(page, "en-US", null).execute();

							if (response.isSuccessful())
							{
								return response.body().results;
							}
							else
							{
								Log.wtf("ERROR ", response.errorBody().string());
							}
						}
						else
						if (category.equals("top_rated"))
						{
							searching = false;
							Response<MovieResultsPage> response = 
							MainActivity.moviesService.topRated(page, "en-US", null).execute();

							if (response.isSuccessful())
							{
								return response.body().results;
							}
							else
							{
								Log.wtf("ERROR ", response.errorBody().string());
							}
						}
						else
						if (category.equals("upcoming"))
						{
							searching = false;
							Response<MovieResultsPage> response = 
							MainActivity.moviesService.upcoming(page, "en-US", null).execute();

							if (response.isSuccessful())
							{
								return response.body().results;
							}
							else
							{
								Log.wtf("ERROR ", response.errorBody().string());
							}
						}
						else
						if (category.equals("search"))
						{
							// A search turns paging off and sets searching, so the scroll listener
							// skips it; the query is sent with page 1 and adult results off.
							canLoadMore = false;
							searching = true;
							Response<MovieResultsPage> response = 
							MainActivity.api.searchService().movie(query, 1, "en-US", "en-US", Boolean.FALSE, null, null).execute();

							if (response.isSuccessful())
							{
								return response.body().results;
							}
							else
							{
								Log.wtf("ERROR ", response.errorBody().string());
							}
						}

					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					return null;
				}


				@Override
				protected void onPostExecute(List movieResults)
				{ 
					if (movieResults != null)
					{
						// A fresh list replaces the old one, so a search shows only the latest
						// results; a null result keeps the previous list and adapter.
						movies = new ArrayList();

						for (int i = 0; i < movieResults.size(); i++)
						{
							HashMap thisMap = new HashMap();
							thisMap.put(titleKey, ((com.uwetrottmann.tmdb2.entities.BaseMovie) movieResults.get(i)).title);
							thisMap.put(hrefKey, String.valueOf(((com.uwetrottmann.tmdb2.entities.BaseMovie) movieResults.get(i)).id));
							thisMap.put(posterKey, XmlTemplates.posterBaseUrl + ((com.uwetrottmann.tmdb2.entities.BaseMovie) movieResults.get(i)).poster_path);
							movies.add(thisMap);
						}

						// A new adapter is built over the new list rather than notifying the old
						// one, because the old adapter still holds the previous list.
						movieAdapter = new EpisodeAdapter(TmdbMovieListings.this, movies);
						movieGrid.setAdapter(movieAdapter);
					}

					progressBar.setVisibility(View.INVISIBLE);

					try
					{
						TextView movieCountView = findViewById(R.id.linkCount);
						movieCountView.setVisibility(View.VISIBLE);
						movieCountView.setText(String.valueOf(movies.size() + " Titles"));
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
		}.execute();

		movieGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{

									@Override
									public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
									{
										// Items are read from EpisodeAdapter's static items list
										// rather than movies, so positions follow what the adapter
										// shows.
										final ArrayList items = EpisodeAdapter.items;
										HashMap item = new HashMap();

										try
										{
											// Selection, for example by keypad focus, previews the
											// item's poster in posterView; a bad position throws
											// into the catch.
											Glide
													.with(TmdbMovieListings.this)
													.load((String) ((HashMap) items.get(position)).get(posterKey))
													.listener(new RequestListener()
													{
														// Each Glide listener returns false, so Glide still
														// sets the image on the target itself.
														@Override
														public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
															return onDrawableReady((Drawable) resource, model, target, dataSource, isFirstResource);}

														public boolean onDrawableReady(Drawable resource, Object model, Target target, DataSource dataSource, boolean isFirstResource)
														{
															return false;
														}

														@Override
														public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource)
														{
															return false; 
														}

													})
													.into(posterView);
										}
										catch (Exception e)
										{
											e.printStackTrace();
										}
									}

									@Override
									public void onNothingSelected(AdapterView<?> parent) {}
							});


		//Click
		movieGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{

					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
					{
						// Keeps the clicked cell's checkbox view so the watched handler can show
						// or hide it later.
						itemCheckBox = v.findViewById(R.id.listblock);
						final ArrayList items = EpisodeAdapter.items;
						selectedPosition = position;
						Glide
							   .with(TmdbMovieListings.this)
							   .load((String) ((HashMap) items.get(position)).get(posterKey))
							   .listener(new RequestListener()
								{
										@Override
										public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
											return onDrawableReady((Drawable) resource, model, target, dataSource, isFirstResource);}

										public boolean onDrawableReady(Drawable resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) 
										{
											return false;
										}

										@Override
										public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) 
										{
											return false; 
										}

							   })
							   .into(posterView);
						
						// The item map supplies the title, the href id used for the embed check
						// and link, and the poster URL.
						final HashMap item = (HashMap) items.get(position);
						movieTitle = (String) item.get(titleKey);
						final String poster = (String) item.get(posterKey);

						// Titles containing "---" open nothing on click.
						if (!movieTitle.contains("---"))
						{
							//VIEW LINKS IN DIALOG
							linkList = new ArrayList();
							final HashMap map = new HashMap();

							// The dialog is built only after the check reports success; on failure
							// a toast is shown instead.
							final UrlCheckTask task = new UrlCheckTask(new ResultCallback() 
							{

								@Override
								public void onResult(boolean success) 
								{
									// linkList always holds this one "Watch Now" entry, with the
									// movie's href as the link to resolve.
									if (success)
									{
										map.put(titleKey, "Watch Now");
										map.put(hrefKey, item.get(hrefKey));
										map.put(posterKey, poster);
										linkList.add(map);
										
										//LINK DIALOG
										final Dialog dialog = new Dialog(TmdbMovieListings.this, R.style.LinkDialogTheme);
										// The dialog shows the poster, title, link grid, favorite
										// button and watched checkbox; watchedBox and favButton
										// become fields so onResume can reach them.
										dialog.setContentView(R.layout.link_dialogue);
										dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
										linkGrid = dialog.findViewById(R.id.linkGrid);
										Glide
											  .with(TmdbMovieListings.this)
											  .load(poster)
											  .listener(new RequestListener()
											{
													@Override
													public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
														return onDrawableReady((Drawable) resource, model, target, dataSource, isFirstResource);}

													public boolean onDrawableReady(Drawable resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) 
													{
														return false;
													}

													@Override
													public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) 
													{
														return false; 
													}

											  })
											  .into((ImageView) dialog.findViewById(R.id.linkPosterView));

										TextView titleView = dialog.findViewById(R.id.linkDialogueTitle);
										titleView.setText(movieTitle);
										linkAdapter = new LinkAdapter(TmdbMovieListings.this, linkList);
										linkGrid.setAdapter(linkAdapter);
										
										final ProgressBar dialogProgressBar = dialog.findViewById(R.id.progressBar);
										dialogProgressBar.setVisibility(View.INVISIBLE);
										watchedBox = dialog.findViewById(R.id.watchedBox);
										String watchedArray = prefs.getString("WATCHED", null);
										// A missing list is treated as the header line alone, so
										// contains below never sees null.
										watchedArray = watchedArray == null ? "the_watched_listz\n" : watchedArray;

										// Substring test over the newline-separated list; the
										// title alone, without its newline, is searched.
										if (watchedArray.contains(movieTitle))
										{
											watchedBox.setChecked(true);
                                        }
										else
										{
											watchedBox.setChecked(false);
										}

										favButton = dialog.findViewById(R.id.favButton);

										//FAVORITES
										try
										{
											// A missing favorites string makes contains throw, and
											// the empty catch leaves the button's icon as the
											// layout set it.
											String favArray = prefs.getString("MOVIES_XML", null);

											// Favorite when the stored XML holds a title element
											// with exactly this title.
											if (favArray.contains("<title>" + movieTitle + "</title>"))
											{
												favButton.setImageResource(R.drawable.ic_baseline_favorite_24);
											}
											else
											{
												favButton.setImageResource(R.drawable.ic_baseline_favorite_border_24);
											}
										}
										catch (Exception e){}

										// Focusing the link grid lets keypad users pick the link
										// right away.
										linkGrid.requestFocus();       
										dialog.show();
										
										//PLAY LINK CLICK
										linkGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() 
										{
												@Override
												public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
												{
													// The main progress bar stays visible until onResolved
													// or onError hides it.
													progressBar.setVisibility(View.VISIBLE);
													// The map is replaced at once by the entry at the
													// clicked position, whose href is handed to
													// playLink.
													HashMap item = new HashMap();
													item = (HashMap) linkList.get(position);  
													String link = (String) item.get(hrefKey);
													playLink(link);
													dialog.dismiss();
												}
										});
										
										//FAVORIETE BUTTON CLICK
										favButton.setOnClickListener(new View.OnClickListener() 
										{
												@Override
												public void onClick(View v)
												{
													// Builds one link element per linkList entry as
													// href(title), e.g. "<link>123(Watch Now)</link>",
													// then fills the TITLES, ARRAYS and THUMBS
													// placeholders of XmlTemplates.template.
													String links = "";
													for (HashMap map : (ArrayList<HashMap>) linkList)
													{
														String link = (String) map.get("href") + "(" + (String) map.get("title") + ")";
														links = links + "<link>" + link + "</link>".replace("null", "");
													}

													//BUILD XML														
													String movieXml = XmlTemplates.template.replace("TITLES", movieTitle).replace("ARRAYS", links).replace("THUMBS", poster);

													try
													{													
														String database = prefs.getString("MOVIES_XML", null);

														// Toggle: no stored XML stores this fragment; a
														// stored copy of the identical fragment is cut out;
														// anything else gets this fragment appended to the
														// end.
														if (database == null)
														{
															prefs.edit().putString("MOVIES_XML", movieXml).apply();
															favButton.setImageResource(R.drawable.ic_baseline_favorite_24);
														}
														else
														if (database.contains(movieXml))
														{
															// Only a stored fragment that is exactly the XML
															// built now from the same title, links and poster
															// is removed; otherwise this one is appended.
															movieXml = database.replace(movieXml, "");
															prefs.edit().putString("MOVIES_XML", movieXml).apply();
															favButton.setImageResource(R.drawable.ic_baseline_favorite_border_24);
														}
														else
														{
															// Fragments are concatenated with nothing between
															// them, so MOVIES_XML is one string of templates.
															movieXml = database + movieXml;
															prefs.edit().putString("MOVIES_XML", movieXml).apply();
															favButton.setImageResource(R.drawable.ic_baseline_favorite_24);
														}
													}
													catch (Exception e)
													{
														e.printStackTrace();
													}
												}
										});
										
										//WATCHED BUTTON CLICK
										watchedBox.setOnClickListener(new View.OnClickListener() 
										{
												@Override
												public void onClick(View view)
												{
													//CREATE BLANK LIST IF EMPTY			
													String thisList = prefs.getString("WATCHED", null);
													// The list starts with a header line, and each
													// watched title follows as its own
													// newline-terminated line.
													thisList = thisList == null ? "the_watched_listz\n" : thisList;

													// The checkbox has already toggled when the click
													// arrives, so isChecked is the new state.
													if (((CompoundButton)view).isChecked()) 
													{
														// Checking a title that is already listed adds a
														// second copy of the line.
														thisList = thisList + movieTitle + "\n";
														prefs.edit().putString("WATCHED", thisList).apply();
														itemCheckBox.setVisibility(View.VISIBLE);
													}
													else
													{
														// Unchecking removes every occurrence of the title
														// followed by a newline.
														thisList = thisList.replace(movieTitle + "\n", "");
														prefs.edit().putString("WATCHED", thisList).apply();
														itemCheckBox.setVisibility(View.INVISIBLE);
													}
												}
										});

									}
									else
									{
										Toast.makeText(TmdbMovieListings.this, "There are no links available for this movie yet!", Toast.LENGTH_LONG).show();
									}
								}
							});

							// The address checked is XmlTemplates.embedHost followed by the
							// movie's href id.
							task.execute(XmlTemplates.embedHost + item.get(hrefKey));
						}
					}
		});

		// Drives endless paging for category grids: reaching the end starts appendMovies once
		// until its result arrives.
		movieGrid.setOnScrollListener(new AbsListView.OnScrollListener()
		{

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
					{
						if (!searching)
						{
							// Values are read from the grid itself rather than the callback's
							// arguments.
							visibleCount = movieGrid.getChildCount();
							totalCount = movieGrid.getCount();
							firstVisible = movieGrid.getFirstVisiblePosition();

							previousTotal = totalCount;

							if (firstVisible == -1)
							{
								visibleCount = movieGrid.getChildCount();
								totalCount = movieGrid.getCount();
								firstVisible = movieGrid.getFirstVisiblePosition();
							}
							
							if (canLoadMore)
							{
								// End reached when the visible cells cover the last item, e.g. 12
								// first visible plus 8 visible equals 20 total.
								if (totalCount > 0 && visibleCount + firstVisible == totalCount) 
								{
									// Cleared before the request so further scroll events do not
									// start a second load; appendMovies sets it again from its
									// result.
									canLoadMore = false;
									
									try
									{
										// page is raised before the task starts, since the task
										// reads it in the background.
										page = page + 1;
										appendMovies();
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}
								}
							}
						}
					}

					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {}
		});
	}


	/**
	 * Sends a GET for the part of streamUrl after the first "stream/", e.g. "a/stream/b" gives
	 * "b"; a URL without "stream/" makes the index throw. Both the response and any failure are
	 * ignored.
	 */
	public void pingStream()
	{
		streamService.getStream(streamUrl.split("stream/")[1]).enqueue(new Callback<Void>()
		{
				@Override
				public void onResponse(Call<Void> call, Response<Void> response) {}

				@Override
				public void onFailure(Call<Void> call, Throwable t) {}
		});
	}


	/**
	 * Result hook for UrlCheckTask, called with whether the checked address was usable; the grid
	 * click handler builds the link dialog only on true.
	 */
	public interface ResultCallback 
	{
    	void onResult(boolean success);
    }
	
}
