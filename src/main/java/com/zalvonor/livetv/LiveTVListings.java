/*
 * Shows the channels of one live-TV category and plays a chosen stream. loadChannels fetches and
 * parses the feed into title/href/poster maps, where href keeps the markup of all the channel's
 * links; the grid then shows them through EpisodeAdapter. A click opens showLinks, which parses
 * that markup into the dialog's link list, plays the picked link in PlayerActivity as live TV, and
 * rebuilds the channel as a favourite entry. The star toggles that exact entry text within the
 * "LIVE_TV_XML" preference string.
 */
package com.zalvonor.livetv;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.zalvonor.R;
import com.zalvonor.player.PlayerActivity;

import java.util.ArrayList;
import java.util.HashMap;

import adapters.EpisodeAdapter;
import adapters.LinkAdapter;
import app.media.XmlTemplates;
import callbacks.LoadCallback;
import common.PageFetcher;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

/**
 * The channels of one live-TV category: URI is the category's feed, CAT_THUMB its poster (for
 * "ImageHere" thumbnails) and CAT_TITLE its name. A channel's dialog lists its streams; a stream
 * plays as live TV, and the star keeps the channel in the LIVE_TV_XML favourites.
 */
public class LiveTVListings extends AppCompatActivity {
    SharedPreferences prefs;
    GridView channelGrid;
    ProgressBar channelProgress;
    ImageView channelPoster;
    String categoryUri, categoryThumb;
    /**
     * Filled by each successful load and indexed by grid position in the listeners below.
     */
    ArrayList<HashMap<String, String>> channels;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_live_tv_listings);
        // The same preferences file EpisodeAdapter reads, keyed by the package name.
        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        Bundle extras = getIntent().getExtras();
        categoryUri = extras.getString("URI");
        categoryThumb = extras.getString("CAT_THUMB");
        ((TextView) findViewById(R.id.channelCategory)).setText(extras.getString("CAT_TITLE"));
        channelGrid = (GridView) findViewById(R.id.channelGrid);
        channelProgress = (ProgressBar) findViewById(R.id.channelProgress);
        channelPoster = (ImageView) findViewById(R.id.channelPoster);
        loadChannels();
    }

    /**
     * Fetches the category feed: each item is a channel with a title ("zzz" shown as "*NEW* - "),
     * a thumbnail and one or more stream links, kept as their markup for the dialog.
     */
    public void loadChannels() {
        PageFetcher.fetch(categoryUri, new LoadCallback() {
            @Override
            public void onSuccess(String body) {
                channels = new ArrayList<>();
                for (Element element : Jsoup.parse(body, "", Parser.xmlParser()).select("item")) {
                    HashMap<String, String> channel = new HashMap<>();
                    channel.put("title", element.select("title").first().text().replace("zzz", "*NEW* - "));
                    // The markup of every link element is kept whole, so showLinks can later split
                    // it into separate streams.
                    channel.put("href", element.select("link").toString());
                    channel.put("poster", element.select("thumbnail").first().text().replace("ImageHere", categoryThumb));
                    channels.add(channel);
                }
                channelGrid.setAdapter(new EpisodeAdapter(LiveTVListings.this, channels));
                channelProgress.setVisibility(View.INVISIBLE);
                if (!channels.isEmpty()) {
                    // The first channel's poster fills the big poster before any selection
                    // happens.
                    Glide.with(LiveTVListings.this).load(channels.get(0).get("poster")).into(channelPoster);
                }
                // Listeners are set after the list exists, since both index channels by position.
                channelGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        Glide.with(LiveTVListings.this).load(channels.get(position).get("poster")).into(channelPoster);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                channelGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        HashMap<String, String> channel = channels.get(position);
                        Glide.with(LiveTVListings.this).load(channel.get("poster")).into(channelPoster);
                        // A "---" title is a separator and opens nothing.
                        if (!channel.get("title").contains("---")) {
                            showLinks(channel);
                        }
                    }
                });
                channelGrid.requestFocus();
            }

            @Override
            public void onError(String message) {
                Toast.makeText(LiveTVListings.this, "There was an error please try again later!", Toast.LENGTH_SHORT).show();
                // A failed load closes the screen rather than leaving an empty grid.
                finish();
            }
        });
    }

    /**
     * The channel's streams: a link written "url(label)" shows the label, a bare url " Link N".
     */
    void showLinks(HashMap<String, String> channel) {
        final String title = channel.get("title");
        final String poster = channel.get("poster");
        final ArrayList<HashMap<String, String>> links = new ArrayList<>();
        String linksXml = "";
        for (Element element : Jsoup.parse(channel.get("href"), "", Parser.xmlParser()).select("link")) {
            HashMap<String, String> link = new HashMap<>();
            String text = element.text();
            if (text.contains("(")) {
                String[] parts = text.split("\\(");
                link.put("href", parts[0]);
                link.put("title", parts[1].replace(")", ""));
            } else {
                link.put("href", text);
                // N counts all earlier links, labelled or not: a bare second link gets " Link 2".
                link.put("title", " Link " + (links.size() + 1));
            }
            link.put("poster", poster);
            links.add(link);
            // Stored as FaveListings rebuilds it, so the entry can be removed from there too.
            linksXml = linksXml + "<link>" + link.get("href") + "(" + link.get("title") + ")" + "</link>";
        }
        // The favourite entry is the template filled with this channel; for title "News" it reads
        // "<item><title>News</title>" then the link elements, then the poster in thumbnail. Any
        // change in the feed's title, links or poster yields a different entry, so an older stored
        // one is no longer found.
        final String entry = XmlTemplates.template.replace("TITLES", title).replace("ARRAYS", linksXml).replace("THUMBS", poster);

        final Dialog dialog = new Dialog(LiveTVListings.this, R.style.LinkDialog);
        dialog.setContentView(R.layout.link_dialog);
        // Wrap-content sizing lets the dialog fit its contents instead of the style's default
        // size.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Glide.with(LiveTVListings.this).load(poster).into((ImageView) dialog.findViewById(R.id.imploh));
        ((TextView) dialog.findViewById(R.id.text1)).setText(title);
        // Links are already known, so the dialog's loading indicator is hidden.
        dialog.findViewById(R.id.seasonloading).setVisibility(View.GONE);
        // Live channels have no watched mark.
        dialog.findViewById(R.id.listblock).setVisibility(View.GONE);
        GridView linkGrid = (GridView) dialog.findViewById(R.id.gridviewcategories);
        linkGrid.setAdapter(new LinkAdapter(LiveTVListings.this, links));
        linkGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(LiveTVListings.this, PlayerActivity.class);
                intent.putExtra("key", links.get(position).get("href"));
                // "live_tv" tells PlayerActivity to treat the url as a live stream; the link label
                // travels as Quality.
                intent.putExtra("link_type", "live_tv");
                intent.putExtra("Title", title);
                intent.putExtra("Quality", links.get(position).get("title"));
                startActivity(intent);
                // The dialog closes once playback is started.
                dialog.dismiss();
            }
        });

        final ImageButton favButton = (ImageButton) dialog.findViewById(R.id.star_button);
        String stored = prefs.getString("LIVE_TV_XML", null);
        // The star starts lit only if the stored favourites contain this exact entry text.
        favButton.setImageResource(stored != null && stored.contains(entry) ? R.drawable.fave_on : R.drawable.fave_off);
        favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String favourites = prefs.getString("LIVE_TV_XML", null);
                if (favourites != null && favourites.contains(entry)) {
                    // Removing replaces every copy of the entry with nothing, leaving other
                    // favourites in place.
                    prefs.edit().putString("LIVE_TV_XML", favourites.replace(entry, "")).apply();
                    favButton.setImageResource(R.drawable.fave_off);
                } else {
                    // Adding appends to the existing string, starting from "" when nothing is
                    // stored yet.
                    prefs.edit().putString("LIVE_TV_XML", (favourites == null ? "" : favourites) + entry).apply();
                    favButton.setImageResource(R.drawable.fave_on);
                }
            }
        });
        // Focus goes to the links so the remote lands on them when the dialog opens.
        linkGrid.requestFocus();
        dialog.show();
    }
}
