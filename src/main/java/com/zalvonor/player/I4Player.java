/*
 * Plays one stream URL passed in the launch intent, choosing request headers and a media source
 * from substrings of the URL, the referer and the type. onCreate only copies extras into fields,
 * and onStart does the real setup: it builds a new player, picks a data source, attaches
 * listeners, then either plays at once or offers to resume from a position kept in shared
 * preferences. A ready flag created in onStart is shared by PlaybackStateListener and
 * ReadyStateListener, so the progress bar is hidden exactly once. onPause, onStop and
 * onRestoreInstanceState keep savedPosition current for onResume, and onDestroy releases the
 * player and, for non-live types, stores the position under the sanitized title. Load errors for
 * type "dlhd" relaunch the activity, up to maxRetries times.
 */
package com.zalvonor.player;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import kotlin.text.Regex;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.video.VideoSize;
import com.zalvonor.R;

import com.google.android.exoplayer2.util.Util;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.DeviceInfo;


import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;

/**
 * Registered with the player in onStart as a listener; every callback it does not handle forwards
 * to the Player.Listener default.
 */
public final class I4Player extends AppCompatActivity implements Player.Listener {

    /**
     * Intent and bundle keys, assigned in the static block at the end of the class; REFERER_KEY
     * and TYPE_KEY use a lower-case prefix unlike the others, so callers must match each string
     * exactly.
     */
    public static final String URL_KEY;
    private static final String POSITION_KEY;
    public static final String COOKIE_KEY;
    public static final String TITLE_KEY;
    public static final String REFERER_KEY;
    public static final String TYPE_KEY;
    /**
     * Created in the first onStart; the lifecycle methods that use it assume onStart has already
     * run.
     */
    public SimpleExoPlayer player;
    public String mediaTitle;
    public String type;
    public String url;
    public SharedPreferences sharedPrefs;
    /**
     * Refreshed from the player in onPause, onStop and showResumeDialog and from the bundle in
     * onRestoreInstanceState; onResume seeks to it only when it is above zero.
     */
    private long savedPosition;
    /**
     * Wraps httpFactory and is rebuilt after each header change in onStart, so the HLS or other
     * source built from it uses the final headers.
     */
    private DefaultDataSourceFactory dataSourceFactory;
    public TrackSelector trackSelector;
    public PlayerView playerView;
    public ProgressBar progressBar;
    /**
     * Assigned only on the branch where the referer contains "luluvdo", so reading it on any other
     * path throws through Intrinsics.
     */
    public DefaultHttpDataSource.Factory dataSourceFactoryHttp;
    /**
     * Both hold the literal string "null" until an intent extra replaces them; onStart compares
     * cookie with that string to decide whether to add a Cookie header.
     */
    private String cookie;
    private String referer;
    /**
     * Read from the "retryCount" extra, so the count survives the relaunches made by
     * restartWithRetry; onPlayerError compares it with maxRetries.
     */
    private int retryCount;
    private final int maxRetries;
    private MediaSessionCompat mediaSession;
    AlertDialog resumeDialog;
    public static final Companion Companion;

    /**
     * "Start Over" button handler: ignores the stored position, seeks to zero and starts playing.
     */
    private static final void startOver(I4Player activity, DialogInterface dialogInterface, int i) {
        Intrinsics.checkNotNullParameter(activity, "this$0");
        activity.getPlayer().seekTo(0);
        activity.getPlayer().setPlayWhenReady(true);
    }

    /**
     * Called from onWindowFocusChanged each time focus is gained, so the flags are applied again
     * after a dialog or another window has held focus.
     */
    private final void hideSystemUi() {
        View decorView = getWindow().getDecorView();
        Intrinsics.checkNotNullExpressionValue(decorView, "getDecorView(...)");
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int value) {
        Player.Listener.super.onPlaybackSuppressionReasonChanged(value);
    }

    @Override
    public void onPlayerStateChanged(boolean flag, int value) {
        Player.Listener.super.onPlayerStateChanged(flag, value);
    }

    @Override
    public void onLoadingChanged(boolean flag) {
        Player.Listener.super.onLoadingChanged(flag);
    }

    @Override
    public void onPositionDiscontinuity(int value) {
        Player.Listener.super.onPositionDiscontinuity(value);
    }

    @Override
    public void onAvailableCommandsChanged(Player.Commands commands) {
        Player.Listener.super.onAvailableCommandsChanged(commands);
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        Player.Listener.super.onTimelineChanged(timeline, reason);
    }

    /**
     * maxRetries is fixed at 3; cookie and referer start as the string "null" and onCreate
     * replaces them with extras when present.
     */
    public I4Player() {
        this.cookie = "null";
        this.referer = "null";
        this.maxRetries = 3;
    }

    @Override
    public void onIsLoadingChanged(boolean flag) {
        Player.Listener.super.onIsLoadingChanged(flag);
    }

    @Override
    public void onRenderedFirstFrame() {
        Player.Listener.super.onRenderedFirstFrame();
    }

    @Override
    public void onMediaItemTransition(MediaItem mediaItem, int reason) {
        Player.Listener.super.onMediaItemTransition(mediaItem, reason);
    }

    @Override
    public void onDeviceInfoChanged(DeviceInfo info) {
        Player.Listener.super.onDeviceInfoChanged(info);
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        Player.Listener.super.onPlaybackStateChanged(state);
    }

    @Override
    public void onPlayWhenReadyChanged(boolean flag, int reason) {
        Player.Listener.super.onPlayWhenReadyChanged(flag, reason);
    }

    /**
     * A failure qualifies for retry when its code is an unspecified or failed-connection I/O error
     * or its cause is a bad HTTP status. Only
     * type "dlhd" retries: each retry raises retryCount and relaunches through restartWithRetry.
     * Other errors and types only reach the log here, and the anonymous listener from onStart
     * receives every error as well.
     */
    @Override
    public void onPlayerError(PlaybackException error) {
        Intrinsics.checkNotNullParameter(error, "error");
        Log.e("PlayerDebug", "Error: " + error.getMessage());
        if (error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                || error.errorCode == PlaybackException.ERROR_CODE_IO_UNSPECIFIED
                || error.getCause() instanceof HttpDataSource.InvalidResponseCodeException) {
            Throwable cause = error.getCause();
            HttpDataSource.InvalidResponseCodeException responseException = cause instanceof HttpDataSource.InvalidResponseCodeException ? (HttpDataSource.InvalidResponseCodeException) cause : null;
            // A 404 is only logged; control still falls through to the retry check below.
            if (responseException != null && responseException.responseCode == 404) {

                Log.e("PlayerDebug", "404 Error: URL not found");

            }
            // Example: with retryCount 2 on "dlhd" the check passes, the count becomes 3 and the
            // activity relaunches; the new instance reads 3 from the extra and stops here on its
            // next failure.
            if (this.retryCount >= this.maxRetries || !Intrinsics.areEqual(getType(), "dlhd")) {
                Log.e("PlayerDebug", "Max retries reached. Showing error message.");

                return;
            }
            this.retryCount = this.retryCount + 1;
            Log.e("PlayerDebug", "Restarting activity with a new URL... Attempt: " + this.retryCount);
            restartWithRetry(this.retryCount);
        }
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean flag) {
        Player.Listener.super.onShuffleModeEnabledChanged(flag);
    }

    /**
     * j is the position parsed from shared preferences in onStart. The current position is copied
     * to savedPosition and the player paused before the dialog appears; Resume seeks to j and
     * Start Over to zero, and both then play.
     */
    public final void showResumeDialog(long j) {
        I4Player activity = this;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Continue Watching?");
        builder.setMessage("Would you like to resume playing from last viewing?");
        this.savedPosition = getPlayer().getCurrentPosition();
        getPlayer().setPlayWhenReady(false);
        builder.setPositiveButton("Resume", (dialogInterface, i) -> resumePlayback(activity, j, dialogInterface, i));
        builder.setNegativeButton("Start Over", (dialogInterface, i) -> startOver(activity, dialogInterface, i));
        this.resumeDialog = builder.show();
    }

    /**
     * "Resume" button handler: seeks to the stored position j and starts playing.
     */
    private static final void resumePlayback(I4Player activity, long j, DialogInterface dialogInterface, int i) {
        Intrinsics.checkNotNullParameter(activity, "this$0");
        activity.getPlayer().seekTo(j);
        activity.getPlayer().setPlayWhenReady(true);
    }

    @Override
    public void onSkipSilenceEnabledChanged(boolean flag) {
        Player.Listener.super.onSkipSilenceEnabledChanged(flag);
    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {
        Player.Listener.super.onSurfaceSizeChanged(width, height);
    }

    @Override
    public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
        Player.Listener.super.onMediaMetadataChanged(mediaMetadata);
    }

    /**
     * Same pattern as the other getters below: returns the field, or hands the field name to
     * Intrinsics, which throws, when it was never assigned.
     */
    public final DefaultHttpDataSource.Factory getDataSourceFactoryHttp() {
        DefaultHttpDataSource.Factory factory = this.dataSourceFactoryHttp;
        if (factory != null) {
            return factory;
        }
        Intrinsics.throwUninitializedPropertyAccessException("dataSourceFactoryHttp");
        return null;
    }

    @Override
    public void onEvents(Player eventPlayer, Player.Events events) {
        Player.Listener.super.onEvents(eventPlayer, events);
    }

    public final String getMediaTitle() {
        String str = mediaTitle;
        if (str != null) {
            return str;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mTitle");
        return null;
    }

    /**
     * type is assigned in onStart (and again at the end of onDestroy), so any caller that runs
     * before the first onStart reaches Intrinsics.
     */
    public final String getType() {
        String str = type;
        if (str != null) {
            return str;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mType");
        return null;
    }

    @Override
    public void onPlayerErrorChanged(PlaybackException error) {
        Player.Listener.super.onPlayerErrorChanged(error);
    }

    public final String getUrl() {
        String str = url;
        if (str != null) {
            return str;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mUrl");
        return null;
    }

    @Override
    public void onCues(CueGroup cueGroup) {
        Player.Listener.super.onCues(cueGroup);
    }

    /**
     * The player exists only once onStart has run; onPause, onResume, onStop and
     * onSaveInstanceState all depend on that order.
     */
    public final SimpleExoPlayer getPlayer() {
        SimpleExoPlayer currentPlayer = player;
        if (currentPlayer != null) {
            return currentPlayer;
        }
        Intrinsics.throwUninitializedPropertyAccessException("player");
        return null;
    }

    public final PlayerView getPlayerView() {
        PlayerView playerView = this.playerView;
        if (playerView != null) {
            return playerView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("playerView");
        return null;
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
    }

    public final SharedPreferences getSharedPrefs() {
        SharedPreferences sharedPreferences = this.sharedPrefs;
        if (sharedPreferences != null) {
            return sharedPreferences;
        }
        Intrinsics.throwUninitializedPropertyAccessException("prefs");
        return null;
    }

    @Override
    public void onRepeatModeChanged(int value) {
        Player.Listener.super.onRepeatModeChanged(value);
    }

    public final ProgressBar getProgressBar() {
        ProgressBar progressBar = this.progressBar;
        if (progressBar != null) {
            return progressBar;
        }
        Intrinsics.throwUninitializedPropertyAccessException("progresbar_video_play");
        return null;
    }

    @Override
    public void onCues(List list) {
        Player.Listener.super.onCues(list);
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
        Player.Listener.super.onTracksChanged(tracks);
    }

    public final TrackSelector getTrackSelector() {
        TrackSelector selector = this.trackSelector;
        if (selector != null) {
            return selector;
        }
        Intrinsics.throwUninitializedPropertyAccessException("trackSelector");
        return null;
    }

    @Override
    public void onDeviceVolumeChanged(int value, boolean flag) {
        Player.Listener.super.onDeviceVolumeChanged(value, flag);
    }

    @Override
    public void onIsPlayingChanged(boolean flag) {
        Player.Listener.super.onIsPlayingChanged(flag);
    }

    /**
     * finishAndRemoveTask also drops the task from the recent-apps list, not just this activity.
     */
    @Override
    public void onBackPressed() {
        finishAndRemoveTask();
        super.onBackPressed();
    }

    /**
     * Only reads the layout, the progress bar and the intent extras into fields; the player is
     * built later in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        View findViewById = findViewById(R.id.progresbar_video_play);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
        setProgressBar((ProgressBar) findViewById);
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception ignored) {
        }

        // The activity finishes when there are no extras at all or no URL extra.
        if (getIntent().getExtras() == null || !getIntent().hasExtra(URL_KEY)) {
            finish();
        }

        if (getIntent().getStringExtra(REFERER_KEY) != null) {
            String stringExtra = getIntent().getStringExtra(REFERER_KEY);
            Intrinsics.checkNotNull(stringExtra);
            this.referer = stringExtra;
        }

        // Read after REFERER_KEY, so "live_tv_referer" wins when both are present;
        // restartWithRetry passes the referer under this key.
        if (getIntent().getStringExtra("live_tv_referer") != null) {
            String stringExtra2 = getIntent().getStringExtra("live_tv_referer");
            Intrinsics.checkNotNull(stringExtra2);
            this.referer = stringExtra2;
        }

        SharedPreferences sharedPreferences = getSharedPreferences("com.zalvonor", MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
        setSharedPrefs(sharedPreferences);
        // String.valueOf turns an absent extra into the string "null" instead of a Java null,
        // which the setters need.
        setUrl(String.valueOf(getIntent().getStringExtra(URL_KEY)));
        setMediaTitle(String.valueOf(getIntent().getStringExtra(TITLE_KEY)));
        // Defaults to 0 on a normal launch; only restartWithRetry supplies a higher count.
        this.retryCount = getIntent().getIntExtra("retryCount", 0);


        if (getIntent().getStringExtra(COOKIE_KEY) != null) {
            String stringExtra3 = getIntent().getStringExtra(COOKIE_KEY);
            Intrinsics.checkNotNull(stringExtra3);
            this.cookie = stringExtra3;
        }
    }

    /**
     * A "live_tv" type only unbinds and releases the player; other types first save the position
     * so onStart can offer to resume later. When onCreate finished the activity, onStart never
     * ran and there is no player to release.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.player == null) {
            return;
        }
        if (this.mediaSession != null) {
            this.mediaSession.release();
        }

        if (Intrinsics.areEqual(getType(), "live_tv")) {
            getPlayerView().setPlayer(null);
            getPlayer().release();
            if (Build.VERSION.SDK_INT >= 24 && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                finishAndRemoveTask();
            }

        } else {

            if (!getType().equals("live_tv")) {
                // Saved as "<title>:<position>" under the sanitized title
                SharedPreferences.Editor edit = getSharedPrefs().edit();
                // Keeps only ASCII letters and digits, e.g. "My Show: S1" becomes "MyShowS1";
                // onStart applies the same regex, so both sides build the same key.
                setMediaTitle(new Regex("[^A-Za-z0-9]").replace(getMediaTitle(), ""));
                String mediaTitle = getMediaTitle();
                edit.putString(mediaTitle, mediaTitle + ":" + getPlayer().getCurrentPosition());
                // commit() writes synchronously, so the entry is stored before the player below is
                // released.
                edit.commit();

            }
            getPlayerView().setPlayer(null);
            getPlayer().release();

            if (Build.VERSION.SDK_INT >= 24 && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                finishAndRemoveTask();
            }
            setType(String.valueOf(getIntent().getStringExtra(TYPE_KEY)));
        }
    }

    /**
     * While the view's controller is hidden, any key shows it and is consumed. Otherwise only
     * KEYCODE_BACK closes the task, and other keys return false so the system can handle them.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if (!getPlayerView().isControllerVisible()) {
            getPlayerView().showController();
            return true;
        } else if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        } else {
            finishAndRemoveTask();
            super.onBackPressed();
            return true;
        }
    }

    @Override
    protected void onPause() {
        // Read before super.onPause so the position is captured while the player is still bound.
        this.savedPosition = getPlayer().getCurrentPosition();
        super.onPause();
    }

    /**
     * Android calls this after onStart, so the restored position overrides what onStart arranged
     * and onResume seeks to it.
     */
    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        Intrinsics.checkNotNullParameter(bundle, "savedInstanceState");
        super.onRestoreInstanceState(bundle);
        this.savedPosition = bundle.getLong(POSITION_KEY);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A position of 0 skips the seek; playback starts unless the resume dialog still waits for
        // an answer, and the controller is enabled either way.
        if (this.savedPosition > 0) {
            getPlayer().seekTo(this.savedPosition);
        }
        if (this.resumeDialog == null || !this.resumeDialog.isShowing()) {
            getPlayer().setPlayWhenReady(true);
        }
        getPlayerView().setUseController(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        Intrinsics.checkNotNullParameter(bundle, "outState");
        // Read back by onRestoreInstanceState under the same key.
        bundle.putLong(POSITION_KEY, getPlayer().getCurrentPosition());
        bundle.putString(TITLE_KEY, getMediaTitle());
        super.onSaveInstanceState(bundle);
    }

    /**
     * Runs on the first start: builds the player from a track selector, a renderers factory and a
     * DefaultLoadControl, binds it to the view and registers this activity as a listener.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // A later start (back from the background) keeps the same player; onResume resumes it.
        if (this.player != null) {
            return;
        }

        setType(String.valueOf(getIntent().getStringExtra(TYPE_KEY)));
        View findViewById = findViewById(R.id.titleTextView);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
        ((TextView) findViewById).setText(getMediaTitle());
        setTrackSelector(new DefaultTrackSelector(this));
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this);
        SimpleExoPlayer builtPlayer = new SimpleExoPlayer.Builder(this, renderersFactory).setTrackSelector(getTrackSelector()).setLoadControl(new DefaultLoadControl()).build();
        Intrinsics.checkNotNullExpressionValue(builtPlayer, "build(...)");
        setPlayer(builtPlayer);
        View findViewById2 = findViewById(R.id.video_view);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(...)");
        setPlayerView((PlayerView) findViewById2);
        getPlayerView().setPlayer(getPlayer());
        getPlayer().addListener(this);
        // The user agent is built from the app's visible label.
        String userAgent = Util.getUserAgent(this, getApplicationInfo().loadLabel(getPackageManager()).toString());
        Intrinsics.checkNotNullExpressionValue(userAgent, "getUserAgent(...)");
        // One builder serves all the branches below; each branch adds headers and then wraps the
        // builder in a new DefaultDataSourceFactory.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory();
        httpFactory.setUserAgent(userAgent);
        httpFactory.setConnectTimeoutMs(8000);
        httpFactory.setReadTimeoutMs(8000);
        httpFactory.setAllowCrossProtocolRedirects(true);
        // Each setDefaultRequestProperties call replaces the whole map, so the branches below fill
        // one map and it is set once after them.
        Map<String, String> requestHeaders = new HashMap<>();

        // Branches are tried in order and the first match wins, so a URL containing both "/prem/"
        // and "moly" gets only the first branch's Referer and user agent.
        if (getUrl().contains("/prem/")) {
            requestHeaders.put("Referer", this.referer);
            httpFactory.setUserAgent("UKT-Player");
            this.dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(), null, httpFactory);

        } else if (getUrl().contains("moly")) {
            requestHeaders.put("Referer", "https://vidmoly.to/");
            this.dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(), null, httpFactory);
        } else if (getUrl().contains("abcvideo")) {
            requestHeaders.put("Referer", "https://abcvideo.cc/");
            this.dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(), null, httpFactory);
        } else if (getUrl().contains("dood.video")) {
            requestHeaders.put("Referer", "https://dood.to/");
            this.dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(), null, httpFactory);
        } else if (getUrl().contains("vidoza")) {
            requestHeaders.put("Referer", "https://vidoza.net/");
            this.dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(), null, httpFactory);
        } else if (getType().equals("live_tv")) {
            // Live TV sends the referer extra together with a fixed Origin header.
            requestHeaders.put("Origin", "https://claplivehdplay.ru");
            requestHeaders.put("Referer", this.referer);
            this.dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(), null, httpFactory);
        } else if (this.referer != null) {
            requestHeaders.put("Referer", this.referer);
            // Origin is the referer without its trailing character
            String str = this.referer;
            // Drops the last character of the referer, e.g. a referer ending in a slash loses the
            // slash; for a referer containing "streamsb" the Origin is then set to a fixed value.
            String substring = str.substring(0, str.length() - 1);
            Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
            requestHeaders.put("Origin", substring);
            if (this.referer.contains("streamsb")) {
                requestHeaders.put("Origin", "https://sbfull.com");
            }
            this.dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(), null, httpFactory);
        } else {
            requestHeaders.put("Referer", this.referer);
            this.dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(), null, httpFactory);
        }
        // A cookie extra adds a Cookie header on top of whatever branch ran, and the factory is
        // rebuilt so the header applies.
        if (!Intrinsics.areEqual(this.cookie, "null")) {
            requestHeaders.put("Cookie", this.cookie);
            this.dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(), null, httpFactory);
        }
        httpFactory.setDefaultRequestProperties(requestHeaders);

        // Skipped only for URLs containing both "delivery" and "mp4", which get their own source
        // below. Util.inferContentType classifies the URI: HLS builds an HlsMediaSource, OTHER a progressive one,
        // and any other value finishes with result 0.
        if (!getUrl().contains("delivery") || !getUrl().contains("mp4")) {
            int contentType = Util.inferContentType(Uri.parse(getUrl()));
            if (contentType != C.CONTENT_TYPE_HLS) {
                if (contentType != C.CONTENT_TYPE_OTHER) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                } else {
                    DefaultDataSourceFactory factory = this.dataSourceFactory;
                    Intrinsics.checkNotNull(factory);
                    ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(factory).createMediaSource(MediaItem.fromUri(getUrl()));
                    Intrinsics.checkNotNullExpressionValue(mediaSource, "createMediaSource(...)");
                    getPlayer().setMediaSource(mediaSource);
                }
            } else {
                DefaultDataSourceFactory factory = this.dataSourceFactory;
                Intrinsics.checkNotNull(factory);
                HlsMediaSource hlsSource = new HlsMediaSource.Factory(factory).createMediaSource(MediaItem.fromUri(getUrl()));
                Intrinsics.checkNotNullExpressionValue(hlsSource, "createMediaSource(...)");
                getPlayer().setMediaSource(hlsSource);
            }
        }
        // Stays visible until a state listener first sees state 3 and clears readyFlag.
        getProgressBar().setVisibility(View.VISIBLE);
        // Shared by both state listeners and starts true; whichever listener sees the ready state
        // first clears it, so the bar is hidden and the result set only once.
        Ref.BooleanRef readyFlag = new Ref.BooleanRef();
        readyFlag.element = true;
        // Most callbacks keep the Player.Listener defaults. onPlayerError closes the task on a
        // player error, and onPlayWhenReadyChanged adds another PlaybackStateListener each time.
        getPlayer().addListener(new Player.Listener() {

            @Override
            public void onPlaybackSuppressionReasonChanged(int value) {
                Player.Listener.super.onPlaybackSuppressionReasonChanged(value);
            }

            @Override
            public void onPlayerStateChanged(boolean flag, int value) {
                Player.Listener.super.onPlayerStateChanged(flag, value);
            }

            @Override
            public void onLoadingChanged(boolean flag) {
                Player.Listener.super.onLoadingChanged(flag);
            }

            @Override
            public void onPositionDiscontinuity(int value) {
            }

            @Override
            public void onAvailableCommandsChanged(Player.Commands commands) {
                Player.Listener.super.onAvailableCommandsChanged(commands);
            }


            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {
                Intrinsics.checkNotNullParameter(timeline, "timeline");
            }

            @Override
            public void onIsLoadingChanged(boolean flag) {
                Player.Listener.super.onIsLoadingChanged(flag);
            }

            @Override
            public void onRenderedFirstFrame() {
                Player.Listener.super.onRenderedFirstFrame();
            }

            @Override
            public void onMediaItemTransition(MediaItem mediaItem, int reason) {
                Player.Listener.super.onMediaItemTransition(mediaItem, reason);
            }


            @Override
            public void onDeviceInfoChanged(DeviceInfo info) {
                Player.Listener.super.onDeviceInfoChanged(info);
            }

            @Override
            public void onPlaybackStateChanged(int state) {
            }

            @Override
            public void onPlayWhenReadyChanged(boolean flag, int reason) {
                // Each call adds another PlaybackStateListener; all of them share readyFlag, so
                // only the first to see state 3 acts.
                getPlayer().addListener(new PlaybackStateListener(readyFlag, I4Player.this));
            }


            // Runs for every player error after the activity's own onPlayerError; unless that one
            // relaunched the player for a retry, it cancels the result and removes the task.
            @Override
            public void onPlayerError(PlaybackException error) {
                Intrinsics.checkNotNullParameter(error, "error");
                if (I4Player.this.isFinishing()) {
                    return;
                }
                Toast.makeText(I4Player.this.getApplicationContext(), "Video not found or Playback failed! Please Choose another Link", Toast.LENGTH_SHORT).show();
                I4Player.this.setResult(Activity.RESULT_CANCELED);
                I4Player.this.finishAndRemoveTask();
            }


            @Override
            public void onShuffleModeEnabledChanged(boolean flag) {
            }


            @Override
            public void onSkipSilenceEnabledChanged(boolean flag) {
                Player.Listener.super.onSkipSilenceEnabledChanged(flag);
            }

            @Override
            public void onSurfaceSizeChanged(int width, int height) {
                Player.Listener.super.onSurfaceSizeChanged(width, height);
            }

            @Override
            public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
                Player.Listener.super.onMediaMetadataChanged(mediaMetadata);
            }

            @Override
            public void onEvents(Player eventPlayer, Player.Events events) {
                Player.Listener.super.onEvents(eventPlayer, events);
            }

            @Override
            public void onPlayerErrorChanged(PlaybackException error) {
                Player.Listener.super.onPlayerErrorChanged(error);
            }


            @Override
            public void onCues(CueGroup cueGroup) {
                Player.Listener.super.onCues(cueGroup);
            }

            @Override
            public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
                Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
            }


            @Override
            public void onRepeatModeChanged(int value) {
            }


            @Override
            public void onCues(List list) {
                Player.Listener.super.onCues(list);
            }

            @Override
            public void onTracksChanged(Tracks tracks) {
                Player.Listener.super.onTracksChanged(tracks);
            }

            @Override
            public void onDeviceVolumeChanged(int value, boolean flag) {
                Player.Listener.super.onDeviceVolumeChanged(value, flag);
            }

            @Override
            public void onIsPlayingChanged(boolean flag) {
                Player.Listener.super.onIsPlayingChanged(flag);
            }


            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                Intrinsics.checkNotNullParameter(playbackParameters, "playbackParameters");
            }

            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                Player.Listener.super.onVideoSizeChanged(videoSize);
            }

            @Override
            public void onMetadata(Metadata metadata) {
                Player.Listener.super.onMetadata(metadata);
            }
        });
        // Live TV plays at once. Other types look up the sanitized title, whose stored value has
        // the form "<title>:<position>", and with nothing stored the default "null" comes back.
        if (Intrinsics.areEqual(getType(), "live_tv")) {
            getPlayer().setPlayWhenReady(true);
        } else {
            setMediaTitle(new Regex("[^A-Za-z0-9]").replace(getMediaTitle(), ""));
            String stored = getSharedPrefs().getString(getMediaTitle(), "null");
            Intrinsics.checkNotNull(stored);
            String[] parts = stored.split(":");
            // Example: "My Show" becomes "MyShow"; a stored "MyShow:125000" splits into "MyShow"
            // and "125000", the first part matches, so the player pauses and the dialog offers
            // 125000.
            if (parts.length > 1 && parts[0].equals(getMediaTitle())) {
                getPlayer().setPlayWhenReady(false);
                showResumeDialog(Long.parseLong(parts[1]));
            } else {
                getPlayer().setPlayWhenReady(true);
            }
        }

        // Shares readyFlag with every PlaybackStateListener, so its one-time work does not repeat.
        getPlayer().addListener(new ReadyStateListener(readyFlag, this));
        // These branches replace the source set up earlier with one built from fixed header maps.
        // A referer containing "luluvdo" gets an HLS source on a new factory, which is also kept
        // in dataSourceFactoryHttp.
        if (this.referer.contains("luluvdo")) {
            Map headers = MapsKt.mapOf(TuplesKt.to("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/134.0.0.0 Safari/537.36"), TuplesKt.to("Accept-Language", "en-GB,en;q=0.5"));
            DefaultHttpDataSource.Factory headerFactory = new DefaultHttpDataSource.Factory();
            headerFactory.setDefaultRequestProperties(headers);
            setDataSourceFactoryHttp(headerFactory);
            MediaItem mediaItem = MediaItem.fromUri(getUrl());
            Intrinsics.checkNotNullExpressionValue(mediaItem, "fromUri(...)");
            HlsMediaSource source = new HlsMediaSource.Factory(getDataSourceFactoryHttp()).createMediaSource(mediaItem);
            Intrinsics.checkNotNullExpressionValue(source, "createMediaSource(...)");
            getPlayer().setMediaSource(source);
            getPlayer().prepare();
            getPlayer().setPlayWhenReady(true);
            getPlayerView().setPlayer(getPlayer());
        } else if (this.referer.contains("filemoon")) {
            // Same steps as the branch above, but the factory is not stored in any field.
            Map headers = MapsKt.mapOf(TuplesKt.to("accept", "*/*"), TuplesKt.to("accept-encoding", "identity;q=1, *;q=0"), TuplesKt.to("accept-language", "en-GB,en;q=0.6"), TuplesKt.to("connection", "keep-alive"), TuplesKt.to("host", "s-delivery40.mxcontent.net"), TuplesKt.to("range", "bytes=0-"), TuplesKt.to("sec-ch-ua", "\"Chromium\";v=\"134\", \"Not:A-Brand\";v=\"24\", \"Brave\";v=\"134\""), TuplesKt.to("sec-ch-ua-mobile", "?0"), TuplesKt.to("sec-ch-ua-platform", "\"macOS\""), TuplesKt.to("sec-fetch-dest", "video"), TuplesKt.to("sec-fetch-mode", "cors"), TuplesKt.to("sec-fetch-site", "cross-site"), TuplesKt.to("sec-gpc", "1"), TuplesKt.to("user-agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/134.0.0.0 Safari/537.36"));
            DefaultHttpDataSource.Factory headerFactory = new DefaultHttpDataSource.Factory();
            headerFactory.setDefaultRequestProperties(headers);
            HlsMediaSource source = new HlsMediaSource.Factory(headerFactory).createMediaSource(MediaItem.fromUri(getUrl()));
            Intrinsics.checkNotNullExpressionValue(source, "createMediaSource(...)");

            getPlayer().setMediaSource(source);
            getPlayer().prepare();
            getPlayer().setPlayWhenReady(true);
            getPlayerView().setPlayer(getPlayer());
        } else if (getUrl().contains("delivery") && getUrl().contains("mp4")) {
            // Reached only for URLs containing both "delivery" and "mp4", which the content-type
            // block skipped; the source uses an HTTP factory with fixed headers and the default
            // extractors.
            Map headers = MapsKt.mapOf(TuplesKt.to("accept", "*/*"), TuplesKt.to("accept-encoding", "identity;q=1, *;q=0"), TuplesKt.to("accept-language", "en-GB,en;q=0.6"), TuplesKt.to("connection", "keep-alive"), TuplesKt.to("host", "s-delivery40.mxcontent.net"), TuplesKt.to("origin", "https://mixdrop.sb"), TuplesKt.to("range", "bytes=0-"), TuplesKt.to("referer", "https://mixdrop.sb/"), TuplesKt.to("sec-ch-ua", "\"Chromium\";v=\"134\", \"Not:A-Brand\";v=\"24\", \"Brave\";v=\"134\""), TuplesKt.to("sec-ch-ua-mobile", "?0"), TuplesKt.to("sec-ch-ua-platform", "\"macOS\""), TuplesKt.to("sec-fetch-dest", "video"), TuplesKt.to("sec-fetch-mode", "cors"), TuplesKt.to("sec-fetch-site", "cross-site"), TuplesKt.to("sec-gpc", "1"), TuplesKt.to("user-agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/134.0.0.0 Safari/537.36"));
            DefaultHttpDataSource.Factory clientFactory = new DefaultHttpDataSource.Factory();
            clientFactory.setDefaultRequestProperties(headers);
            DefaultExtractorsFactory extractors = new DefaultExtractorsFactory();
            ProgressiveMediaSource source = new ProgressiveMediaSource.Factory(clientFactory, extractors).createMediaSource(MediaItem.fromUri(getUrl()));
            Intrinsics.checkNotNullExpressionValue(source, "createMediaSource(...)");
            getPlayer().setMediaSource(source);
            getPlayer().prepare();
            getPlayer().setPlayWhenReady(true);
            getPlayerView().setPlayer(getPlayer());


        } else {
            // No header branch matched, so the source chosen by content type is kept; a media
            // session is tied to the player, made active, and the player is prepared.
            MediaSessionCompat mediaSessionCompat = this.mediaSession = new MediaSessionCompat(this, getPackageName());
            new MediaSessionConnector(mediaSessionCompat).setPlayer(getPlayer());
            mediaSessionCompat.setActive(true);
            getPlayer().prepare();

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the position and pauses; any exception from reading or pausing the player is
        // swallowed.
        try {
            this.savedPosition = getPlayer().getCurrentPosition();
            getPlayer().setPlayWhenReady(false);
        } catch (Exception ignored) {
        }

    }

    @Override
    public void onWindowFocusChanged(boolean z) {
        super.onWindowFocusChanged(z);
        if (z) {
            hideSystemUi();
        }
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Player.Listener.super.onPlaybackParametersChanged(playbackParameters);
    }

    // Relaunches this player with the same extras and the next attempt number
    private final void restartWithRetry(int retryCount) {
        // Passes URL, title, type, attempt number and referer as extras, with the referer under
        // "live_tv_referer" so the new instance's onCreate gives it priority.
        Intent intent = new Intent(this, I4Player.class);
        intent.putExtra(URL_KEY, getUrl());
        intent.putExtra(TITLE_KEY, getMediaTitle());
        intent.putExtra(TYPE_KEY, getType());
        intent.putExtra("retryCount", retryCount);
        intent.putExtra("live_tv_referer", referer);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Finishing here leaves only the relaunched instance running.
        finish();
    }

    public final void setMediaTitle(String str) {
        // Each setter passes its value to Intrinsics before assigning it.
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        mediaTitle = str;
    }

    public final void setType(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        type = str;
    }

    public final void setUrl(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        url = str;
    }

    public final void setPlayer(SimpleExoPlayer newPlayer) {
        Intrinsics.checkNotNullParameter(newPlayer, "<set-?>");
        player = newPlayer;
    }

    public final void setPlayerView(PlayerView playerView2) {
        Intrinsics.checkNotNullParameter(playerView2, "<set-?>");
        this.playerView = playerView2;
    }

    public final void setSharedPrefs(SharedPreferences sharedPreferences) {
        Intrinsics.checkNotNullParameter(sharedPreferences, "<set-?>");
        this.sharedPrefs = sharedPreferences;
    }

    public final void setProgressBar(ProgressBar progressBar2) {
        Intrinsics.checkNotNullParameter(progressBar2, "<set-?>");
        this.progressBar = progressBar2;
    }

    public final void setTrackSelector(TrackSelector selector) {
        Intrinsics.checkNotNullParameter(selector, "<set-?>");
        this.trackSelector = selector;
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        Player.Listener.super.onVideoSizeChanged(videoSize);
    }

    @Override
    public void onMetadata(Metadata metadata) {
        Player.Listener.super.onMetadata(metadata);
    }

    public final void setDataSourceFactoryHttp(DefaultHttpDataSource.Factory factory) {
        Intrinsics.checkNotNullParameter(factory, "<set-?>");
        this.dataSourceFactoryHttp = factory;
    }

    static {
        // These strings form the contract with whatever launches the activity; renaming one breaks
        // callers that still use the old key.
        Companion = new Companion();
        URL_KEY = "xPlayer.URL";
        POSITION_KEY = "xPlayer.POSITION";
        COOKIE_KEY = "xPlayer.COOKIE";
        TITLE_KEY = "xPlayer.TITLE";
        REFERER_KEY = "xplayer.REFERER";
        TYPE_KEY = "xplayer.type";
    }

    /**
     * Holds no state.
     */
    public static final class Companion {
        private Companion() {

        }
    }

}
