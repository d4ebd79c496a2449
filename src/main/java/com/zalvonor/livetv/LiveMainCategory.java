/*
 * Shows a grid of live TV categories read from an XML feed and opens a listings screen for the
 * chosen one. Some categories are gated behind a token that a server checks. onCreate binds the
 * views, reads the stored token into the shared XmlTemplates.token and calls loadCategories.
 * loadCategories parses each item element into a title/href/poster map, fills the static
 * categoryItems list and grid adapter, and wires the selection, click and focus listeners. Gated
 * clicks go through checkTokenAndOpen, which falls back to showTokenDialog and validateToken when
 * the token is missing or rejected. onResume reloads the feed on every resume after the first.
 */
package com.zalvonor.livetv;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.Target;

import com.androidnetworking.AndroidNetworking;

import com.androidnetworking.error.ANError;

import com.androidnetworking.interfaces.StringRequestListener;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.zalvonor.R;

import java.util.ArrayList;
import java.util.HashMap;

import com.bumptech.glide.load.DataSource;

import callbacks.LoadCallback;

import com.bumptech.glide.load.engine.GlideException;

import adapters.EpisodeAdapter;
import common.PageFetcher;

import app.media.XmlTemplates;

import org.jsoup.Jsoup;

import org.jsoup.parser.Parser;

import org.jsoup.nodes.Element;

/**
 * The grid, adapter and item list are static, so they are shared through the class and replaced on
 * each load.
 */
public class LiveMainCategory extends AppCompatActivity {
    public static EpisodeAdapter categoryAdapter;
    SharedPreferences prefs;
    public static GridView categoryGrid;
    ProgressBar loadingProgress;
    TextView loadingLabel;
    TextView titleLabel;
    ImageView posterImage;
    /**
     * Holds one HashMap per feed item with title, href and poster keys. It stays null until the
     * first successful load, which end_btn checks for.
     */
    public static ArrayList categoryItems;
    /**
     * Index of the last clicked item. loadCategories reuses it to preview that poster after a
     * reload; it stays 0 until a click.
     */
    int selectedPosition = 0;
    /**
     * Keys read by the grid listeners. loadCategories writes the same literal strings, so a value
     * changed here must also change there or lookups return null.
     */
    public static String POSTER_KEY = "poster";
    public static String TITLE_KEY = "title";
    public static String HREF_KEY = "href";
    /**
     * Separates the resume that directly follows onCreate, which has already loaded the feed, from
     * later resumes that should reload it.
     */
    boolean resumedOnce = false;

    /**
     * Builds a wrap-content dialog for typing a token. Both the keyboard's Next/Done action and
     * the submit button pass the text and the category details to validateToken, then close the
     * dialog before the network reply arrives.
     */
    public void showTokenDialog(final String uri, final String categoryThumb, final String categoryTitle) {

        final Dialog dialog = new Dialog(LiveMainCategory.this, R.style.LinkDialog);
        dialog.setContentView(R.layout.token_dialog);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT);
        final EditText token_edit = (EditText) dialog.findViewById(R.id.token_edit);
        LinearLayout cancelButton = (LinearLayout)dialog.findViewById(R.id.token_cancel_button);
        LinearLayout submitButton = (LinearLayout)dialog.findViewById(R.id.token_submit_button);
        TextView instructions_text = (TextView) dialog.findViewById(R.id.instructions_text);
        // The layout may lack instructions_text, so it is only made link-clickable when it is
        // found.
        if (instructions_text != null) {
            instructions_text.setMovementMethod(LinkMovementMethod.getInstance());
        }

        token_edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other IME actions return false, so the edit text keeps its default handling for
                // them.
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                    final String token = token_edit.getText().toString();
                    validateToken(token, uri, categoryThumb, categoryTitle);
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String token = token_edit.getText().toString();
                validateToken(token, uri, categoryThumb, categoryTitle);
                dialog.dismiss();
            }
        }); cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    } public void checkTokenAndOpen(final String uri, final String categoryThumb, final String categoryTitle) {
        // Opens the listings at once when the stored token is accepted and otherwise falls back to
        // the dialog. Any exception, such as a failed or timed-out request, also ends in the
        // dialog.
        try {
            // No stored token yet: ask for one
            if (XmlTemplates.token.equals("0000")) {
                showTokenDialog(uri, categoryThumb, categoryTitle);
                return;
            }

            // Check the stored token on this thread before opening the listings
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            // permitAll lifts the thread's default ban on network access, so the blocking Jsoup
            // get below can run on the caller's thread. When called from the grid click this is
            // the UI thread, which waits for the reply.
            StrictMode.setThreadPolicy(policy);
            // Acceptance rests only on the reply text containing Token Authorised. The token sits
            // between the fixed URL prefix and suffix.
            if(Jsoup.connect(XmlTemplates.tokenUrlPrefix + XmlTemplates.token + XmlTemplates.tokenUrlSuffix).ignoreContentType(true).get().toString().contains("Token Authorised")){
                Intent intent = new Intent(LiveMainCategory.this, LiveTVListings.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The extras URI, CAT_THUMB and CAT_TITLE match those set in validateToken and the
                // plain click path, so LiveTVListings gets the same keys whichever way it is
                // opened.
                intent.putExtra("URI", uri);
                intent.putExtra("CAT_THUMB", categoryThumb);
                intent.putExtra("CAT_TITLE", categoryTitle);
                startActivity(intent);
            }else{
                showTokenDialog(uri, categoryThumb, categoryTitle);
            }

        } catch (Exception e) {
            showTokenDialog(uri, categoryThumb, categoryTitle);
            e.printStackTrace();
        }
    }
    /**
     * Checks a typed token asynchronously, using the same URL shape as checkTokenAndOpen. Its
     * callbacks run later, after the dialog has already been dismissed.
     */
    public void validateToken(String token, final String uri, final String categoryThumb, final String categoryTitle) {
        try {
            AndroidNetworking.get(XmlTemplates.tokenUrlPrefix + token + XmlTemplates.tokenUrlSuffix).setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Sa").build().getAsString(new StringRequestListener() {
                @Override
                public void onError(ANError error) {
                    // A network or HTTP error only shows a toast and does not reopen the dialog,
                    // so the user must click the category again.
                    Toast.makeText(LiveMainCategory.this, "TOKEN EXPIRED OR DOES NOT EXIST!", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onResponse(String result) {
                    if (result.contains("Token Authorised")) {
                        // Saving under TOKEN lets onCreate restore the token on the next launch.
                        // Setting XmlTemplates.token lets checkTokenAndOpen accept it on the next
                        // click without the dialog.
                        prefs.edit().putString("TOKEN", token).apply();
                        XmlTemplates.token = token;

                        // Proceed to listings
                        Intent intent = new Intent(LiveMainCategory.this, LiveTVListings.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("URI", uri);
                        intent.putExtra("CAT_THUMB", categoryThumb);
                        intent.putExtra("CAT_TITLE", categoryTitle);
                        startActivity(intent);
                    } else {
                        Toast.makeText(LiveMainCategory.this, "TOKEN EXPIRED OR DOES NOT EXIST!", Toast.LENGTH_SHORT).show();
                        // A reply without the marker reopens the dialog, so the user can retry
                        // until they cancel.
                        showTokenDialog(uri, categoryThumb, categoryTitle);
                    }
                }
            });
        } catch (Exception e) {
            // Reached only if building or queuing the request throws; failures of the request
            // itself arrive in onError.
            Toast.makeText(LiveMainCategory.this, "TOKEN EXPIRED OR DOES NOT EXIST!", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Fetches the category feed and, on success, rebuilds categoryItems and the adapter from
     * scratch and re-registers every grid listener, so a reload replaces the previous list rather
     * than adding to it. A null result leaves the grid and loading indicators unchanged.
     */
    public void loadCategories(){
        // A PageFetcher is built with this activity and the feed URL before the static fetch call;
        // the instance is not kept.
        new PageFetcher(LiveMainCategory.this, XmlTemplates.categoriesUrl);
        PageFetcher.fetch(XmlTemplates.categoriesUrl, new LoadCallback() {
            @Override
            public void onSuccess(String result) {
                 if(result!=null){
                     categoryItems = new ArrayList();
                     categoryItems.clear();
                     // The XML parser keeps tag names as written. Each item is expected to have
                     // title, link and thumbnail children, since their text is read straight away.
                     Iterable<Element> itemElements = Jsoup.parse(result, "", Parser.xmlParser()).select("item");
                     for (Element element : itemElements) {
                         HashMap<String, String> item = new HashMap<>();
                         Element title_element = element.select("title").first();
                         Element link_element = element.select("link").first();
                         Element thumb_element = element.select("thumbnail").first();
                         String title_text = title_element.text();
                         String link_text = link_element.text();
                         String thumb_text = thumb_element.text();
                         // Any zzz in a title becomes the new-item label, so zzzSports turns into
                         // *NEW* - Sports.
                         if(title_text.contains("zzz")) {
                             title_text = title_text.replace("zzz","*NEW* - ");
                         }
                         item.put("title", title_text);
                         item.put("href", link_text);
                         item.put("poster", thumb_text);
                         categoryItems.add(item);
                     }
                     // A new adapter wraps the freshly built list, so views never show entries
                     // from an earlier load.
                     categoryAdapter = new EpisodeAdapter(LiveMainCategory.this, categoryItems);
                     categoryGrid.setAdapter(categoryAdapter);
                     loadingProgress.setVisibility(View.INVISIBLE);
                     loadingLabel.setVisibility(View.INVISIBLE);
                     // Previews the last clicked item, which matters after a reload from onResume.
                     // An empty feed or a shorter reloaded list skips the preview.
                     if (selectedPosition < categoryItems.size()) Glide.with(LiveMainCategory.this).load(((HashMap<String,String>)categoryItems.get(selectedPosition)).get("poster")).listener(new RequestListener<Drawable>() {
                         @Override
                         public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                             return false;
                         }

                         @Override
                         public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                             return false;
                         }
                     }).into(posterImage);
                     categoryGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                         @Override
                         public void onItemSelected(AdapterView<?> parent, View view, int position1, long id) {
                             // Fires on key or D-pad navigation and only swaps the preview poster.
                             // It leaves selectedPosition alone, which only a click updates.
                             ArrayList categoryItems_preview = categoryItems;
                             HashMap<String, String> selected_item = new HashMap<String,String>();
                             Glide.with(LiveMainCategory.this).load(((HashMap<String,String>)categoryItems_preview.get(position1)).get(POSTER_KEY)).listener(new RequestListener<Drawable>() {
                                 @Override
                                 public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                     return false;
                                 }

                                 @Override
                                 public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                     return false;
                                 }
                             }).into(posterImage);
                         }

                         @Override
                         public void onNothingSelected(AdapterView<?> parent) {

                         }
                     });
                     categoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                         @Override
                         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                             ArrayList categoryItems_data = categoryItems;
                             HashMap<String, String> selected_item = new HashMap<String,String>();
                             // Stored before opening anything, so a reload in onResume can preview
                             // this item again.
                             selectedPosition = position;
                             Glide.with(LiveMainCategory.this).load(((HashMap<String,String>)categoryItems_data.get(position)).get(POSTER_KEY)).listener(new RequestListener<Drawable>() {
                                 @Override
                                 public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                     return false;
                                 }

                                 @Override
                                 public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                     return false;
                                 }
                             }).into(posterImage);
                             selected_item = (HashMap<String, String>) categoryItems_data.get(position);
                             Intent intent = new Intent(LiveMainCategory.this, LiveTVListings.class);
                             String uri = selected_item.get(HREF_KEY);
                             String categoryTitle = selected_item.get(TITLE_KEY);
                             String categoryThumb = selected_item.get(POSTER_KEY);

                             // Titles containing Premium, XmlTemplates.premiumTag or Live go
                             // through the token check. For example, Live Sports is gated while a
                             // title like Movies opens directly.
                             if (categoryTitle.contains("Premium") || categoryTitle.contains(XmlTemplates.premiumTag) || categoryTitle.contains("Live")) {
                                 // Intercept for Token Check
                                 checkTokenAndOpen(uri, categoryThumb, categoryTitle);
                             } else {
                                 // Proceed normally for other categories
                                 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                 // Same three extras as the token paths, taken from the clicked
                                 // item's map.
                                 intent.putExtra("URI", (String) selected_item.get(HREF_KEY));
                                 intent.putExtra("CAT_THUMB", (String) selected_item.get(POSTER_KEY));
                                 intent.putExtra("CAT_TITLE", categoryTitle);
                                 startActivity(intent);
                             }
                         }
                     });
                     categoryGrid.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                         @Override
                         public void onFocusChange(View view, boolean hasFocus) {
                        // Only gaining focus swaps the image; losing focus leaves whatever poster
                        // is shown.
                        if(hasFocus){
                            // Gaining focus shows a general live TV image instead of an item
                            // poster; the selection stays where the buttons put it.
                            Glide.with(LiveMainCategory.this).load(XmlTemplates.baseUrl+"/api/Images/Sample%20media%20thumbnails%20live%20tv.jpg").listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    return false;
                                }
                            }).into(posterImage);
                        }
                         }
                     });
                     // Taking focus here runs the focus listener above.
                     categoryGrid.requestFocus();
                 }
            }
            @Override
            public void onError(String message) {
                // Failures are only logged, so the progress bar and loading label stay visible and
                // the grid stays empty.
                Log.e("onError", "onError-> "+message);
            }
        });
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must come before setContentView, or the window feature request is
        // rejected.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_live_main_category);
        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        // 0000 is the default when nothing is stored, and checkTokenAndOpen treats that value as
        // having no token.
        XmlTemplates.token = prefs.getString("TOKEN","0000");
        categoryGrid = (GridView) findViewById(R.id.categoryGrid);
        loadingProgress = (ProgressBar) findViewById(R.id.loadingProgress);
        loadingLabel = (TextView) findViewById(R.id.loadingLabel);
        posterImage = (ImageView) findViewById(R.id.posterImage);
        titleLabel = (TextView) findViewById(R.id.titleLabel);
        ImageButton page_back_btn = (ImageButton) findViewById(R.id.page_back_btn);
        ImageButton page_forward_btn = (ImageButton) findViewById(R.id.page_forward_btn);
        // Paging step in items, read once per creation, defaulting to 5 when unset.
        int pageCount = prefs.getInt("PAGECOUNT",5);
        page_back_btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View part1) {
                // Moves back pageCount items from the first visible one. With first visible 12 and
                // a count of 5, it scrolls to 7; near the top, a negative target is passed on
                // unchanged.
                int jumpBackPosition = categoryGrid.getFirstVisiblePosition() - pageCount;
                categoryGrid.smoothScrollToPosition(jumpBackPosition);
            }});
        page_forward_btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View part1) {
                // Moves forward from the last visible item, so last visible 20 with a count of 5
                // scrolls toward 25.
                int jumpForwardPosition = categoryGrid.getLastVisiblePosition() + pageCount;
                categoryGrid.smoothScrollToPosition(jumpForwardPosition);
            }});
        ImageButton start_btn = (ImageButton) findViewById(R.id.start_btn);
        ImageButton end_btn = (ImageButton) findViewById(R.id.end_btn);
        start_btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View part1) {
                // Jumps to the first item and gives the grid focus, so key navigation continues
                // from there.
                categoryGrid.setSelection(0);
                categoryGrid.requestFocus();
                categoryGrid.setSelected(true);
            }});
        end_btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View part1) {
                // The list is only there once the categories have loaded
                if (categoryItems == null) {
                    return;
                }
                // Selects the last index, for example 29 when 30 categories loaded.
                categoryGrid.setSelection(categoryItems.size()-1);
                categoryGrid.requestFocus();
                categoryGrid.setSelected(true);
            }});
        loadCategories();
    }

    @Override
    public void onResume() {
        // The first resume follows onCreate, which has already called loadCategories. Only later
        // resumes, such as returning from LiveTVListings, fetch the feed again.
        super.onResume();
        if (resumedOnce) {
            loadCategories();
        }else {
            resumedOnce = true;
        }
    }
}
