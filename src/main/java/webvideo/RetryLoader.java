/*
 * A watchdog for one scrape, posted on a Handler after the first load. While the shared
 * videoDetected flag is false it reloads the URL and reposts itself. The attempt count lives in a
 * one-element array created by extractVideo, so each run sees the previous run's increment. At the
 * limit it destroys the WebView and reports completion.
 */
package webvideo;

import android.os.Handler;
import android.webkit.WebView;

import resolver.StreamResolver;

public final class RetryLoader implements Runnable {
    final int[] val$attempts;
    final WebView val$view;
    final String val$url;
    final Handler val$handler;
    final StreamResolver.ResolveCallback val$callback;

    RetryLoader(int[] attempts, WebView view, String url, Handler handler, StreamResolver.ResolveCallback callback) {
        this.val$attempts = attempts;
        this.val$view = view;
        this.val$url = url;
        this.val$handler = handler;
        this.val$callback = callback;
    }

    // Reloads the page until a video is found or the retry limit is reached.
    @Override
    public void run() {
        // Once a video is detected the runnable does nothing and is not reposted, which ends the
        // chain.
        if (!VideoScraper.isVideoDetected()) {
            // With MAX_RETRIES 3 and a 35000 ms timeout, runs fire at about 35, 70 and 105 s and
            // reload (attempts 1, 2, 3). The run at 140 s finds 3 < 3 false and gives up.
            if (this.val$attempts[0] < VideoScraper.getMaxRetries()) {
                int[] attempts = this.val$attempts;
                attempts[0] = attempts[0] + 1;
                new StringBuilder().append("Retrying... Attempt: ").append(this.val$attempts[0]);
                // pageChecked is not reset here, so onPageFinished skips its checks on reloaded
                // pages and only request interception can spot a video then.
                this.val$view.loadUrl(this.val$url);
                this.val$handler.postDelayed(this, VideoScraper.getTimeoutMs());
            } else {
                VideoScraper scraper = VideoScraper.INSTANCE;
                VideoScraper.destroyView(scraper, this.val$view);
                VideoScraper.submitFinish(scraper, this.val$callback);
            }
        }
    }
}
