/*
 * A Chrome client that reads each page console message and returns true, marking it handled so
 * WebView does not pass it to its own logging.
 */
package webvideo;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import kotlin.jvm.internal.Intrinsics;

public final class LogChromeClient extends WebChromeClient {
    LogChromeClient() {
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        Intrinsics.checkNotNullParameter(consoleMessage, "consoleMessage");
        consoleMessage.message();
        return true;
    }
}
