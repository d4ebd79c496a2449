/*
 * A WebView client that extracts a video URL by two routes and reports it through the resolve
 * callback. On the first finished page it checks for a video element, which starts the play-click
 * loop or fails the task. Alongside that it runs the page's eval script and then the wurl script
 * to read a link. Separately, a request whose URL contains ".mp4" is taken as the video while none
 * is detected yet. Both routes set videoDetected, destroy the WebView and post the result;
 * navigation away from the target is refused and one host's requests are blanked.
 */
package webvideo;

import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import model.ResolvedSource;
import resolver.StreamResolver;

public final class VideoWebViewClient extends WebViewClient {
    final WebView val$webView;
    final StreamResolver.ResolveCallback val$callback;
    final String val$url;
    final String val$wurlScript;

    /**
     * Whatever the page's eval script returned, the wurl script runs next, and its reply goes to
     * extractLink.
     */
    private static final void evaluateWurl(WebView view, String getWurlScript, WebView $webView, StreamResolver.ResolveCallback $onTaskCompleted, String result) {
        Intrinsics.checkNotNullParameter(getWurlScript, "$getWurlScript");
        Intrinsics.checkNotNullParameter($webView, "$webView");
        Intrinsics.checkNotNullParameter($onTaskCompleted, "$onTaskCompleted");
        view.evaluateJavascript(getWurlScript, wurlResult -> extractLink($webView, $onTaskCompleted, wurlResult));
    }

    private static final void extractLink(WebView $webView, StreamResolver.ResolveCallback $onTaskCompleted, String rawLink) {
        Intrinsics.checkNotNullParameter($webView, "$webView");
        Intrinsics.checkNotNullParameter($onTaskCompleted, "$onTaskCompleted");
        // Stays null unless the reply passes every check below, which routes it to the error log.
        String link = null;
        // The wurl script answers "wurl not found" or "Error accessing wurl: ..." when the page has no
        // MDCore.wurl; neither is a link.
        if (rawLink != null && !rawLink.equals("null") && !rawLink.contains("wurl not found") && !rawLink.contains("Error accessing wurl")) {
            // JavaScript results arrive JSON-quoted; protocol-relative links get an https scheme.
            String trimmed = StringsKt.removeSurrounding(rawLink, "\"");
            if (trimmed != null) {
                // A value starting with "//" gets "https:" prepended; a value with any other start
                // is used unchanged.
                link = StringsKt.startsWith(trimmed, "//", false) ? "https:" + trimmed : trimmed;
            }
        }
        if (link != null) {
            new StringBuilder().append("Found video link: ").append(link);
            ResolvedSource source = new ResolvedSource();
            source.setUrl(link);
            source.setQuality("Normal");
            ArrayList list = new ArrayList();
            list.add(source);
            // The flag is set before the view is destroyed so the click loop, RetryLoader and the
            // .mp4 interceptor all stop.
            VideoScraper.setVideoDetected(true);
            VideoScraper scraper = VideoScraper.INSTANCE;
            VideoScraper.destroyView(scraper, $webView);
            VideoScraper.submitModels(scraper, list, $onTaskCompleted);
        } else {
            Log.e("ExtractedVideoLink", "Error or No video link found: " + link);
        }
    }

    VideoWebViewClient(WebView webView, StreamResolver.ResolveCallback callback, String url, String wurlScript) {
        super();
        this.val$webView = webView;
        this.val$callback = callback;
        this.val$url = url;
        this.val$wurlScript = wurlScript;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // pageChecked limits this block to the first onPageFinished of an extraction; later loads,
        // including RetryLoader reloads, skip it.
        if (!VideoScraper.isPageChecked()) {
            VideoScraper.setPageChecked(true);
            VideoScraper scraper = VideoScraper.INSTANCE;
            WebView targetView = this.val$webView;
            // The existence check and the eval-then-wurl chain run concurrently. A found element
            // starts the click loop, and an absent one ends the task through MissingVideoCallback.
            VideoScraper.checkVideoPresent(scraper, targetView, new PlayClickCallback(targetView), new MissingVideoCallback(this.val$callback));
            if (view != null) {
                // Runs the first inline script whose text begins with the
                // eval(function(p,a,c,k,e,d) header, which sets up the MDCore fields that the wurl
                // script reads.
                view.evaluateJavascript("javascript:(function() {\n    try {\n        console.log(\"Searching for obfuscated eval...\");\n        var scripts = document.getElementsByTagName('script');\n        for (var i = 0; i < scripts.length; i++) {\n            var content = scripts[i].innerHTML.trim();\n            if (content.startsWith(\"eval(function(p,a,c,k,e,d)\")) {\n                console.log(\"Found eval script at index \" + i);\n                eval(content); // Run the eval to initialize MDCore fields\n                return \"Eval executed successfully.\";\n            }\n        }\n        return \"Eval script not found.\";\n    } catch (e) {\n        return \"Eval error: \" + e.message;\n    }\n})()", evalResult -> evaluateWurl(view, this.val$wurlScript, this.val$webView, this.val$callback, evalResult));
            }
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        Intrinsics.checkNotNullParameter(handler, "handler");
        Intrinsics.checkNotNullParameter(error, "error");
        new StringBuilder().append("SSL Error: ").append(error);
        // Cancelling refuses the page when its certificate check fails, leaving it unloaded.
        handler.cancel();
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // String.valueOf turns a missing request into the text "null", so the contains checks
        // below never receive null.
        String url = String.valueOf(request != null ? request.getUrl() : null);
        new StringBuilder().append("Intercepted URL: ").append(url);
        // Requests to this host get an empty text/plain response instead of reaching the network.
        if (StringsKt.contains(url, "chekrilsoumpoab.net", false)) {
            new StringBuilder().append("Blocked request to: ").append(url);
            return new WebResourceResponse("text/plain", "utf-8", null);
        }
        // Any URL containing ".mp4", even only in its query, counts as the video once no other
        // route has set the flag.
        if (StringsKt.contains(url, ".mp4", false) && !VideoScraper.isVideoDetected()) {
            VideoScraper.setVideoDetected(true);
            VideoScraper.setClickAllowed(false);
            VideoScraper scraper = VideoScraper.INSTANCE;
            // Destruction is posted to the main looper from this background thread, and the result
            // is posted the same way.
            VideoScraper.destroyView(scraper, this.val$webView);
            ResolvedSource source = new ResolvedSource();
            source.setUrl(url);
            source.setQuality("Normal");
            VideoScraper.submitModels(scraper, CollectionsKt.arrayListOf(source), this.val$callback);
        }
        // Returning the default response lets the request, including a matched .mp4 one, load
        // normally.
        return super.shouldInterceptRequest(view, request);
    }

    // Blocks navigation to anything other than the requested page or the video host.
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = String.valueOf(request != null ? request.getUrl() : null);
        new StringBuilder().append("Attempted to open new tab: ").append(url);
        // Returning true cancels the navigation, so only the exact target URL or a URL containing
        // the video host's name fragment may load.
        return !Intrinsics.areEqual(url, this.val$url) && !StringsKt.contains(url, "mixdrop", false);
    }
}
