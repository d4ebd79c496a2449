package app.media;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import com.zalvonor.App;

import common.AppData;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Loads the hosts that the Real-Debrid account supports.
 *
 * Provides utility methods for fetching a JSON object from a network endpoint
 * and storing its key names for application use.
 */
public abstract class DebridHostsLoader {

    /**
     * Fetches a JSON object and stores the names of its keys.
     *
     * Queues a request for the given URL and parses the JSON response.
     *
     * @param url URL endpoint for key data
     * @param requestMethod request method code passed to the request
     */
    public static void fetchHosts(String url, int requestMethod) {
        // The response string is handed to parseKeys below.
        StringRequest request = new StringRequest(requestMethod, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        parseKeys(response);
                    }

                    // Stores only the top-level key names of the JSON object. Values are ignored.
                    public void parseKeys(String jsonResponse) {
                        try {
                            // Parsing happens before the list is replaced. Input that is not a
                            // JSON object leaves the previous list in place.
                            JSONObject json = new JSONObject(jsonResponse);
                            Iterator<String> keys = json.keys();
                            // A new list replaces the old one on each success, so keys from
                            // earlier responses are dropped rather than merged.
                            AppData.debridHosts = new ArrayList<>();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                AppData.debridHosts.add(key);

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    // On failure nothing is logged and AppData.debridHosts keeps its previous
                    // value.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Handle network errors silently
                    }
                });

        App.getInstance().getRequestQueue().add(request);


    }
}
