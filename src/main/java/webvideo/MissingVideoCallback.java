/*
 * Callback run when the page check finds no video element. It ends the scrape by posting
 * completion through VideoScraper, then logs the failure. invoke adapts it to a no-argument Kotlin
 * function returning Unit.
 */
package webvideo;

import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import resolver.StreamResolver;

final class MissingVideoCallback extends Lambda implements Function0 {
    final StreamResolver.ResolveCallback val$callback;

    MissingVideoCallback(StreamResolver.ResolveCallback callback) {
        super(0);
        this.val$callback = callback;
    }

    public final void reportMissing() {
        // submitFinish also sets videoDetected, and that flag halts both the play-click loop and
        // the RetryLoader chain.
        VideoScraper.submitFinish(VideoScraper.INSTANCE, this.val$callback);
        Log.e("fetch", "Video element not found. Task failed.");
    }

    @Override
    public Object invoke() {
        reportMissing();
        return Unit.INSTANCE;
    }
}
