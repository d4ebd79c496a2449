/*
 * Process-wide application object that holds the shared request queue and the device type, and
 * builds the configuration's server addresses. onCreate stores the instance that getInstance
 * returns and decides whether the device is a TV. initDefaults derives every endpoint from
 * XmlTemplates.baseUrl at the moment it runs.
 */
package com.zalvonor;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import androidx.core.content.ContextCompat;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import app.media.XmlTemplates;

public class App extends Application {
    private static App instance;
    private RequestQueue requestQueue;

    /** True on a TV (leanback) device; Rd_Login then uses its TV layout. */
    public static boolean isTelevision;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first so getInstance and the shared queue work for anything started afterwards;
        // before this runs getInstance returns null.
        instance = this;
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // Either signal counts: a television UI mode or the leanback feature makes the device a
        // TV.
        isTelevision = (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                || getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    /** Starts the app's foreground service ({@link ProxyService}) with its notification. */
    public void startProxyService() {
        ContextCompat.startForegroundService(this, new Intent(this, ProxyService.class));
    }

    public static App getInstance() {
        return instance;
    }

    /** The one Volley queue every network screen shares. */
    public RequestQueue getRequestQueue() {
        // The queue is built on first use and then reused, so all requests share one Volley queue.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }

    /** Points every server address of the static config at {@link XmlTemplates#baseUrl}. */
    public static void initDefaults() {
        String base = XmlTemplates.baseUrl;
        XmlTemplates.MAIN_CATEGORY_URL = base + "/api/shows/categories.xml";
        XmlTemplates.TOONS_FEED = base + "/api/toons/categories.xml";
        XmlTemplates.CONCERTS_FEED = base + "/api/concerts/categories.xml";
        XmlTemplates.adultCategoriesUrl = base + "/api/adult/categories.xml";
        XmlTemplates.categoriesUrl = base + "/api/live/categories.xml";
        XmlTemplates.docsCategoriesUrl = base + "/api/docs/categories.xml";
        XmlTemplates.titlesUrl = base + "/api/standup/titles.xml";
        XmlTemplates.posterBaseUrl = base + "/tmdb/t/p/w500";
        XmlTemplates.tokenUrlPrefix = base + "/token/check?token=";
        XmlTemplates.catchUpHost = base + "/srstop";
        XmlTemplates.embedHost = base + "/vidsrc/embed/";
        XmlTemplates.tmdbApiUrl = base + "/tmdb/3/";
        XmlTemplates.debridHostsUrl = base + "/rd/rest/1.0/hosts";
        XmlTemplates.debridApiUrl = base + "/rd/rest/1.0/";
        XmlTemplates.remoteConfigUrl = base + "/config/remote.json";
        XmlTemplates.sampleStreamUrl = base + "/media/sample.mp4";
        common.AppGlobals.feedUrl = base + "/api/players.xml";
        config.Urls.categoryFeed = base + "/api/movies/categories.xml";
        api.ApiConstants.DEVICE_CODE_URL = base + "/rd/oauth/v2/device/code?client_id=X245A4XAIBGVM&new_credentials=yes";
        api.ApiConstants.CREDENTIALS_URL = base + "/rd/oauth/v2/device/credentials?client_id=X245A4XAIBGVM&code=";
        api.ApiConstants.TOKEN_URL = base + "/rd/oauth/v2/token";
    }
}
