/*
 * Callback run when the page check finds a video element. It starts VideoScraper's delayed,
 * repeating play-button click on the captured WebView, and invoke wraps it as a Kotlin Function0.
 */
package webvideo;

import android.webkit.WebView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class PlayClickCallback extends Lambda implements Function0 {
    final WebView val$view;

    PlayClickCallback(WebView view) {
        super(0);
        this.val$view = view;
    }

    public final void clickPlay() {
        VideoScraper.clickPlayButton(VideoScraper.INSTANCE, this.val$view);
    }

    @Override
    public Object invoke() {
        clickPlay();
        return Unit.INSTANCE;
    }
}
