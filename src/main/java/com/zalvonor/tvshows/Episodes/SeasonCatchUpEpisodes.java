/*
 * Shows the catch-up items from one page in a grid and opens a dialog of playable links for the
 * chosen item. onCreate reads the page address and season details from the intent extras, wires
 * the search box, paging and jump buttons, then calls loadSeasons. That method parses each card
 * into a map of title, link and poster, fills the grid, previews posters and keeps the season
 * favourite button in sync. A grid click records the title, cell checkbox and position, then calls
 * loadEpisodes. That method parses the item's links, keeps those that pass the host and block-list
 * checks, and shows them in a dialog with a favourite star, a watched checkbox and a handler that
 * starts PlayerActivity. State is shared through static grids, adapters and lists, and through the
 * SEASONS_XML, SHOWS_XML and WATCHED preferences.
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

import com.zalvonor.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zalvonor.player.PlayerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import callbacks.LoadCallback;

import config.BlockList;

import adapters.EpisodeAdapter;
import adapters.LinkAdapter;
import common.PageFetcher;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

import org.jsoup.Jsoup;

import app.media.UiUtils;
import app.media.XmlTemplates;

public class SeasonCatchUpEpisodes extends AppCompatActivity {

   /**
    * Static, so each new instance of this screen replaces the grids and adapters of the previous
    * one.
    */
   public static GridView episodeGrid,seasonGrid;
   public static LinkAdapter episodeAdapter;
   public static EpisodeAdapter seasonAdapter;   
   /**
    * seasonItems holds every parsed card from the last load, and episodeItems holds the links of
    * the dialog now open; both are lists of HashMaps.
    */
   public static ArrayList episodeItems,seasonItems;
   boolean loaded = false;

   /**
    * These key values equal the literal "title", "href" and "poster" keys the parsers write, so
    * map lookups work with either form.
    */
   public static String posterKey = "poster";
   public static String titleKey = "title";
   public static String hrefKey = "href";
   SharedPreferences prefs;
   ProgressBar loadingBar;
   /**
    * Filled from the URI, CAT_THUMB and SEASON_TITLE extras; used for fetching and for the season
    * favourite entry.
    */
   String seasonUri,catThumb,seasonTitle;
   ImageView posterView;
   ImageButton showFavButton,seasonFavButton;
   /**
    * watchedBox is the checkbox in the grid cell last clicked, and dialogWatchedBox is the one in
    * the link dialog; the dialog's toggle updates both.
    */
   CheckBox watchedBox,dialogWatchedBox;
   /**
    * Position of the last clicked item; after a reload the poster at this index of the full list
    * is shown, and clearing the search resets it to 0.
    */
   int selectedIndex = 0;
   /**
    * Title of the last clicked grid item, used as the dialog heading, as the line in the WATCHED
    * list and as the show favourite's title.
    */
   String episodeTitle;
   TextView emptyText;
   EditText searchBox;
   CharSequence searchQuery;
   
   @Override
   public void onCreate(Bundle p1)
   {
      super.onCreate(p1);
      // Window features must be requested before setContentView, so this order is required.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
      setContentView(R.layout.season_grid);
      prefs = getSharedPreferences(getPackageName(),Context.MODE_PRIVATE);
      // The intent must carry extras, because getString is called on this bundle directly.
      Bundle b = getIntent().getExtras();
      seasonUri = b.getString("URI");
      catThumb = b.getString("CAT_THUMB");
      seasonTitle = b.getString("SEASON_TITLE");
      seasonGrid = (GridView) findViewById(R.id.showselect);
      loadingBar = (ProgressBar) findViewById(R.id.seasonloading);
      emptyText = (TextView) findViewById(R.id.loadingseason);


      posterView = (ImageView) findViewById(R.id.showposter);
      searchBox = (EditText) findViewById(R.id.filterbox);
      searchBox.addTextChangedListener(new TextWatcher(){
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int p3, int p4)
            {
               // Before the first load there is no adapter, and that load shows the whole page.
               if (seasonAdapter == null) return;
               // Clearing the box refetches the page rather than undoing the filter, so the grid
               // returns to the full list with the first poster shown.
               if(charSequence.length() == 0){
                  selectedIndex = 0;
                  loadSeasons();
               } else {
                  searchQuery = charSequence;
                  seasonAdapter.getFilter().filter(charSequence);
               }               
            }

            @Override
            public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4)
            {

            }

            @Override
            public void afterTextChanged(Editable p1)
            {

            }
         });
      final ImageButton scrollBackButton = (ImageButton) findViewById(R.id.backpage);
      final ImageButton scrollForwardButton = (ImageButton) findViewById(R.id.forpage);
      // Number of positions per paging jump, 5 unless saved. Example: with first visible position
      // 12, back scrolls toward 7; with last visible position 20, forward scrolls toward 25.
      final int pageCount = prefs.getInt("PAGECOUNT", 5);
      scrollBackButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View p1)
            {
               int currentPosition = seasonGrid.getFirstVisiblePosition();
               seasonGrid.smoothScrollToPosition(currentPosition - pageCount);
            }
         });
      scrollForwardButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View p1)
            {
               int currentPosition2 = seasonGrid.getLastVisiblePosition();
               seasonGrid.smoothScrollToPosition(currentPosition2 + pageCount);
            }
         });
         
         final ImageButton catUpButton = (ImageButton) findViewById(R.id.seasonup);
         final ImageButton catDownButton = (ImageButton) findViewById(R.id.seasondown);
         catUpButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View p1)
            {
               // Selecting, then requesting focus, puts keypad focus on the grid with the first
               // item highlighted.
               seasonGrid.setSelection(0);
               seasonGrid.requestFocus();
               seasonGrid.setSelected(true);
            }
         });
         catDownButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View p1)
            {
               // Jumps to this grid's last season, also while a search narrows it.
               seasonGrid.setSelection(seasonGrid.getCount()-1);
               seasonGrid.requestFocus();
               seasonGrid.setSelected(true);
            }
         });
      seasonGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> p1, View view, int p3, long p4) {
               HashMap hashMap = (HashMap)EpisodeAdapter.items.get(p3);
               // Grid positions index EpisodeAdapter.items, the list the grid shows after
               // filtering.
               String title = (String)hashMap.get(titleKey);
               episodeTitle = title;
               // Kept so that the watched toggle in the dialog can show or hide this cell's
               // checkbox.
               watchedBox = (CheckBox)view.findViewById(R.id.listblock);

               // episodeTitle, watchedBox and selectedIndex are set before loadEpisodes because
               // its dialog and handlers read them.
               selectedIndex = p3;
               loadEpisodes((String)hashMap.get(hrefKey),(String)hashMap.get(posterKey));
            }
         });
      loadSeasons();
   }
   
   
   /**
    * Fetches seasonUri, rebuilds the grid from the response, and then sets up the season favourite
    * button. That setup runs right after fetchSeasons is called, outside the callback.
    */
   public void loadSeasons(){
      String url = seasonUri;
        new PageFetcher(this, url);
      PageFetcher.fetchSeasons(url,new LoadCallback(){

          @Override
          public void onSuccess(String res) {

            // A null response changes nothing, and the loading bar and text stay visible.
            if(res != null){
               Element page = Jsoup.parse(res);
               seasonItems = new ArrayList();
               // Each hgrid card needs a home-box holding an anchor and an hb-right part with a
               // span and an anchor. The poster comes from the anchor's data-original attribute
               // and the title from the span's title attribute.
               for(Element grid: page.getElementsByClass("hgrid")){
                  HashMap childMap = new HashMap();
                  Element homeBox = grid.getElementsByClass("home-box").first();
                     Element boxRight = homeBox.getElementsByClass("hb-right").first();
                     String img = homeBox.getElementsByTag("a").first().attr("data-original");
                     String title = boxRight.getElementsByTag("span").first().attr("title");
                     Element episodeLink = boxRight.getElementsByTag("a").first();
                     String href = episodeLink.attr("href");
                     // Shortens e.g. "Season 1 Ep. 2" to "S1E2"
                     title += " - " + episodeLink.text().replace("Season", "S").replace(".", "").toUpperCase().replace("EP","E").replaceAll("\\s", "");
                     childMap.put("title", title);
                     childMap.put("href", href);
                     childMap.put("poster", img);
                     seasonItems.add(childMap);
               }
               // A new adapter is built on every load, which is what lets an empty search restore
               // the full list.
               seasonAdapter = new EpisodeAdapter(SeasonCatchUpEpisodes.this, seasonItems);
               seasonGrid.setAdapter(seasonAdapter);
               loadingBar.setVisibility(View.INVISIBLE);
               emptyText.setVisibility(View.INVISIBLE);
               // The index may lie past the end if the page now has fewer cards. Example:
               // selectedIndex 8 with 5 items skips the preview.
               if (selectedIndex < seasonItems.size()) Glide.with(SeasonCatchUpEpisodes.this)
                  .load((String)((HashMap)seasonItems.get(selectedIndex)).get("poster"))
                  .listener(new RequestListener<Drawable>(){
                     @Override
                     public boolean onLoadFailed(GlideException p1, Object p2, Target<Drawable> p3, boolean p4){
                        return false;
                     }

                     @Override
                     public boolean onResourceReady(Drawable p1, Object p2, Target<Drawable> p3, DataSource p4, boolean p5){
                        return false;
                     } })
                  .into(posterView);
               // Moving the highlight with the keypad previews that item's poster, read from the
               // currently shown list.
               seasonGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                     @Override
                     public void onItemSelected(AdapterView<?> p1, View p2, int p3, long p4) {
                        HashMap item = (HashMap)EpisodeAdapter.items.get(p3);
                           String poster = (String)item.get(posterKey);
                              Glide.with(SeasonCatchUpEpisodes.this)
                                     .load(poster)
                                     .listener(new RequestListener<Drawable>(){
                                        @Override
                                        public boolean onLoadFailed(GlideException p1, Object p2, Target<Drawable> p3, boolean p4){
                                           return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Drawable p1, Object p2, Target<Drawable> p3, DataSource p4, boolean p5){
                                           return false;
                                        } })
                                     .into(posterView);
                     }

                     @Override
                     public void onNothingSelected(AdapterView<?> p1) {
                     }
                  });
            }

          }

          @Override
          public void onError(String err) {

            // Any fetch failure shows a toast and closes the screen.
            Toast.makeText(SeasonCatchUpEpisodes.this,"There was an error please try again later!",Toast.LENGTH_SHORT).show();
            finish();
          }
       });
     seasonFavButton = (ImageButton) findViewById(R.id.addshow);
     try
     {
        // The season counts as a favourite when the saved XML contains its exact title tag. With
        // no saved list, the call throws and the catch leaves the layout's own image.
        String favList = prefs.getString("SEASONS_XML",null);
        if(favList.contains("<title>" + seasonTitle + "</title>")){
           seasonFavButton.setImageResource(R.drawable.fave_on);
        } else {
           seasonFavButton.setImageResource(R.drawable.fave_off);
        }

     } catch(Exception x){
        x.printStackTrace();
     }
     // Toggles this season in the saved favourites XML
     seasonFavButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View p1) {
              // The template's TITLES, ARRAYS and THUMBS placeholders are filled, with spaces
              // taken out of the link. Example: "a b" becomes "<link>ab</link>".
              String fav = XmlTemplates.template
                 .replace("TITLES", seasonTitle)
                 .replace("ARRAYS", "<link>"+seasonUri.replace(" ", "")+"</link>")
                 .replace("THUMBS", catThumb)
                 .replace("\n","");
              try {
                 String existingFavs = prefs.getString("SEASONS_XML", null);
                 if(existingFavs == null){
                    prefs.edit().putString("SEASONS_XML",fav).apply();
                    seasonFavButton.setImageResource(R.drawable.fave_on);
                 } else {
                    // Only an entry identical to the one just built counts as present and is
                    // removed. Newlines are stripped from both sides so the two strings can match.
                    if(existingFavs.contains(fav)){
                       String newFavs = prefs.getString("SEASONS_XML", null).replace("\n","").replace(fav,"");
                       prefs.edit().putString("SEASONS_XML",newFavs).apply();
                       seasonFavButton.setImageResource(R.drawable.fave_off);
                    } else {
                       // New favourites are appended, so SEASONS_XML is a plain concatenation of
                       // entries with no wrapper.
                       String newFavs = existingFavs + fav;
                       prefs.edit().putString("SEASONS_XML",newFavs).apply();
                       seasonFavButton.setImageResource(R.drawable.fave_on);
                    }
                 }
              } catch(Exception e){
                 e.printStackTrace();
              }
           }
        });
     }
   
   
   
 /**
  * Fetches the clicked item's page, collects its playable links, and opens a dialog listing them;
  * poster is the clicked card's image and is reused for every link.
  */
 public void loadEpisodes(final String url,final String poster) {
        new PageFetcher(this, url);
      PageFetcher.fetchEpisodes(url,new LoadCallback(){

          @Override
          public void onSuccess(String res) {
             Element page = Jsoup.parse(res);
             episodeItems = new ArrayList();
             // Only anchors inside the element with id listlink are read.
             Iterator iterator2 =page.getElementById("listlink").getElementsByTag("a").iterator();
             while (iterator2.hasNext()) {
                Node element2 = (Element)iterator2.next();
                // The title is the text between "strong>" and the next "<". Example: an anchor
                // holding "<strong>HD</strong>" gives "HD". Anchors without it are skipped.
                Pattern pattern2 = Pattern.compile("strong>(.*?)<");
                Matcher matcher2 = pattern2.matcher(element2.toString());
                if (matcher2.find()) {
                   String title = matcher2.group(1);
                   // The link is the quoted argument of dbneg('...'). Example: "dbneg('ab-cd')"
                   // gives "ab-cd", which becomes "abcd" after dashes are removed and is then
                   // passed through expandTokens.
                   pattern2 = Pattern.compile("dbneg\\('(.*?)'\\).*");
                   matcher2 = pattern2.matcher(element2.toString());
                   if (matcher2.find()) {
                      String href = matcher2.group(1);
                      href = UiUtils.expandTokens(href.replace("-", ""));
                      // An episode is kept only if it passes matchesSupportedHost and matches
                      // none of BlockList.patterns; the others are dropped silently.
                      if(UiUtils.matchesSupportedHost(href) && !UiUtils.matchesPattern(BlockList.patterns, href)){
                         HashMap map = new HashMap();
                         map.put("title", title);
                         map.put("href", href);
                         map.put("poster", poster);
                         episodeItems.add(map);
                         }
                     }
                  }
               }
            // The dialog is built only after every anchor has been checked, and it opens even when
            // no link passed, leaving an empty grid.
            final Dialog dialog = new Dialog(SeasonCatchUpEpisodes.this,R.style.LinkDialog);
            dialog.setContentView(R.layout.link_dialog);
            Window sWindow = dialog.getWindow();
            sWindow.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            episodeGrid = (GridView) dialog.findViewById(R.id.gridviewcategories);
            ImageView pImg = (ImageView) dialog.findViewById(R.id.imploh);
            Glide.with(SeasonCatchUpEpisodes.this)
               .load(poster)
               .listener(new RequestListener<Drawable>(){
                  @Override
                  public boolean onLoadFailed(GlideException p1, Object p2, Target<Drawable> p3, boolean p4){
                     return false;
                  }

                  @Override
                  public boolean onResourceReady(Drawable p1, Object p2, Target<Drawable> p3, DataSource p4, boolean p5){
                     return false;
                  } })
               .into(pImg);
            TextView pTitle = (TextView) dialog.findViewById(R.id.text1);
            pTitle.setText(episodeTitle);
            episodeAdapter = new LinkAdapter(SeasonCatchUpEpisodes.this, episodeItems);
            episodeGrid.setAdapter(episodeAdapter);
            ProgressBar pSpinner = (ProgressBar) dialog.findViewById(R.id.seasonloading);
            // The links are already parsed, so the dialog's spinner is hidden at once.
            pSpinner.setVisibility(View.INVISIBLE);
            dialogWatchedBox = (CheckBox)dialog.findViewById(R.id.listblock);
           String list = prefs.getString("WATCHED", null);
           if (list == null){
              // The header line makes the first real title also follow a "\n". Example:
              // "the_watched_listz\nShow S1E2\n" contains "\nShow S1E2\n".
              list = "the_watched_listz\n";
              }
           // The watched list is one title per line, and only a whole line counts.
           if (list.contains("\n" + episodeTitle + "\n")){
              dialogWatchedBox.setChecked(true);
              } else {
              dialogWatchedBox.setChecked(false);
              }
            
            showFavButton = (ImageButton) dialog.findViewById(R.id.star_button);
     try
     {
        // Same exact title-tag test as for seasons, on the SHOWS_XML list.
        String favList = prefs.getString("SHOWS_XML",null);
        if(favList.contains("<title>" + episodeTitle + "</title>")){
           showFavButton.setImageResource(R.drawable.fave_on);
        } else {
           showFavButton.setImageResource(R.drawable.fave_off);
        }

     } catch(Exception x){
        x.printStackTrace();
     }
     episodeGrid.requestFocus();
     dialog.show();
     // Toggles this show and its episode links in the saved favourites XML
     showFavButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View p1) {
              // Each link is stored as "<link>href(title)</link>". Example: href "abcd" and title
              // "HD" give "<link>abcd(HD)</link>".
              String links = "";
              for(HashMap map : (ArrayList<HashMap>) episodeItems){
                 String link = map.get("href")+"("+map.get("title")+")";
                 links += "<link>"+link+"</link>".replace("null","");
              }
              // The entry is rebuilt from the links now listed, so it matches a saved entry only
              // if the title, links and poster are the same as when it was saved.
              String fav = XmlTemplates.template
                 .replace("TITLES", episodeTitle)
                 .replace("ARRAYS", links)
                 .replace("THUMBS", poster);
              try {
                 String existingFavs = prefs.getString("SHOWS_XML", null);
                 if(existingFavs == null){
                    prefs.edit().putString("SHOWS_XML",fav).apply();
                    showFavButton.setImageResource(R.drawable.fave_on);
                 } else {
                    // Removal deletes every exact copy of the entry from the saved string.
                    if(existingFavs.contains(fav)){
                       String newFavs = existingFavs.replace(fav,"");
                       prefs.edit().putString("SHOWS_XML",newFavs).apply();
                       showFavButton.setImageResource(R.drawable.fave_off);
                    } else {
                       String newFavs = existingFavs + fav;
                       prefs.edit().putString("SHOWS_XML",newFavs).apply();
                       showFavButton.setImageResource(R.drawable.fave_on);
                    }
                 }
              } catch(Exception e){
                 e.printStackTrace();
              }
           }
        });
            dialogWatchedBox.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View p1) {
                     String list = prefs.getString("WATCHED", null);
                     if (list == null) {
                        list = "the_watched_listz\n";
                     }
                     // isChecked already reflects the new state when the click handler runs.
                     if (((CompoundButton)p1).isChecked()) {
                        String newList = list + episodeTitle+"\n";
                        // commit writes synchronously, unlike the apply calls used for favourites.
                        prefs.edit().putString("WATCHED", newList).commit();
                        // Mirrors the change on the grid cell last clicked, which loadEpisodes was
                        // called from.
                        watchedBox.setVisibility(View.VISIBLE);
                     } else {
                        // Unchecking removes every occurrence of the title followed by a newline,
                        // so duplicate lines added by repeated checks all go.
                        String newList = list.replace(episodeTitle+"\n", "");
                        prefs.edit().putString("WATCHED", newList).commit();
                        watchedBox.setVisibility(View.INVISIBLE);
                     }
                  }
               });
            episodeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                  @Override
                  public void onItemClick(AdapterView<?> p1, View p2, int p3, long p4) {
                     // The link grid is never filtered, so its positions index episodeItems
                     // directly.
                     HashMap link = (HashMap)episodeItems.get(p3);
                     String href = (String)link.get(hrefKey);
                     Intent intent = new Intent(SeasonCatchUpEpisodes.this, PlayerActivity.class);
                     // PlayerActivity gets the link as "key", the mode "resolve", the show title,
                     // and the link's own title as the quality label.
                     intent.putExtra("key",href);
                     intent.putExtra("link_type","resolve");
                     intent.putExtra("Title",episodeTitle);
                     intent.putExtra("Quality",(String)link.get(EpisodeListings.titleKey));
                     SeasonCatchUpEpisodes.this.startActivity(intent);
                     // The dialog is dismissed so that returning from the player shows the grid.
                     dialog.dismiss();
                  }
               });
            }
             

          @Override
          public void onError(String err) {

            Toast.makeText(SeasonCatchUpEpisodes.this,"There was an error please try again later!",Toast.LENGTH_SHORT).show();
            finish();
          }
       });
      }

      @Override
      public void onResume()
      {
         // Refreshes the dialog checkbox when returning, for example from the player. The catch
         // covers the first resume, before any dialog exists, and the case where nothing has been
         // saved yet.
         super.onResume();
         try{
            String list = prefs.getString("WATCHED", null);
            if (list == null){
               dialogWatchedBox.setChecked(false);
            }
            if (list.contains("\n" + episodeTitle + "\n")){
               dialogWatchedBox.setChecked(true);
            } else {
               dialogWatchedBox.setChecked(false);
            }
         } catch (Exception e){}
}
}
