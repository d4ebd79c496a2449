package app.media;

import com.zalvonor.App;

/**
 * The app's settings: server addresses, feed URLs, the favourite-entry template and intent keys.
 * Every address derives from {@link #baseUrl}, the content server, which points at this machine;
 * {@link App#initDefaults()} fills the others from it.
 */
public class XmlTemplates {
    public static String baseUrl = "http://127.0.0.1:8089";
    public static String MAIN_CATEGORY_URL;
    public static String TOONS_FEED;
    public static String CONCERTS_FEED;
    public static String adultCategoriesUrl;
    public static String categoriesUrl;
    public static String docsCategoriesUrl;
    public static String titlesUrl;
    public static String posterBaseUrl;
    public static String catchUpHost;
    public static String embedHost;
    public static String tmdbApiUrl;
    public static String tmdbApiKey = "local-key";
    public static String debridHostsUrl;
    // Real-Debrid's REST API (torrents, unrestrict), ending in '/'.
    public static String debridApiUrl;
    public static String remoteConfigUrl;

    // Live TV: a category whose title holds premiumTag needs a token that the token server accepts.
    public static String premiumTag = "Premium";
    public static String token = "0000";
    public static String tokenUrlPrefix;
    public static String tokenUrlSuffix = "";

    // Real-Debrid signed in.
    public static boolean isLoggedIn = false;

    public static final String EXTRA_URL = "webview.URL";
    public static final String EXTRA_TITLE = "webview.TITLE";

    // One favourite entry; TITLES, ARRAYS (the <link> elements) and THUMBS are replaced.
    public static String template = "<item><title>TITLES</title>ARRAYS<thumbnail>THUMBS</thumbnail></item>";

    // XPlayerActivity's test stream (a progressive MP4).
    public static String sampleStreamUrl;

    static {
        App.initDefaults();
    }
}
