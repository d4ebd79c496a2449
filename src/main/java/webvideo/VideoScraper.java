/*
 * Drives a hidden WebView that loads a page and tries to extract a playable video URL, then
 * reports to a StreamResolver.ResolveCallback on the main thread. extractVideo resets the shared
 * static flags, builds and configures the WebView, and attaches it to the activity when given one.
 * It then installs VideoWebViewClient and schedules RetryLoader. The flags are process-wide
 * statics, so only one extraction is tracked at a time. Setting videoDetected stops both the click
 * loop and the retries, and static bridge methods let the helper classes reach the private
 * instance methods.
 */
package webvideo;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.ArrayList;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import resolver.StreamResolver;

public final class VideoScraper {
    /**
     * Sole instance; the constructor is private, and the bridge methods take it as their first
     * argument.
     */
    public static final VideoScraper INSTANCE = new VideoScraper();
    /**
     * Delay before each RetryLoader run, in milliseconds (35000).
     */
    private static final int TIMEOUT_MS;
    /**
     * Number of reloads RetryLoader makes before giving up (3).
     */
    private static final int MAX_RETRIES;
    /**
     * Main-looper handler, so the click timers and their evaluateJavascript calls run on the UI
     * thread.
     */
    private static final Handler mainHandler;
    /**
     * Set once a link is found or the task finishes. It is checked by the click loop, RetryLoader
     * and shouldInterceptRequest to stop further work.
     */
    private static boolean videoDetected;
    /**
     * Makes onPageFinished run its video check and link extraction only once per extraction.
     */
    private static boolean pageChecked;
    private static boolean clickAllowed;

    private VideoScraper() {}

    /**
     * Delivery is posted to the main looper so onResolved runs on the UI thread even when the link
     * came from shouldInterceptRequest, which WebView calls off the UI thread.
     */
    private final void postModels(ArrayList list, StreamResolver.ResolveCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> deliverModels(callback, list));
    }

    private static final void deliverModels(StreamResolver.ResolveCallback $onTaskCompleted, ArrayList $jModels) {
        Intrinsics.checkNotNullParameter($onTaskCompleted, "$onTaskCompleted");
        Intrinsics.checkNotNullParameter($jModels, "$jModels");
        $onTaskCompleted.onResolved($jModels, false);
    }

    /**
     * The flag is set before onDone is posted, so timers that check it stop even when no video was
     * found.
     */
    private final void finishTask(StreamResolver.ResolveCallback callback) {
        videoDetected = true;
        new Handler(Looper.getMainLooper()).post(() -> notifyTaskDone(callback));
    }

    private static final void notifyTaskDone(StreamResolver.ResolveCallback $onTaskCompleted) {
        Intrinsics.checkNotNullParameter($onTaskCompleted, "$onTaskCompleted");
        $onTaskCompleted.onDone();
    }

    /**
     * Waits 2000 ms, then starts the click loop. The script dispatches mousedown, mouseup and
     * click on the '.vjs-big-play-button' element, or logs and returns if it is absent.
     */
    private final void clickPlayButtonDelayed(WebView view) {
        mainHandler.postDelayed(() -> runClickScript(view, "\n        javascript:(function() { \n            function clickPlayButton() {\n                let elem = document.querySelector('.vjs-big-play-button');\n\n                if (!elem) {\n                    console.log(\"Play button not found\");\n                    return;\n                }\n\n                console.log(\"Play button found:\", elem.outerHTML);\n\n                function triggerEvent(type) {\n                    let event = new MouseEvent(type, { \n                        bubbles: true, \n                        cancelable: true, \n                        view: window\n                    });\n                    elem.dispatchEvent(event);\n                }\n\n                triggerEvent('mousedown');\n                triggerEvent('mouseup');\n                triggerEvent('click');\n\n                console.log('Clicked play button');\n            }\n            clickPlayButton();\n        })()\n    "), 2000L);
    }

    private static final void runClickScript(WebView $webView, String $jsCode) {
        Intrinsics.checkNotNullParameter($webView, "$webView");
        Intrinsics.checkNotNullParameter($jsCode, "$jsCode");
        evaluateClickLoop($webView, $jsCode);
    }

    // Keeps simulating clicks every 500 ms until a video has been detected.
    private static final void evaluateClickLoop(WebView view, String script) {
        // The flag is checked at the start of each round, so once any path sets videoDetected the
        // next scheduled round does nothing and no further round is posted.
        if (!videoDetected) {
            view.evaluateJavascript(script, result -> logClickResult(result));
            // Rescheduling goes through repeatClick, which re-enters this method. With the 2000 ms
            // start, rounds run at 2.0, 2.5, 3.0 s and so on until detection.
            mainHandler.postDelayed(() -> repeatClick(view, script), 500L);
        }
    }

    private static final void logClickResult(String result) {
        new StringBuilder().append("User click simulated: ").append(result);
    }

    private static final void repeatClick(WebView $webView, String $jsCode) {
        Intrinsics.checkNotNullParameter($webView, "$webView");
        Intrinsics.checkNotNullParameter($jsCode, "$jsCode");
        evaluateClickLoop($webView, $jsCode);
    }

    /**
     * These static bridges take INSTANCE and forward to private instance methods for the callback
     * and client classes.
     */
    public static final void checkVideoPresent(VideoScraper scraper, WebView view, Function0<Unit> onSuccess, Function0<Unit> onError) {
        scraper.checkVideoElement(view, onSuccess, onError);
    }

    public static final void destroyView(VideoScraper scraper, WebView view) {
        scraper.destroyOnMainThread(view);
    }

    public static final int getMaxRetries() {
        return MAX_RETRIES;
    }

    public static final int getTimeoutMs() {
        return TIMEOUT_MS;
    }

    public static final boolean isPageChecked() {
        return pageChecked;
    }

    public static final boolean isVideoDetected() {
        return videoDetected;
    }

    public static final void submitModels(VideoScraper scraper, ArrayList list, StreamResolver.ResolveCallback callback) {
        scraper.postModels(list, callback);
    }

    public static final void submitFinish(VideoScraper scraper, StreamResolver.ResolveCallback callback) {
        scraper.finishTask(callback);
    }

    public static final void setClickAllowed(boolean allowed) {
        clickAllowed = allowed;
    }

    public static final void setPageChecked(boolean checked) {
        pageChecked = checked;
    }

    public static final void setVideoDetected(boolean detected) {
        videoDetected = detected;
    }

    public static final void clickPlayButton(VideoScraper scraper, WebView view) {
        scraper.clickPlayButtonDelayed(view);
    }

    /**
     * Asks the page whether any video element exists; the answer arrives asynchronously in
     * onVideoCheckResult.
     */
    private final void checkVideoElement(WebView view, Function0<Unit> onSuccess, Function0<Unit> onError) {
        view.evaluateJavascript("\n        javascript:(function() { \n            let videoElement = document.querySelector('video');\n            return videoElement ? \"FOUND\" : \"NOT_FOUND\";\n        })()\n    ", result -> onVideoCheckResult(onSuccess, onError, result));
    }

    private static final void onVideoCheckResult(Function0<Unit> $onSuccess, Function0<Unit> $onError, String result) {
        Intrinsics.checkNotNullParameter($onSuccess, "$onSuccess");
        Intrinsics.checkNotNullParameter($onError, "$onError");
        new StringBuilder().append("Video check result: ").append(result);
        // evaluateJavascript returns the value JSON-encoded, so a hit arrives with its quotes and
        // is compared as such. NOT_FOUND, null or any other reply goes to onError.
        if (Intrinsics.areEqual(result, "\"FOUND\"")) {
            $onSuccess.invoke();
        } else {
            $onError.invoke();
        }
    }

    /**
     * Posted to the main looper because WebView must be stopped and destroyed on the UI thread,
     * while callers such as shouldInterceptRequest run elsewhere.
     */
    private final void destroyOnMainThread(WebView view) {
        new Handler(Looper.getMainLooper()).post(() -> stopAndDestroy(view));
    }

    private static final void stopAndDestroy(WebView $webView) {
        Intrinsics.checkNotNullParameter($webView, "$webView");
        $webView.stopLoading();
        $webView.destroy();
    }

    /**
     * Casts the context to Activity and adds the view to its content root; extractVideo calls this
     * only after confirming the context is an Activity.
     */
    private static final void attachToActivity(Context $context, WebView $webView) {
        Intrinsics.checkNotNullParameter($context, "$context");
        Intrinsics.checkNotNullParameter($webView, "$webView");
        ((ViewGroup) ((Activity) $context).findViewById(android.R.id.content)).addView($webView);
    }

    public final void extractVideo(String webUrl, Context context, StreamResolver.ResolveCallback onTaskCompleted) {
        Intrinsics.checkNotNullParameter(webUrl, "webUrl");
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(onTaskCompleted, "onTaskCompleted");
        // Resets the shared flags so a finished extraction's state does not suppress this one's
        // page check, click loop and retries.
        videoDetected = false;
        pageChecked = false;
        clickAllowed = true;
        WebView view = new WebView(context);
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // A desktop browser user agent, also sent as an explicit header on the first load.
        settings.setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/134.0.0.0 Safari/537.36");
        settings.setDatabaseEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccess(false);
        // Lets page media start without a real user gesture, so scripted playback is not blocked.
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Web contents debugging is enabled only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // The view stays invisible even when attached, so the page renders without being shown.
        view.setVisibility(View.INVISIBLE);
        view.setWebChromeClient(new LogChromeClient());
        Activity activity = null;
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(view, false);
        // With a non-Activity context the view is never attached and loads detached.
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        if (activity != null) {
            activity.runOnUiThread(() -> attachToActivity(context, view));
        }
        int[] attempts = {0};
        // The no-argument Handler binds to the calling thread's looper, so extractVideo must run
        // on a looper thread, and the retry runnable runs there.
        Handler handler = new Handler();
        RetryLoader retryLoader = new RetryLoader(attempts, view, webUrl, handler, onTaskCompleted);
        // The last argument is the script that reads MDCore.wurl; VideoWebViewClient runs it after
        // the page's eval script, once the page finishes.
        view.setWebViewClient(new VideoWebViewClient(view, onTaskCompleted, webUrl, "javascript:(function() {\n    try {\n        if (typeof MDCore !== 'undefined' && MDCore.wurl) {\n            return MDCore.wurl;\n        } else {\n            return \"wurl not found\";\n        }\n    } catch (e) {\n        return \"Error accessing wurl: \" + e.message;\n    }\n})();"));
        view.loadUrl(webUrl, MapsKt.mapOf(TuplesKt.to("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/134.0.0.0 Safari/537.36")));
        // The first watchdog run fires TIMEOUT_MS, 35 s, after the load starts.
        handler.postDelayed(retryLoader, TIMEOUT_MS);
    }

    static {
        TIMEOUT_MS = 35000;
        MAX_RETRIES = 3;
        mainHandler = new Handler(Looper.getMainLooper());
        clickAllowed = true;
    }
}
