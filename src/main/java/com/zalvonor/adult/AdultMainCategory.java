/*
 * Shows a full-screen grid of adult categories read from an XML feed and opens the listings screen
 * for the category the user clicks. onCreate wires the scroll and jump buttons, then
 * loadCategories fetches the feed through PageFetcher, turns each item into a title/href/poster
 * map, and installs a fresh EpisodeAdapter and grid listeners. Selecting or clicking a cell loads
 * its poster into the preview image, and a click also stores the index in selectedPosition so the
 * next reload previews the same cell. The adapter, grid and entry list are static fields, so each
 * successful load replaces the values seen through them.
 */
package com.zalvonor.adult;

import com.bumptech.glide.request.target.Target;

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

import com.bumptech.glide.request.RequestListener;
import org.jsoup.parser.Parser;
import app.media.XmlTemplates;
import com.bumptech.glide.load.DataSource;
import callbacks.LoadCallback;
import com.bumptech.glide.load.engine.GlideException;

import adapters.EpisodeAdapter;
import common.PageFetcher;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class AdultMainCategory extends AppCompatActivity {

	
    /**
     * Static, so these are reachable without an instance and are replaced on every successful
     * load.
     */
    public static EpisodeAdapter adapter;
    public static GridView gridView;
	/**
	 * Map keys shared by every entry map: href holds the category link and poster the image URL,
	 * both passed on to AdultListings.
	 */
	public static String POSTER_KEY="poster";	
	public static String HREF_KEY="href";
	/**
	 * Raw list of HashMap<String,String> entries, one per feed item in feed order, recreated on
	 * each successful load.
	 */
	public static ArrayList entries;
    ProgressBar progressBar;
	SharedPreferences prefs;
	ImageView posterView;
	/**
	 * False until the first onResume, which follows onCreate's own load, so only later resumes
	 * reload the feed.
	 */
	boolean resumed=false;
	TextView statusText;
	/**
	 * Index of the last clicked cell; starts at 0 so the first load previews the first entry.
	 */
	int selectedPosition=0;
		
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.adultmain);
		prefs=getSharedPreferences(getPackageName(), MODE_PRIVATE);
		gridView = (GridView) findViewById(R.id.ActivityPlaygrid);
		progressBar=(ProgressBar)findViewById(R.id.ActivityPlaySpinner);
		statusText=(TextView)findViewById(R.id.statustext);
		posterView=(ImageView)findViewById(R.id.ActivityPlayThumb);
		ImageButton rightBtn=(ImageButton)findViewById(R.id.ActivityPlayScrollRight);
		ImageButton leftBtn=(ImageButton)findViewById(R.id.ActivityPlayScrollLeft);
		// Cells to jump per press, from the stored PAGECOUNT or 5 when unset; read once here, so a
		// stored change only applies on the next onCreate.
		int pageCount=prefs.getInt("PAGECOUNT", 5);
		rightBtn.setOnClickListener(new View.OnClickListener(){
				public void onClick(View clicked){	
					// Scrolls back from the first visible cell, e.g. first visible 12 with
					// pageCount 5 targets 7.
					int newpos = gridView.getFirstVisiblePosition() - pageCount;
					gridView.smoothScrollToPosition(newpos);
				}
		});	

		// Navigate Category	
		leftBtn.setOnClickListener(new View.OnClickListener(){
				public void onClick(View clicked){
					// Scrolls forward from the last visible cell, e.g. last visible 9 with
					// pageCount 5 targets 14.
					int newpos = gridView.getLastVisiblePosition() + pageCount;
					gridView.smoothScrollToPosition(newpos);
				}
			});
			
			ImageButton next=(ImageButton)findViewById(R.id.ActivityPlayNext);
			ImageButton prev=(ImageButton)findViewById(R.id.ActivityPlayPrev);


			next.setOnClickListener(new View.OnClickListener(){
					public void onClick(View view){
											// Jumps to the first cell and gives the grid focus so
											// key navigation continues from there.
											gridView.setSelection(0);
				gridView.requestFocus();
				gridView.setSelected(true);

					}
				});
				
				prev.setOnClickListener(new View.OnClickListener(){
					public void onClick(View view){
											// Targets the grid's last cell.
											gridView.setSelection(gridView.getCount()-1);
				gridView.requestFocus();
				gridView.setSelected(true);

					}
				});
		// Initial load; onResume skips its first call so this load is not repeated right away.
		loadCategories();
	}

	@Override
	public void onResume() {
		super.onResume();
		if(resumed)
		       loadCategories();
		else
		       resumed = true;
	}

	
	
	
	public void loadCategories(){
	       // The same URL is given both to the constructor and to load.
	       PageFetcher pageFetcher = new PageFetcher(this, XmlTemplates.adultCategoriesUrl);
		   pageFetcher.load(XmlTemplates.adultCategoriesUrl, new LoadCallback() {
               @Override
               public void onSuccess(String args) {
                   // A null body leaves the grid, spinner and status text as they were.
                   if (args != null) {
					   // A fresh list each time, so a reload never appends to old entries.
					   entries =new ArrayList();
					   
					   String html=args;
						// Parsed with the XML parser so tag names such as AdultLink keep their
						// case; each item needs a title and an AdultLink child, since first()
						// returns null when one is missing.
						for (Element item: (Iterable<Element>) Jsoup.parse(html, "", Parser.xmlParser()).select("item")){
						 HashMap<String, String> map = new HashMap<String, String>();
						     	Element title=item.select("title").first();
						     	Element anchor=item.select("AdultLink").first();
								String vName=title.text();
								String vLoc=anchor.text();
								// Every entry gets the same poster URL built from baseUrl, so the
								// preview shows one image for all categories.
								String vPic=XmlTemplates.baseUrl+"/api/Images/xxx%20movies.jpg";
								map.put("title", vName);
								map.put(HREF_KEY, vLoc);
								map.put(POSTER_KEY,vPic);
								entries .add(map);
						}	
						adapter = new EpisodeAdapter(AdultMainCategory.this,
							 entries);
				       gridView.setAdapter(adapter);
					   // The spinner and status text are hidden only after a successful parse.
					   progressBar.setVisibility(View.INVISIBLE);
					   statusText.setVisibility(View.INVISIBLE);
					   // selectedPosition is the last clicked index and is kept across reloads; a feed
					   // without that many entries shows no preview.
					   if (selectedPosition < entries.size())
					   Glide.with(AdultMainCategory.this)
						.load((String) ((HashMap)entries.get(selectedPosition))
						.get(POSTER_KEY))
						.listener(
                        new RequestListener<Drawable>() {
							// Returning false in these listeners lets Glide do its default
							// handling and update posterView itself.
							@Override
							public boolean onLoadFailed(GlideException e, Object model,
										Target<Drawable> target, boolean isFirstResource) {
								return false;
							}

							@Override
							public boolean onResourceReady(Drawable resource, Object model,
								Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
			
  
			               return false;
							}
						}
	
                        ).into(posterView);
					   
					   // Set after setAdapter so positions match the new entries; focus or key
					   // moves update the preview without opening anything.
					   gridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
							   public void onItemSelected(AdapterView parent, View view, int position, long id){
								   ArrayList h=entries;
								   HashMap<String, String> map = new HashMap<String, String>();
								   Glide.with(AdultMainCategory.this).load((String) ((HashMap)h.get(position)).get(POSTER_KEY)).listener(
                        new RequestListener<Drawable>() {
							@Override
							public boolean onLoadFailed(GlideException e, Object model,
										Target<Drawable> target, boolean isFirstResource) {
								return false;
							}

							@Override
							public boolean onResourceReady(Drawable resource, Object model,
								Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
			
  
			               return false;
							}
						}
	
                        ).into(posterView);
							   }

							   public void onNothingSelected(AdapterView parent){}
							});

						gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								public void onItemClick(AdapterView parent, View view, int position, long id) {
									// Looks the clicked entry up in EpisodeAdapter.items by
									// position.
									ArrayList h=EpisodeAdapter.items;
									// Kept so the next load, for example on returning from
									// AdultListings through onResume, previews this cell if the
									// feed still has that many entries.
									selectedPosition=position;
								   HashMap<String, String> map = new HashMap<String, String>();

									Glide.with(AdultMainCategory.this).load((String) ((HashMap)h.get(position)).get(POSTER_KEY)).listener(
                        new RequestListener<Drawable>() {
							@Override
							public boolean onLoadFailed(GlideException e, Object model,
										Target<Drawable> target, boolean isFirstResource) {
								return false;
							}

							@Override
							public boolean onResourceReady(Drawable resource, Object model,
								Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
			
  
			               return false;
							}
						}
	
                        ).into(posterView);
					
					// The same map supplies the link and poster that AdultListings receives as URI
					// and CAT_THUMB.
					map=(HashMap<String, String>)h.get(position);				
						Intent startPl=new Intent(AdultMainCategory.this,AdultListings.class);
						startPl.putExtra("URI", map.get(HREF_KEY));
						startPl.putExtra("CAT_THUMB",map.get(POSTER_KEY));
						startActivity(startPl);
						}
					});
			}
		   }
			// Failures are ignored: the spinner and status text stay visible and any earlier grid
			// stays in place.
			@Override
                public void onError(String args) {
                }
            });
	}
}
