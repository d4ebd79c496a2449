// Stand-in for the device's browser engine behind android.webkit.WebView (not rebuilt): loads pages, runs no script.
package standin;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Registered for every run in robolectric.properties. On loadUrl it does what a browser's loader does:
 * tells the client the page started, offers the page's own request to shouldInterceptRequest, fetches
 * the page over HTTP off the main thread, asks the client's shouldInterceptRequest for each resource
 * the page names (src of video, source, iframe, script, img, in document order) and reports
 * onLoadResource, then tells the client the page finished. With no
 * script engine, evaluateJavascript answers "null". A destroyed view loads nothing more.
 */
@Implements(WebView.class)
public class StandInWebView extends ShadowWebView {
    private static final OkHttpClient HTTP = new OkHttpClient();
    private final Handler main = new Handler(Looper.getMainLooper());
    @RealObject
    private WebView view;
    private String title;

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        WebViewClient client = getWebViewClient();
        if (client == null || wasDestroyCalled() || !url.startsWith("http")) {
            return;
        }
        client.onPageStarted(view, url, null);
        // The page's own request is offered first, as a browser's loader does.
        client.shouldInterceptRequest(view, request(url, true));
        Request request = new Request.Builder().url(url).headers(Headers.of(headers == null ? Collections.emptyMap() : headers)).build();
        new Thread(() -> {
            String html = "";
            try (Response response = HTTP.newCall(request).execute()) {
                html = response.body().string();
            } catch (IOException e) {
                // The page failed to load: it finishes empty, as a browser shows an error page.
            }
            Document page = Jsoup.parse(html, url);
            main.post(() -> show(client, url, page));
        }).start();
    }

    private void show(WebViewClient client, String url, Document page) {
        for (Element element : page.select("video[src], source[src], iframe[src], script[src], img[src]")) {
            if (wasDestroyCalled()) {
                return;
            }
            String resource = element.absUrl("src");
            client.shouldInterceptRequest(view, request(resource, false));
            client.onLoadResource(view, resource);
        }
        if (!wasDestroyCalled()) {
            title = page.title();
            client.onPageFinished(view, url);
        }
    }

    @Implementation
    @Override
    protected String getTitle() {
        return title;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        if (callback != null) {
            main.post(() -> callback.onReceiveValue("null"));
        }
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return mainFrame;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
