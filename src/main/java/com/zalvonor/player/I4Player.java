/*
 * Plays one stream URL passed in the launch intent, choosing request headers and a media source
 * from substrings of the URL, the referer and the type. onCreate only copies extras into fields,
 * and onStart does the real setup: it builds a new player, picks a data source, attaches
 * listeners, then either plays at once or offers to resume from a position kept in shared
 * preferences. A q_2 ready flag created in onStart is shared by PlaybackStateListener and
 * ReadyStateListener, so the progress bar is hidden exactly once. onPause, onStop and
 * onRestoreInstanceState keep savedPosition current for onResume, and onDestroy releases the
 * player and, for non-live types, stores the position under the sanitized title. Load errors for
 * type "dlhd" relaunch the activity, up to maxRetries times.
 */
package com.zalvonor.player;

import F4.q_2;

import G4.C_2;

import T4.k_2;

import Z4.j_2;
import Z4.l_2;

import a2.I_2;
import a2.m_2;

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

import c2.F_2;
import c2.w_2;
import c2.x_2;

import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;

import d2.d0_2;

import e1.J0_2;
import e1.K1_2;
import e1.T0_2;
import e1.U1_2;
import e1.Z1_2;
import e1.r1_2;
import e1.u1_2;
import e1.u_2;
import e1.v1_2;
import e1.x1_2;
import e1.y_2;

import f5.z_2;

import java.util.List;
import java.util.Map;

import m1.i_2;

/**
 * Registered with the player in onStart as a listener; every callback it does not handle forwards
 * to the default in x1_2 with this as the listener.
 */
public final class I4Player extends AppCompatActivity implements v1_2.d_2 {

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
     * Created anew in every onStart; the lifecycle methods that use it assume onStart has already
     * run.
     */
    public K1_2 player;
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
     * Wraps httpFactory and is rebuilt after each header change in onStart, so the HLS or J1.I_2
     * source built from it uses the final headers.
     */
    private w_2 dataSourceFactory;
    public I_2 trackSelector;
    public PlayerView playerView;
    public ProgressBar progressBar;
    /**
     * Assigned only on the branch where the referer contains "luluvdo", so reading it on any other
     * path goes through k_2.s.
     */
    public x_2.b_2 dataSourceFactoryHttp;
    /**
     * Both hold the literal string "null" until an intent extra replaces them; onStart compares
     * cookie with that string to decide whether to add a Cookie header.
     */
    private String cookie;
    private String referer;
    /**
     * Read from the "retryCount" extra, so the count survives the relaunches made by
     * restartWithRetry; W compares it with maxRetries.
     */
    private int retryCount;
    private final int maxRetries;
    public static final Companion Companion;

    /**
     * "Start Over" button handler: ignores the stored position, seeks to zero and starts playing.
     */
    private static final void startOver(I4Player activity, DialogInterface dialogInterface, int i) {
        k_2.f(activity, "this$0");
        activity.getPlayer().i0(0);
        activity.getPlayer().c(true);
    }

    /**
     * Called from onWindowFocusChanged each time focus is gained, so the flags are applied again
     * after a dialog or another window has held focus.
     */
    private final void hideSystemUi() {
        View decorView = getWindow().getDecorView();
        k_2.e(decorView, "getDecorView(...)");
        decorView.setSystemUiVisibility(7942);
    }

    @Override
    public void B(int value) {
        x1_2.p(this, value);
    }

    @Override
    public void C(boolean flag, int value) {
        x1_2.s(this, flag, value);
    }

    @Override
    public void E(boolean flag) {
        x1_2.i(this, flag);
    }

    @Override
    public void H(int value) {
        x1_2.t(this, value);
    }

    @Override
    public void I(v1_2.b_2 commands) {
        x1_2.a(this, commands);
    }

    @Override
    public void L(U1_2 timeline, int reason) {
        x1_2.A(this, timeline, reason);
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
    public void O(boolean flag) {
        x1_2.g(this, flag);
    }

    @Override
    public void P() {
        x1_2.v(this);
    }

    @Override
    public void Q(J0_2 mediaItem, int reason) {
        x1_2.j(this, mediaItem, reason);
    }

    @Override
    public void S(y_2 info) {
        x1_2.d(this, info);
    }

    @Override
    public void U(int state) {
        x1_2.o(this, state);
    }

    @Override
    public void V(boolean flag, int reason) {
        x1_2.m(this, flag, reason);
    }

    /**
     * A failure qualifies for retry when its code is 2000 or 2001 or its cause is an F_2. Only
     * type "dlhd" retries: each retry raises retryCount and relaunches through restartWithRetry.
     * Other errors and types only reach the log here, and the anonymous listener from onStart
     * receives every error as well.
     */
    @Override
    public void W(r1_2 error) {
        k_2.f(error, "error");
        Log.e("PlayerDebug", "Error: " + error.getMessage());
        int code = error.m;
        if (code == 2001 || code == 2000 || error.getCause() instanceof F_2) {
            Throwable cause = error.getCause();
            F_2 responseException = cause instanceof F_2 ? (F_2) cause : null;
            // A 404 is only logged; control still falls through to the retry check below.
            if (responseException != null && responseException.p == 404) {

                Log.e("PlayerDebug", "404 Error: URL not found");

            }
            // Example: with retryCount 2 on "dlhd" the check passes, the count becomes 3 and the
            // activity relaunches; the new instance reads 3 from the extra and stops here on its
            // next failure.
            if (this.retryCount >= this.maxRetries || !k_2.a(getType(), "dlhd")) {
                Log.e("PlayerDebug", "Max retries reached. Showing error message.");

                return;
            }
            this.retryCount = this.retryCount + 1;
            Log.e("PlayerDebug", "Restarting activity with a new URL... Attempt: " + this.retryCount);
            restartWithRetry(this.retryCount);
        }
    }

    @Override
    public void Z(boolean flag) {
        x1_2.x(this, flag);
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
        builder.d("Would you like to resume playing from last viewing?");
        this.savedPosition = getPlayer().getCurrentPosition();
        getPlayer().c(false);
        builder.g("Resume", (dialogInterface, i) -> resumePlayback(activity, j, dialogInterface, i));
        builder.e("Start Over", (dialogInterface, i) -> startOver(activity, dialogInterface, i));
        builder.i();
    }

    /**
     * "Resume" button handler: seeks to the stored position j and starts playing.
     */
    private static final void resumePlayback(I4Player activity, long j, DialogInterface dialogInterface, int i) {
        k_2.f(activity, "this$0");
        activity.getPlayer().i0(j);
        activity.getPlayer().c(true);
    }

    @Override
    public void c(boolean flag) {
        x1_2.y(this, flag);
    }

    @Override
    public void c0(int width, int height) {
        x1_2.z(this, width, height);
    }

    @Override
    public void d0(T0_2 mediaMetadata) {
        x1_2.k(this, mediaMetadata);
    }

    /**
     * Same pattern as the other getters below: returns the field, or hands the field name to k_2.s
     * and returns null when it was never assigned.
     */
    public final x_2.b_2 getDataSourceFactoryHttp() {
        x_2.b_2 factory = this.dataSourceFactoryHttp;
        if (factory != null) {
            return factory;
        }
        k_2.s("dataSourceFactoryHttp");
        return null;
    }

    @Override
    public void e0(v1_2 eventPlayer, v1_2.c_2 events) {
        x1_2.f(this, eventPlayer, events);
    }

    public final String getMediaTitle() {
        String str = mediaTitle;
        if (str != null) {
            return str;
        }
        k_2.s("mTitle");
        return null;
    }

    /**
     * type is assigned in onStart (and again at the end of onDestroy), so any caller that runs
     * before the first onStart reaches k_2.s.
     */
    public final String getType() {
        String str = type;
        if (str != null) {
            return str;
        }
        k_2.s("mType");
        return null;
    }

    @Override
    public void g0(r1_2 error) {
        x1_2.r(this, error);
    }

    public final String getUrl() {
        String str = url;
        if (str != null) {
            return str;
        }
        k_2.s("mUrl");
        return null;
    }

    @Override
    public void h(Q1.e_2 cueGroup) {
        x1_2.b(this, cueGroup);
    }

    /**
     * The player exists only once onStart has run; onPause, onResume, onStop and
     * onSaveInstanceState all depend on that order.
     */
    public final K1_2 getPlayer() {
        K1_2 currentPlayer = player;
        if (currentPlayer != null) {
            return currentPlayer;
        }
        k_2.s("player");
        return null;
    }

    public final PlayerView getPlayerView() {
        PlayerView playerView = this.playerView;
        if (playerView != null) {
            return playerView;
        }
        k_2.s("playerView");
        return null;
    }

    @Override
    public void j0(v1_2.e_2 oldPosition, v1_2.e_2 newPosition, int reason) {
        x1_2.u(this, oldPosition, newPosition, reason);
    }

    public final SharedPreferences getSharedPrefs() {
        SharedPreferences sharedPreferences = this.sharedPrefs;
        if (sharedPreferences != null) {
            return sharedPreferences;
        }
        k_2.s("prefs");
        return null;
    }

    @Override
    public void k(int value) {
        x1_2.w(this, value);
    }

    public final ProgressBar getProgressBar() {
        ProgressBar progressBar = this.progressBar;
        if (progressBar != null) {
            return progressBar;
        }
        k_2.s("progresbar_video_play");
        return null;
    }

    @Override
    public void l(List list) {
        x1_2.c(this, list);
    }

    @Override
    public void l0(Z1_2 tracks) {
        x1_2.B(this, tracks);
    }

    public final I_2 getTrackSelector() {
        I_2 selector = this.trackSelector;
        if (selector != null) {
            return selector;
        }
        k_2.s("trackSelector");
        return null;
    }

    @Override
    public void m0(int value, boolean flag) {
        x1_2.e(this, value, flag);
    }

    @Override
    public void n0(boolean flag) {
        x1_2.h(this, flag);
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
        k_2.e(findViewById, "findViewById(...)");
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
            k_2.c(stringExtra);
            this.referer = stringExtra;
        }

        // Read after REFERER_KEY, so "live_tv_referer" wins when both are present;
        // restartWithRetry passes the referer under this key.
        if (getIntent().getStringExtra("live_tv_referer") != null) {
            String stringExtra2 = getIntent().getStringExtra("live_tv_referer");
            k_2.c(stringExtra2);
            this.referer = stringExtra2;
        }

        SharedPreferences sharedPreferences = getSharedPreferences("com.zalvonor", 0);
        k_2.e(sharedPreferences, "getSharedPreferences(...)");
        setSharedPrefs(sharedPreferences);
        // String.valueOf turns an absent extra into the string "null" instead of a Java null,
        // which the setters need.
        setUrl(String.valueOf(getIntent().getStringExtra(URL_KEY)));
        setMediaTitle(String.valueOf(getIntent().getStringExtra(TITLE_KEY)));
        // Defaults to 0 on a normal launch; only restartWithRetry supplies a higher count.
        this.retryCount = getIntent().getIntExtra("retryCount", 0);


        if (getIntent().getStringExtra(COOKIE_KEY) != null) {
            String stringExtra3 = getIntent().getStringExtra(COOKIE_KEY);
            k_2.c(stringExtra3);
            this.cookie = stringExtra3;
        }
    }

    /**
     * A "live_tv" type only unbinds and releases the player; other types first save the position
     * so onStart can offer to resume later.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (k_2.a(getType(), "live_tv")) {
            getPlayerView().setPlayer(null);
            getPlayer().q0();
            if (Build.VERSION.SDK_INT >= 24 && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                finishAndRemoveTask();
            }

        } else {

            if (!getType().equals("live_tv")) {
                // Saved as "<title>:<position>" under the sanitized title
                SharedPreferences.Editor edit = getSharedPrefs().edit();
                // Keeps only ASCII letters and digits, e.g. "My Show: S1" becomes "MyShowS1";
                // onStart applies the same regex, so both sides build the same key.
                setMediaTitle(new j_2("[^A-Za-z0-9]").c(getMediaTitle(), ""));
                String mediaTitle = getMediaTitle();
                edit.putString(mediaTitle, mediaTitle + ":" + getPlayer().getCurrentPosition());
                // commit() writes synchronously, so the entry is stored before the player below is
                // released.
                edit.commit();

            }
            getPlayerView().setPlayer(null);
            getPlayer().q0();

            if (Build.VERSION.SDK_INT >= 24 && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                finishAndRemoveTask();
            }
            setType(String.valueOf(getIntent().getStringExtra(TYPE_KEY)));
        }
    }

    /**
     * When v() on the view is false, any key calls E() and is consumed. Otherwise only key code 4
     * (KEYCODE_BACK) closes the task, and other keys return false so the system can handle them.
     */
    @Override
    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        if (!getPlayerView().v()) {
            getPlayerView().E();
            return true;
        } else if (i != 4) {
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
        k_2.f(bundle, "savedInstanceState");
        super.onRestoreInstanceState(bundle);
        this.savedPosition = bundle.getLong(POSITION_KEY);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A position of 0 skips the seek; playback starts and the controller is enabled either
        // way.
        if (this.savedPosition > 0) {
            getPlayer().i0(this.savedPosition);
        }
        getPlayer().c(true);
        getPlayerView().setUseController(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        k_2.f(bundle, "outState");
        // Read back by onRestoreInstanceState under the same key.
        bundle.putLong(POSITION_KEY, getPlayer().getCurrentPosition());
        bundle.putString(TITLE_KEY, getMediaTitle());
        super.onSaveInstanceState(bundle);
    }

    /**
     * Runs on every start: builds a new player from a track selector, a renderers factory and a
     * u_2, binds it to the view and registers this activity as a listener.
     */
    @Override
    protected void onStart() {
        super.onStart();

        setType(String.valueOf(getIntent().getStringExtra(TYPE_KEY)));
        View findViewById = findViewById(R.id.titleTextView);
        k_2.e(findViewById, "findViewById(...)");
        ((TextView) findViewById).setText(getMediaTitle());
        setTrackSelector(new m_2(this));
        e1.w_2 renderersFactory = new e1.w_2(this);
        K1_2 builtPlayer = new K1_2.a_2(this, renderersFactory).c(getTrackSelector()).b(new u_2()).a();
        k_2.e(builtPlayer, "build(...)");
        setPlayer(builtPlayer);
        View findViewById2 = findViewById(R.id.video_view);
        k_2.e(findViewById2, "findViewById(...)");
        setPlayerView((PlayerView) findViewById2);
        getPlayerView().setPlayer(getPlayer());
        getPlayer().n(this);
        // The user agent is built from the app's visible label.
        String userAgent = d0_2.o0(this, getApplicationInfo().loadLabel(getPackageManager()).toString());
        k_2.e(userAgent, "getUserAgent(...)");
        // One builder serves all the branches below; each branch adds headers and then wraps the
        // builder in a new w_2.
        x_2.b_2 httpFactory = new x_2.b_2();
        httpFactory.g(userAgent);
        httpFactory.d(8000);
        httpFactory.f(8000);
        httpFactory.c(true);

        // Branches are tried in order and the first match wins, so a URL containing both "/prem/"
        // and "moly" gets only the first branch's Referer and user agent.
        if (l_2.G(getUrl(), "/prem/", false, 2, null)) {
            httpFactory.e(C_2.b(q_2.a("Referer", this.referer))).g("UKT-Player");
            this.dataSourceFactory = new w_2(getApplicationContext(), null, httpFactory);

        } else if (l_2.G(getUrl(), "moly", false, 2, null)) {
            httpFactory.e(C_2.b(q_2.a("Referer", "https://vidmoly.to/")));
            this.dataSourceFactory = new w_2(getApplicationContext(), null, httpFactory);
        } else if (l_2.G(getUrl(), "abcvideo", false, 2, null)) {
            httpFactory.e(C_2.b(q_2.a("Referer", "https://abcvideo.cc/")));
            this.dataSourceFactory = new w_2(getApplicationContext(), null, httpFactory);
        } else if (l_2.G(getUrl(), "dood.video", false, 2, null)) {
            httpFactory.e(C_2.b(q_2.a("Referer", "https://dood.to/")));
            this.dataSourceFactory = new w_2(getApplicationContext(), null, httpFactory);
        } else if (l_2.G(getUrl(), "vidoza", false, 2, null)) {
            httpFactory.e(C_2.b(q_2.a("Referer", "https://vidoza.net/")));
            this.dataSourceFactory = new w_2(getApplicationContext(), null, httpFactory);
        } else if (getType().equals("live_tv")) {
            // Live TV sends the referer extra together with a fixed Origin header.
            httpFactory.e(C_2.e(q_2.a("Referer", this.referer), q_2.a("Origin", "https://claplivehdplay.ru")));
            this.dataSourceFactory = new w_2(getApplicationContext(), null, httpFactory);
        } else if (this.referer != null) {
            httpFactory.e(C_2.b(q_2.a("Referer", this.referer)));
            // Origin is the referer without its trailing character
            StringBuilder sb = new StringBuilder();
            sb.append("Origin to mOrigin -> ");
            String str = this.referer;
            // Drops the last character of the referer, e.g. a referer ending in a slash loses the
            // slash; for a referer containing "streamsb" the Origin is then set to a fixed value.
            String substring = str.substring(0, str.length() - 1);
            k_2.e(substring, "substring(...)");
            sb.append(substring);
            String str2 = this.referer;
            String substring2 = str2.substring(0, str2.length() - 1);
            k_2.e(substring2, "substring(...)");
            httpFactory.e(C_2.b(q_2.a("Origin", substring2)));
            if (l_2.G(this.referer, "streamsb", false, 2, null)) {
                httpFactory.e(C_2.b(q_2.a("Origin", "https://sbfull.com")));
            }
            this.dataSourceFactory = new w_2(getApplicationContext(), null, httpFactory);
        } else {
            httpFactory.e(C_2.b(q_2.a("Referer", this.referer)));
            this.dataSourceFactory = new w_2(getApplicationContext(), null, httpFactory);
        }
        // A cookie extra adds a Cookie header on top of whatever branch ran, and the factory is
        // rebuilt so the header applies.
        if (!k_2.a(this.cookie, "null")) {
            httpFactory.e(C_2.b(q_2.a("Cookie", this.cookie)));
            this.dataSourceFactory = new w_2(getApplicationContext(), null, httpFactory);
        }

        // Skipped only for URLs containing both "delivery" and "mp4", which get their own source
        // below. d0_2.t0 classifies the URI: 2 builds an HlsMediaSource, 4 builds a J1.I_2 source,
        // and any other value finishes with result 0.
        if (!l_2.G(getUrl(), "delivery", false, 2, null) || !l_2.G(getUrl(), "mp4", false, 2, null)) {
            int contentType = d0_2.t0(Uri.parse(getUrl()));
            if (contentType != 2) {
                if (contentType != 4) {
                    setResult(0);
                    finish();
                } else {
                    w_2 factory = this.dataSourceFactory;
                    k_2.c(factory);
                    J1.I_2 mediaSource = new J1.I_2.b_2(factory).b(J0_2.c(getUrl()));
                    k_2.e(mediaSource, "createMediaSource(...)");
                    getPlayer().J(mediaSource);
                }
            } else {
                w_2 factory = this.dataSourceFactory;
                k_2.c(factory);
                HlsMediaSource hlsSource = new HlsMediaSource.Factory(factory).a(J0_2.c(getUrl()));
                k_2.e(hlsSource, "createMediaSource(...)");
                getPlayer().J(hlsSource);
            }
        }
        // Stays visible until a state listener first sees state 3 and clears readyFlag.
        getProgressBar().setVisibility(View.VISIBLE);
        // Shared by both state listeners and starts true; whichever listener sees the ready state
        // first clears it, so the bar is hidden and the result set only once.
        T4.q_2 readyFlag = new T4.q_2();
        readyFlag.m = true;
        // Most callbacks forward to x1_2. W closes the task on any player error, and V registers
        // another PlaybackStateListener each time it fires.
        getPlayer().n(new v1_2.d_2() {

            @Override
            public void B(int value) {
                x1_2.p(this, value);
            }

            @Override
            public void C(boolean flag, int value) {
                x1_2.s(this, flag, value);
            }

            @Override
            public void E(boolean flag) {
                x1_2.i(this, flag);
            }

            @Override
            public void H(int value) {
            }

            @Override
            public void I(v1_2.b_2 commands) {
                x1_2.a(this, commands);
            }


            @Override
            public void L(U1_2 timeline, int reason) {
                k_2.f(timeline, "timeline");
            }

            @Override
            public void O(boolean flag) {
                x1_2.g(this, flag);
            }

            @Override
            public void P() {
                x1_2.v(this);
            }

            @Override
            public void Q(J0_2 mediaItem, int reason) {
                x1_2.j(this, mediaItem, reason);
            }


            @Override
            public void S(y_2 info) {
                x1_2.d(this, info);
            }

            @Override
            public void U(int state) {
            }

            @Override
            public void V(boolean flag, int reason) {
                // Each call adds another PlaybackStateListener; all of them share readyFlag, so
                // only the first to see state 3 acts.
                getPlayer().n(new PlaybackStateListener(readyFlag, I4Player.this));
            }


            // Runs for every player error, alongside the activity's own W; it always cancels the
            // result and removes the task.
            @Override
            public void W(r1_2 error) {
                k_2.f(error, "error");
                Toast.makeText(I4Player.this.getApplicationContext(), "Video not found or Playback failed! Please Choose another Link", 0).show();
                I4Player.this.setResult(Activity.RESULT_CANCELED);
                I4Player.this.finishAndRemoveTask();
            }


            @Override
            public void Z(boolean flag) {
            }


            @Override
            public void c(boolean flag) {
                x1_2.y(this, flag);
            }

            @Override
            public void c0(int width, int height) {
                x1_2.z(this, width, height);
            }

            @Override
            public void d0(T0_2 mediaMetadata) {
                x1_2.k(this, mediaMetadata);
            }

            @Override
            public void e0(v1_2 eventPlayer, v1_2.c_2 events) {
                x1_2.f(this, eventPlayer, events);
            }

            @Override
            public void g0(r1_2 error) {
                x1_2.r(this, error);
            }


            @Override
            public void h(Q1.e_2 cueGroup) {
                x1_2.b(this, cueGroup);
            }

            @Override
            public void j0(v1_2.e_2 oldPosition, v1_2.e_2 newPosition, int reason) {
                x1_2.u(this, oldPosition, newPosition, reason);
            }


            @Override
            public void k(int value) {
            }


            @Override
            public void l(List list) {
                x1_2.c(this, list);
            }

            @Override
            public void l0(Z1_2 tracks) {
                x1_2.B(this, tracks);
            }

            @Override
            public void m0(int value, boolean flag) {
                x1_2.e(this, value, flag);
            }

            @Override
            public void n0(boolean flag) {
                x1_2.h(this, flag);
            }


            @Override
            public void q(u1_2 playbackParameters) {
                k_2.f(playbackParameters, "playbackParameters");
            }

            @Override
            public void w(e2.F_2 videoSize) {
                x1_2.C(this, videoSize);
            }

            @Override
            public void x(z1.a_2 metadata) {
                x1_2.l(this, metadata);
            }
        });
        // Live TV plays at once. Other types look up the sanitized title, whose stored value has
        // the form "<title>:<position>", and with nothing stored the default "null" comes back.
        if (k_2.a(getType(), "live_tv")) {
            getPlayer().c(true);
        } else {
            setMediaTitle(new j_2("[^A-Za-z0-9]").c(getMediaTitle(), ""));
            String string = getSharedPrefs().getString(getMediaTitle(), "null");
            k_2.c(string);
            String[] parts = (String[]) l_2.p0(string, new String[]{":"}, false, 0, 6, null).toArray(new String[0]);
            // Example: "My Show" becomes "MyShow"; a stored "MyShow:125000" splits into "MyShow"
            // and "125000", the first part matches, so the player pauses and the dialog offers
            // 125000.
            if (parts[0].equals(getMediaTitle())) {
                getPlayer().c(false);
                showResumeDialog(Long.parseLong(parts[1]));
            } else {
                getPlayer().c(true);
            }
        }

        // Shares readyFlag with every PlaybackStateListener, so its one-time work does not repeat.
        getPlayer().n(new ReadyStateListener(readyFlag, this));
        // These branches replace the source set up earlier with one built from fixed header maps.
        // A referer containing "luluvdo" gets an HLS source on a new factory, which is also kept
        // in dataSourceFactoryHttp.
        if (l_2.G(this.referer, "luluvdo", false, 2, null)) {
            Map headers = C_2.e(q_2.a("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/134.0.0.0 Safari/537.36"), q_2.a("Accept-Language", "en-GB,en;q=0.5"));
            x_2.b_2 headerFactory = new x_2.b_2();
            headerFactory.e(headers);
            setDataSourceFactoryHttp(headerFactory);
            StringBuilder sb2 = new StringBuilder();
            sb2.append("mUrl-> ");
            sb2.append(getUrl());
            J0_2 mediaItem = J0_2.c(getUrl());
            k_2.e(mediaItem, "fromUri(...)");
            x_2.b_2 dataSourceFactoryHttp = getDataSourceFactoryHttp();
            HlsMediaSource source = new HlsMediaSource.Factory(dataSourceFactoryHttp).a(mediaItem);
            k_2.e(source, "createMediaSource(...)");
            getPlayer().J(source);
            getPlayer().e();
            getPlayer().c(true);
            getPlayerView().setPlayer(getPlayer());
        } else if (l_2.G(this.referer, "filemoon", false, 2, null)) {
            // Same steps as the branch above, but the factory is not stored in any field.
            Map headers = C_2.e(q_2.a("accept", "*/*"), q_2.a("accept-encoding", "identity;q=1, *;q=0"), q_2.a("accept-language", "en-GB,en;q=0.6"), q_2.a("connection", "keep-alive"), q_2.a("host", "s-delivery40.mxcontent.net"), q_2.a("range", "bytes=0-"), q_2.a("sec-ch-ua", "\"Chromium\";v=\"134\", \"Not:A-Brand\";v=\"24\", \"Brave\";v=\"134\""), q_2.a("sec-ch-ua-mobile", "?0"), q_2.a("sec-ch-ua-platform", "\"macOS\""), q_2.a("sec-fetch-dest", "video"), q_2.a("sec-fetch-mode", "cors"), q_2.a("sec-fetch-site", "cross-site"), q_2.a("sec-gpc", "1"), q_2.a("user-agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/134.0.0.0 Safari/537.36"));
            x_2.b_2 headerFactory = new x_2.b_2();
            headerFactory.e(headers);
            HlsMediaSource source = new HlsMediaSource.Factory(headerFactory).a(J0_2.c(getUrl()));
            k_2.e(source, "createMediaSource(...)");

            getPlayer().J(source);
            getPlayer().e();
            getPlayer().c(true);
            getPlayerView().setPlayer(getPlayer());
        } else if (l_2.G(getUrl(), "delivery", false, 2, null) && l_2.G(getUrl(), "mp4", false, 2, null)) {
            // Reached only for URLs containing both "delivery" and "mp4", which the content-type
            // block skipped; the source uses an l1.a_2.b_2 factory on the client from r4.b_2.b(),
            // with fixed headers and the i_2 extractors.
            Map headers = C_2.e(q_2.a("accept", "*/*"), q_2.a("accept-encoding", "identity;q=1, *;q=0"), q_2.a("accept-language", "en-GB,en;q=0.6"), q_2.a("connection", "keep-alive"), q_2.a("host", "s-delivery40.mxcontent.net"), q_2.a("origin", "https://mixdrop.sb"), q_2.a("range", "bytes=0-"), q_2.a("referer", "https://mixdrop.sb/"), q_2.a("sec-ch-ua", "\"Chromium\";v=\"134\", \"Not:A-Brand\";v=\"24\", \"Brave\";v=\"134\""), q_2.a("sec-ch-ua-mobile", "?0"), q_2.a("sec-ch-ua-platform", "\"macOS\""), q_2.a("sec-fetch-dest", "video"), q_2.a("sec-fetch-mode", "cors"), q_2.a("sec-fetch-site", "cross-site"), q_2.a("sec-gpc", "1"), q_2.a("user-agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/134.0.0.0 Safari/537.36"));
            z_2 client = r4.b_2.b();
            l1.a_2.b_2 clientFactory = new l1.a_2.b_2(client);
            clientFactory.c(headers);
            i_2 extractors = new i_2();
            J1.I_2 source = new J1.I_2.b_2(clientFactory, extractors).b(J0_2.c(getUrl()));
            k_2.e(source, "createMediaSource(...)");
            getPlayer().J(source);
            getPlayer().e();
            getPlayer().c(true);
            getPlayerView().setPlayer(getPlayer());


        } else {
            // No header branch matched, so the source chosen by content type is kept; a media
            // session is tied to the player through k1.a_2, e(true) is called on it, and the
            // player's e() is called.
            MediaSessionCompat mediaSessionCompat = new MediaSessionCompat(this, getPackageName());
            new k1.a_2(mediaSessionCompat).I(getPlayer());
            mediaSessionCompat.e(true);
            getPlayer().e();

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the position and pauses; any exception from reading or pausing the player is
        // swallowed.
        try {
            this.savedPosition = getPlayer().getCurrentPosition();
            getPlayer().c(false);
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
    public void q(u1_2 playbackParameters) {
        x1_2.n(this, playbackParameters);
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
        intent.setFlags(335544320);
        startActivity(intent);
        // Finishing here leaves only the relaunched instance running.
        finish();
    }

    public final void setMediaTitle(String str) {
        // Each setter passes its value to k_2.f before assigning it.
        k_2.f(str, "<set-?>");
        mediaTitle = str;
    }

    public final void setType(String str) {
        k_2.f(str, "<set-?>");
        type = str;
    }

    public final void setUrl(String str) {
        k_2.f(str, "<set-?>");
        url = str;
    }

    public final void setPlayer(K1_2 newPlayer) {
        k_2.f(newPlayer, "<set-?>");
        player = newPlayer;
    }

    public final void setPlayerView(PlayerView playerView2) {
        k_2.f(playerView2, "<set-?>");
        this.playerView = playerView2;
    }

    public final void setSharedPrefs(SharedPreferences sharedPreferences) {
        k_2.f(sharedPreferences, "<set-?>");
        this.sharedPrefs = sharedPreferences;
    }

    public final void setProgressBar(ProgressBar progressBar2) {
        k_2.f(progressBar2, "<set-?>");
        this.progressBar = progressBar2;
    }

    public final void setTrackSelector(I_2 selector) {
        k_2.f(selector, "<set-?>");
        this.trackSelector = selector;
    }

    @Override
    public void w(e2.F_2 videoSize) {
        x1_2.C(this, videoSize);
    }

    @Override
    public void x(z1.a_2 metadata) {
        x1_2.l(this, metadata);
    }

    public final void setDataSourceFactoryHttp(x_2.b_2 factory) {
        k_2.f(factory, "<set-?>");
        this.dataSourceFactoryHttp = factory;
    }

    static {
        // These strings form the contract with whatever launches the activity; renaming one breaks
        // callers that still use the old key.
        Companion = new Companion(null);
        URL_KEY = "xPlayer.URL";
        POSITION_KEY = "xPlayer.POSITION";
        COOKIE_KEY = "xPlayer.COOKIE";
        TITLE_KEY = "xPlayer.TITLE";
        REFERER_KEY = "xplayer.REFERER";
        TYPE_KEY = "xplayer.type";
    }

    /**
     * Holds no state; the constructor taking a T4.g_2 only delegates to the private one.
     */
    public static final class Companion {
        private Companion() {

        }

        public Companion(T4.g_2 marker) {
            this();
        }
    }

}
