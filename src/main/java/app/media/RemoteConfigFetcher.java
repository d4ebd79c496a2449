/*
 * Loads a JSON value from Firebase Remote Config and turns it into a list of API URLs and a map of
 * referers for a caller's callback. The constructor sets a zero minimum fetch interval; fetch then
 * starts fetchAndActivate, and handleConfigResult parses the "dlhd_players" string once that task
 * completes. The callback runs only when both the fetch and the parsing succeed. On either failure
 * the error is logged and shown as a toast instead, so the caller gets no call at all.
 */
package app.media;

import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfigFetcher {

    private final com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig;
    private final Context context;
    public RemoteConfigFetcher(Context context) {
        this.context = context;
        this.remoteConfig = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();

        // A zero interval means each fetch asks the server rather than being served from the
        // cached values.
        FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(0L)
                .build();

        // The returned task is not awaited, so a fetch started right after construction is not
        // ordered after these settings.
        remoteConfig.setConfigSettingsAsync(settings);
    }

    private void handleConfigResult(ConfigCallback callback, com.google.android.gms.tasks.Task<Boolean> task) {
        if (task.isSuccessful()) {
            String jsonString = remoteConfig.getString("dlhd_players");

            try {
                JSONObject json = new JSONObject(jsonString);

                List<String> apiUrls = new ArrayList<>();
                Map<String, String> referers = new HashMap<>();

                // getJSONArray and getJSONObject throw JSONException if "apiUrls" or "referers" is
                // missing or of the wrong type, which skips the callback.
                JSONArray apiUrlsArray = json.getJSONArray("apiUrls");
                for (int i = 0; i < apiUrlsArray.length(); i++) {
                    apiUrls.add(apiUrlsArray.getString(i));
                }

                JSONObject refererObj = json.getJSONObject("referers");
                Iterator<String> keys = refererObj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    referers.put(key, refererObj.getString(key));
                }

                callback.onConfigLoaded(apiUrls, referers);

            } catch (JSONException e) {
                Log.e("RemoteConfig", "Error parsing JSON", e);
                UiUtils.showToastOnMainThread("Error parsing configuration", context);
            }
        } else {
            Log.e("RemoteConfig", "Failed to fetch Remote Config");
            UiUtils.showToastOnMainThread("Failed to fetch configuration", context);
        }
    }

    public void fetch(ConfigCallback callback) {
        // The completion listener is registered without an executor, so handleConfigResult runs on
        // the main thread.
        remoteConfig.fetchAndActivate().addOnCompleteListener(task -> handleConfigResult(callback, task));
    }

    public interface ConfigCallback {
        void onConfigLoaded(List<String> apiUrls, Map<String, String> referers);
    }
}
