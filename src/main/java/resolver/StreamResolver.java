package resolver;

import java.util.ArrayList;

import model.ResolvedSource;

/**
 * Contract of the stream resolvers (webvideo.VideoScraper): a hoster page either yields its streams
 * or ends with none.
 */
public final class StreamResolver {
    private StreamResolver() {
    }

    public interface ResolveCallback {
        /** The streams found on the page; multiple is true when the user has to choose one. */
        void onResolved(ArrayList<ResolvedSource> list, boolean multiple);

        /** The page gave no stream. */
        void onDone();
    }
}
