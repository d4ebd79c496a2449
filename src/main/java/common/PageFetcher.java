package common;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.zalvonor.App;

import callbacks.LoadCallback;

/**
 * Fetches a page (XML feed, HTML or JSON) off the main thread with the app's Volley queue and hands
 * the body to a {@link LoadCallback} on the main thread. Every fetch form does the same GET.
 */
public class PageFetcher {

    public PageFetcher(Context context, String url) {
    }

    public static void fetch(String url, LoadCallback callback) {
        StringRequest request = new StringRequest(Request.Method.GET, url,
                body -> callback.onSuccess(body == null ? "" : body),
                error -> callback.onError(error.toString()));
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1f));
        request.setShouldCache(false);
        App.getInstance().getRequestQueue().add(request);
    }

    public static void fetchDirect(String url, LoadCallback callback) {
        fetch(url, callback);
    }

    public static void fetchHtml(String url, LoadCallback callback) {
        fetch(url, callback);
    }

    public static void fetchJson(String url, LoadCallback callback) {
        fetch(url, callback);
    }

    public static void fetchSeasons(String url, LoadCallback callback) {
        fetch(url, callback);
    }

    public static void fetchEpisodes(String url, LoadCallback callback) {
        fetch(url, callback);
    }

    public void load(String url, LoadCallback callback) {
        fetch(url, callback);
    }
}
