package debrid;

import android.content.Context;
import android.content.SharedPreferences;

import api.ApiConstants;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Restores the Real-Debrid session that Rd_Login stored in the preferences and renews its access
 * token. MainActivity builds it with its context, then calls {@link #initialize()}.
 */
public class DebridAuth {
    private static Context context;

    public DebridAuth(Context context) {
        DebridAuth.context = context.getApplicationContext();
    }

    /**
     * Puts the stored tokens into ApiConstants and asks TOKEN_URL for a new access token in the
     * background. Throws when no session is stored, so the caller signs the user out.
     */
    public static void initialize() {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String clientId = prefs.getString("CLIENT_ID", "");
        String clientSecret = prefs.getString("CLIENT_SECRET", "");
        ApiConstants.accessToken = prefs.getString("ACCESS_TOKEN", "");
        ApiConstants.refreshToken = prefs.getString("REFRESH_TOKEN", "");
        ApiConstants.tokenType = prefs.getString("TOKEN_TYPE", "");
        if (clientId.isEmpty() || clientSecret.isEmpty() || ApiConstants.refreshToken.isEmpty()) {
            throw new IllegalStateException("No stored Real-Debrid session");
        }
        // Access tokens last about an hour and their expiry is not stored, so each start renews it.
        refresh(prefs, clientId, clientSecret);
    }

    private static void refresh(SharedPreferences prefs, String clientId, String clientSecret) {
        FormBody formBody = new FormBody.Builder()
                .add("client_id", clientId)
                .add("client_secret", clientSecret)
                .add("code", ApiConstants.refreshToken)
                .add("grant_type", "http://oauth.net/grant_type/device/1.0")
                .build();
        Request request = new Request.Builder()
                .addHeader("User-Agent", ApiConstants.USER_AGENT)
                .url(ApiConstants.TOKEN_URL)
                .post(formBody)
                .build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            // On failure the stored access token stays in use.
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (Response answer = response) {
                    if (!answer.isSuccessful()) {
                        return;
                    }
                    JSONObject json = new JSONObject(answer.body().string());
                    ApiConstants.accessToken = json.getString("access_token");
                    ApiConstants.refreshToken = json.getString("refresh_token");
                    ApiConstants.tokenType = json.getString("token_type");
                    prefs.edit()
                            .putString("ACCESS_TOKEN", ApiConstants.accessToken)
                            .putString("REFRESH_TOKEN", ApiConstants.refreshToken)
                            .putString("TOKEN_TYPE", ApiConstants.tokenType)
                            .apply();
                } catch (Exception ignored) {
                }
            }
        });
    }
}
