package resolver;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.media.XmlTemplates;
import callbacks.LoadCallback;
import common.PageFetcher;

/**
 * Turns a TMDB movie id into a playable stream. The embed page XmlTemplates.embedHost + id holds
 * the player frame; the frame's page names the stream in its player setup ({@code file: "..."}).
 * The result is [0] the frame page (sent as referer) and [1] the stream URL. Both callbacks
 * arrive on the main thread.
 */
public class LinkResolver {

    public interface ResolverCallback {
        void onError(String reason);

        void onResolved(List<String> results);
    }

    private static final Pattern FILE = Pattern.compile("file\\s*:\\s*[\"']([^\"']+)[\"']");

    public void resolve(String key, final ResolverCallback callback) {
        final String embedUrl = XmlTemplates.embedHost + key;
        PageFetcher.fetch(embedUrl, new LoadCallback() {
            @Override
            public void onSuccess(String body) {
                Element frame = Jsoup.parse(body, embedUrl).selectFirst("iframe[src]");
                if (frame == null) {
                    callback.onError("No player frame in " + embedUrl);
                    return;
                }
                final String page = frame.absUrl("src");
                PageFetcher.fetch(page, new LoadCallback() {
                    @Override
                    public void onSuccess(String html) {
                        Matcher matcher = FILE.matcher(html);
                        if (!matcher.find()) {
                            callback.onError("No stream in " + page);
                            return;
                        }
                        try {
                            String stream = new URL(new URL(page), matcher.group(1)).toString();
                            callback.onResolved(Arrays.asList(page, stream));
                        } catch (Exception e) {
                            callback.onError("Bad stream address in " + page);
                        }
                    }

                    @Override
                    public void onError(String message) {
                        callback.onError(message);
                    }
                });
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }
}
