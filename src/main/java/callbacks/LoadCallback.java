package callbacks;

/**
 * Answer of a {@link common.PageFetcher} request, delivered on the main thread.
 */
public interface LoadCallback {
    void onSuccess(String body);

    void onError(String message);
}
