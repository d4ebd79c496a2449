package com.zalvonor.player;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalvonor.R;

import java.util.ArrayList;
import java.util.Map;

import api.ApiConstants;
import app.media.XmlTemplates;
import common.AppGlobals;
import model.ResolvedSource;
import common.AppData;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.json.JSONObject;
import resolver.StreamResolver;
import webvideo.VideoScraper;

/**
 * Plays the link a listing hands over in the extras: key (the link), link_type ("resolve": a hoster
 * page searched for its video, or a magnet or supported-host link played through Real-Debrid;
 * "tmdb", "live_tv": already the stream, a live link on a remote-config player going as "dlhd"),
 * Title, Quality and, for some, referer. The stream goes to I4Player or to the external player
 * chosen in Settings (PLAYER); a page without a video opens in WebViewActivity, where the user can
 * start it.
 */
public class PlayerActivity extends AppCompatActivity implements StreamResolver.ResolveCallback {
    public static final String INTERNAL_PLAYER = "com.internal.player";
    public static final String LOGIN_NEEDED = "You must be logged into your Real Debrid please goto setting and login!";
    public static final String DEBRID_FAILED = "Real Debrid could not play this link, please choose another!";
    // One client for the Real-Debrid steps, so they share its connections.
    private static final OkHttpClient DEBRID_CLIENT = new OkHttpClient();
    String key;
    String linkType;
    String title;
    String quality;
    String referer;
    // The scraper may answer twice (a video link after "no video"); only the first answer counts.
    boolean answered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_resolving);
        key = getIntent().getStringExtra("key");
        linkType = getIntent().getStringExtra("link_type");
        title = getIntent().getStringExtra("Title");
        quality = getIntent().getStringExtra("Quality");
        referer = getIntent().getStringExtra("referer");
        if (key == null || key.trim().isEmpty()) {
            fail("No link to play");
            return;
        }
        if ("resolve".equals(linkType)) {
            ((TextView) findViewById(R.id.resolveStatus)).setText("Loading " + title + (quality != null ? " (" + quality + ")" : "") + "…");
            boolean magnet = key.startsWith("magnet:");
            if (magnet && !XmlTemplates.isLoggedIn) {
                fail(LOGIN_NEEDED);
            } else if (magnet || XmlTemplates.isLoggedIn && AppData.debridHosts.contains(Uri.parse(key).getHost())) {
                new Thread(() -> debrid(magnet)).start();
            } else {
                VideoScraper.INSTANCE.extractVideo(key, this, this);
            }
        } else {
            if ("live_tv".equals(linkType)) {
                dlhd();
            }
            play(key);
        }
    }

    @Override
    public void onResolved(ArrayList<ResolvedSource> list, boolean multiple) {
        if (answered || isFinishing()) {
            return;
        }
        answered = true;
        if (list == null || list.isEmpty()) {
            openPage();
            return;
        }
        play(list.get(0).getUrl());
    }

    @Override
    public void onDone() {
        if (answered || isFinishing()) {
            return;
        }
        answered = true;
        openPage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Backed out while resolving: the scrape's page stops with the screen and its retries end, so it
        // can't set the scraper's shared flags under the next link's scrape.
        if (answered) {
            return;
        }
        ViewGroup content = findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof WebView) {
                VideoScraper.setVideoDetected(true);
                ((WebView) content.getChildAt(i)).destroy();
            }
        }
    }

    /** No video found on the hoster page: the user can start it in the page itself. */
    private void openPage() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra(XmlTemplates.EXTRA_URL, key);
        intent.putExtra(XmlTemplates.EXTRA_TITLE, title);
        startActivity(intent);
        finish();
    }

    private void play(String streamUrl) {
        if (openPlayer(this, streamUrl, title, referer, linkType)) {
            finish();
        } else {
            fail("The chosen player is not installed");
        }
    }

    /**
     * Real-Debrid, signed in (its token in ApiConstants): a magnet is added, its files selected and
     * its first link read; that link, or the hoster link itself, is unrestricted and the download
     * played. Runs off the main thread; any failed call closes the screen with a toast.
     */
    private void debrid(boolean magnet) {
        try {
            String link = key;
            if (magnet) {
                String id = debridCall("torrents/addMagnet", "magnet", key).getString("id");
                debridCall("torrents/selectFiles/" + id, "files", "all");
                link = debridCall("torrents/info/" + id, null, null).getJSONArray("links").getString(0);
            }
            String download = debridCall("unrestrict/link", "link", link).getString("download");
            runOnUiThread(() -> play(download));
        } catch (Exception e) {
            runOnUiThread(() -> fail(DEBRID_FAILED));
        }
    }

    /** One Real-Debrid call: a POST of the form field when one is given, else a GET. */
    private static JSONObject debridCall(String path, String field, String value) throws Exception {
        Request.Builder request = new Request.Builder()
                .url(XmlTemplates.debridApiUrl + path)
                .addHeader("User-Agent", ApiConstants.USER_AGENT)
                .addHeader("Authorization", "Bearer " + ApiConstants.accessToken);
        if (field != null) {
            request.post(new FormBody.Builder().add(field, value).build());
        }
        try (Response response = DEBRID_CLIENT.newCall(request.build()).execute()) {
            if (!response.isSuccessful()) {
                throw new Exception("HTTP " + response.code());
            }
            String body = response.body().string();
            return new JSONObject(body.isEmpty() ? "{}" : body);
        }
    }

    private void fail(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        finish();
    }

    /** A live link on one of the remote config's players plays as "dlhd", with the referer whose key the link contains. */
    private void dlhd() {
        for (String player : AppGlobals.apiUrls) {
            if (key.startsWith(player)) {
                linkType = "dlhd";
                for (Map.Entry<String, String> entry : AppGlobals.referers.entrySet()) {
                    if (key.contains(entry.getKey())) {
                        referer = entry.getValue();
                    }
                }
            }
        }
    }

    /**
     * Starts the player chosen in Settings (PLAYER) with streamUrl: I4Player with its keys, or the
     * external player's package. Returns false when that package is not installed.
     */
    public static boolean openPlayer(Context context, String streamUrl, String title, String referer, String type) {
        String player = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getString("PLAYER", INTERNAL_PLAYER);
        Intent intent;
        if (player == null || player.equals(INTERNAL_PLAYER)) {
            intent = new Intent(context, I4Player.class);
            intent.putExtra(I4Player.URL_KEY, streamUrl);
            intent.putExtra(I4Player.TITLE_KEY, title);
            intent.putExtra(I4Player.TYPE_KEY, type);
            if (referer != null) {
                intent.putExtra(I4Player.REFERER_KEY, referer);
            }
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(streamUrl), "video/*");
            intent.setPackage(player);
            intent.putExtra("title", title);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
