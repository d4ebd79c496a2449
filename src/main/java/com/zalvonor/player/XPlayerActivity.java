/*
 * Opens a full-screen ExoPlayer view that plays the stream at XmlTemplates.sampleStreamUrl as a
 * progressive source. Every HTTP request from the data source carries a fixed set of Origin,
 * Referer, User-Agent, x-requested-with and Cookie headers. The player starts as soon as it is
 * prepared and is released in onDestroy.
 */
package com.zalvonor.player;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

import com.google.android.exoplayer2.source.ProgressiveMediaSource;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ui.PlayerView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import okhttp3.OkHttpClient;

import java.util.Map;

import okhttp3.logging.HttpLoggingInterceptor;

import app.media.XmlTemplates;

public final class XPlayerActivity extends AppCompatActivity {
    private ExoPlayer player;

    @SuppressLint("UnsafeOptInUsageError")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PlayerView playerView = new PlayerView(this);
        setContentView(playerView);

        // These headers are set as default request properties, so every request for the stream
        // includes them.
        Map<String, String> headers = MapsKt.mapOf(
                TuplesKt.to("Origin", "https://do7go.com"),
                TuplesKt.to("Referer", "https://do7go.com/"),
                TuplesKt.to("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/134.0.0.0 Safari/537.36"),
                TuplesKt.to("x-requested-with", "XMLHttpRequest"),
                TuplesKt.to("Cookie", "lang=1; dref_url=https%3A%2F%2Fsrstop.link%2F")
        );

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient httpClient = new OkHttpClient.Builder().addInterceptor(logging).build();

        // The media source loads through this factory; the OkHttpClient built above is not given
        // to it.
        DefaultHttpDataSource.Factory requestBuilder = new DefaultHttpDataSource.Factory()
                .setDefaultRequestProperties(headers);

        MediaItem mediaItem = MediaItem.fromUri(XmlTemplates.sampleStreamUrl);

        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(requestBuilder).createMediaSource(mediaItem);

        ExoPlayer exoPlayer = new ExoPlayer.Builder(this).build();
        player = exoPlayer;
        exoPlayer.setMediaSource(mediaSource);
        exoPlayer.prepare();
        // With playWhenReady set, playback begins on its own once enough of the stream is
        // buffered.
        exoPlayer.setPlayWhenReady(true);

        playerView.setPlayer(exoPlayer);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ExoPlayer exoPlayer = player;
        // Releasing frees the decoders and network resources held by the player; player is set in
        // onCreate, which runs before onDestroy.
        exoPlayer.release();
    }


}
