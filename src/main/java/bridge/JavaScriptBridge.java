package bridge;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.zalvonor.player.PlayerActivity;

import app.media.XmlTemplates;

/**
 * Exposed to the page in WebViewActivity as "JSInterface": the script it injects calls startVideo
 * with the source of the video the user clicked.
 */
public class JavaScriptBridge {
    private final Activity activity;

    public JavaScriptBridge(Activity activity) {
        this.activity = activity;
    }

    /** Plays videoUrl in the chosen player, under the page's title. Runs on the page's thread. */
    @JavascriptInterface
    public void startVideo(String videoUrl) {
        if (videoUrl == null || videoUrl.isEmpty()) {
            return;
        }
        String title = activity.getIntent().getStringExtra(XmlTemplates.EXTRA_TITLE);
        activity.runOnUiThread(() -> {
            if (!PlayerActivity.openPlayer(activity, videoUrl, title, null, null)) {
                Toast.makeText(activity, "The chosen player is not installed", Toast.LENGTH_LONG).show();
            }
        });
    }
}
