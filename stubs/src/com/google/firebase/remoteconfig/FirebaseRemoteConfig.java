// Stand-in for Firebase Remote Config (its backend cannot be reached); values come from the stand-in server.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import app.media.XmlTemplates;

/**
 * Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), whose backend cannot be
 * reached here. It fetches its values as one JSON object ({"key":"value",...}) from
 * {@link XmlTemplates#remoteConfigUrl} on a background thread; fetchAndActivate makes them the
 * active values that getString returns.
 */
public class FirebaseRemoteConfig {
    public static final String DEFAULT_VALUE_FOR_STRING = "";

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> activeValues = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** Accepted as given; the stand-in has no fetch cache, so every fetchAndActivate fetches. */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /** Fetches the values and activates them; the task fails when the server cannot be read. */
    public Task<Boolean> fetchAndActivate() {
        TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        new Thread(() -> {
            try {
                Map<String, String> fetched = fetch(XmlTemplates.remoteConfigUrl);
                boolean changed;
                synchronized (activeValues) {
                    changed = !fetched.equals(activeValues);
                    activeValues.clear();
                    activeValues.putAll(fetched);
                }
                source.setResult(changed);
            } catch (Exception e) {
                source.setException(e);
            }
        }).start();
        return source.getTask();
    }

    public String getString(String key) {
        synchronized (activeValues) {
            String value = activeValues.get(key);
            return value == null ? DEFAULT_VALUE_FOR_STRING : value;
        }
    }

    private static Map<String, String> fetch(String url) throws Exception {
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            if (response.code() != 200) {
                throw new Exception("Remote config fetch failed: HTTP " + response.code());
            }
            JSONObject json = new JSONObject(response.body().string());
            Map<String, String> values = new HashMap<>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                values.put(key, String.valueOf(json.get(key)));
            }
            return values;
        }
    }
}
