/*
 * Lists the videos of one category from its XML feed and plays the one the user picks. loadVideos
 * turns each feed item into a title/href/poster map and shows them through EpisodeAdapter; the
 * grid listeners then read the entry at the reported position from EpisodeAdapter.items. A click
 * asks HlsStreamLoader for the video's qualities, shows a chooser dialog when there are several,
 * and play() starts PlayerActivity with the chosen stream.
 */
package com.zalvonor.adult;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.zalvonor.R;
import com.zalvonor.player.PlayerActivity;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

import java.util.ArrayList;
import java.util.HashMap;

import adapters.EpisodeAdapter;
import callbacks.LoadCallback;
import common.PageFetcher;
import model.ResolvedSource;

/**
 * Videos of one category: URI is its feed (items with title, link and thumbnail, where
 * "ImageHere" stands for the category poster CAT_THUMB; items without a link are skipped). A click reads the video page's HLS
 * qualities through HlsStreamLoader, lets the user pick one when there are several, and plays it
 * through PlayerActivity.
 */
public class AdultListings extends AppCompatActivity {

    /**
     * Answer of HlsStreamLoader.loadStreams: the qualities found (multiple when more than one).
     */
    public interface PlaylistCallback {
        /**
         * When multiple is false, only the first quality in the list is used.
         */
        void onSuccess(ArrayList<ResolvedSource> qualities, boolean multiple);

        void onError(String message);
    }

    /**
     * Map keys shared with EpisodeAdapter, which reads the same "title" and "poster" names.
     */
    public static String TITLE_KEY = "title";
    public static String HREF_KEY = "href";
    public static String POSTER_KEY = "poster";
    ArrayList<HashMap<String, String>> entries = new ArrayList<>();
    GridView gridView;
    ProgressBar progressBar;
    TextView statusText;
    ImageView posterView;
    String uri;
    String catThumb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.adult_listings);
        gridView = (GridView) findViewById(R.id.adultGrid);
        progressBar = (ProgressBar) findViewById(R.id.adultSpinner);
        statusText = (TextView) findViewById(R.id.adultStatus);
        posterView = (ImageView) findViewById(R.id.adultPoster);
        uri = getIntent().getStringExtra("URI");
        // A missing poster becomes "", since String.replace with a null replacement would throw
        // when thumbnails are built.
        catThumb = getIntent().getStringExtra("CAT_THUMB") == null ? "" : getIntent().getStringExtra("CAT_THUMB");
        Glide.with(this).load(catThumb).into(posterView);

        gridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                // EpisodeAdapter.items is this grid's list because the adapter resets it whenever
                // it draws a cell.
                Glide.with(AdultListings.this).load(EpisodeAdapter.items.get(position).get(POSTER_KEY)).into(posterView);
            }

            public void onNothingSelected(AdapterView parent) {
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                openVideo(EpisodeAdapter.items.get(position));
            }
        });
        loadVideos();
    }

    public void loadVideos() {
        PageFetcher.fetch(uri, new LoadCallback() {
            @Override
            public void onSuccess(String body) {
                // A fresh list on each load, so entries from an earlier fetch are not kept.
                entries = new ArrayList<>();
                for (Element item : Jsoup.parse(body, "", Parser.xmlParser()).select("item")) {
                    Element title = item.selectFirst("title");
                    Element link = item.selectFirst("link");
                    Element thumb = item.selectFirst("thumbnail");
                    if (title == null || link == null) {
                        continue;
                    }
                    // The first link is the video page; like the other listings it may carry its
                    // label as url(label), and "zzz" in a title marks a new entry.
                    String href = link.text();
                    if (href.endsWith(")") && href.contains("(")) {
                        href = href.substring(0, href.lastIndexOf('('));
                    }
                    HashMap<String, String> map = new HashMap<>();
                    map.put(TITLE_KEY, title.text().replace("zzz", "*NEW* - "));
                    map.put(HREF_KEY, href);
                    // An item without a thumbnail falls back to the category poster.
                    map.put(POSTER_KEY, thumb == null ? catThumb : thumb.text().replace("ImageHere", catThumb));
                    entries.add(map);
                }
                gridView.setAdapter(new EpisodeAdapter(AdultListings.this, entries));
                progressBar.setVisibility(View.INVISIBLE);
                // With no videos the status text stays visible and holds the message; otherwise it
                // is hidden and the grid takes focus.
                if (entries.isEmpty()) {
                    statusText.setText("No videos in this category");
                } else {
                    statusText.setVisibility(View.INVISIBLE);
                    gridView.requestFocus();
                }
            }

            @Override
            public void onError(String message) {
                // On failure the grid stays empty and the status text explains it.
                progressBar.setVisibility(View.INVISIBLE);
                statusText.setText("Could not load the videos");
            }
        });
    }

    void openVideo(final HashMap<String, String> entry) {
        // The spinner shows while the stream list loads and is hidden by either callback.
        progressBar.setVisibility(View.VISIBLE);
        HlsStreamLoader.loadStreams(this, entry.get(HREF_KEY), new PlaylistCallback() {
            @Override
            public void onSuccess(final ArrayList<ResolvedSource> qualities, boolean multiple) {
                progressBar.setVisibility(View.INVISIBLE);
                if (!multiple) {
                    // With a single quality there is no dialog and playback starts at once.
                    play(entry, qualities.get(0));
                    return;
                }
                // Labels are built in list order, so the dialog's chosen index selects the
                // matching quality.
                String[] labels = new String[qualities.size()];
                for (int i = 0; i < labels.length; i++) {
                    labels[i] = qualities.get(i).getQuality();
                }
                new AlertDialog.Builder(AdultListings.this)
                        .setTitle(entry.get(TITLE_KEY))
                        .setItems(labels, (dialog, which) -> play(entry, qualities.get(which)))
                        .show();
            }

            @Override
            public void onError(String message) {
                progressBar.setVisibility(View.INVISIBLE);
                Toast.makeText(AdultListings.this, "No stream found for this video", Toast.LENGTH_LONG).show();
            }
        });
    }

    void play(HashMap<String, String> entry, ResolvedSource source) {
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("key", source.getUrl());
        // The variant is already the stream, played as is like a tmdb link.
        intent.putExtra("link_type", "tmdb");
        intent.putExtra("Title", entry.get(TITLE_KEY));
        intent.putExtra("Quality", source.getQuality());
        startActivity(intent);
    }
}
