/*
 * Signs the app in to a remote service with a device-code flow. It fetches a device code and a
 * short user code, shows the user code, then polls for client credentials every 5 seconds. Once
 * those arrive, it posts them with the device code to the token endpoint until tokens come back.
 * OkHttp runs each callback on a worker thread, so every UI step and every next request is posted
 * to the main looper. The steps hand data along through the instance fields, each reading what the
 * step before it set, and the tokens end up in SharedPreferences and in static fields of
 * ApiConstants and XmlTemplates before MainActivity starts as a fresh task.
 */
package com.zalvonor.realdebrid;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import api.ApiConstants;

import com.zalvonor.App;
import com.zalvonor.R;
import com.zalvonor.main.MainActivity;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import app.media.XmlTemplates;

public class Rd_Login extends AppCompatActivity {

    private SharedPreferences prefs;
    /**
     * Set by the first response and used three ways: as the suffix of the credentials URL, as the
     * code field of the token form, and saved under DEVICE_CODE.
     */
    private String deviceCode;
    private String userCode;
    private String verificationUrl;
    private int pollInterval;
    private int expiresIn;
    private TextView userCodeView;
    /**
     * Filled by the credentials poll and read by pollForToken to build its form body.
     */
    private String clientId;
    private String clientSecret;

    /**
     * Back only finishes this screen. Calls already enqueued still answer, but the polls stop once
     * it is destroyed.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both layouts must contain rdio_user_code, because the lookup below runs whichever layout
        // was set.
        if (App.isTelevision) {
            setContentView(R.layout.login_screen_layout_tv);
        } else {
            setContentView(R.layout.login_screen_layout);
        }
        try {
            // Keeps the display awake while the user code is shown and the polls run; any failure
            // to set the flag is ignored.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception ignored) {
        }
        userCodeView = findViewById(R.id.rdio_user_code);
        // Uses the application context and the shared file com.zalvonor, where the credentials and
        // tokens below are written.
        prefs = getApplicationContext().getSharedPreferences("com.zalvonor", MODE_PRIVATE);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .addHeader("User-Agent", ApiConstants.USER_AGENT)
                .url(ApiConstants.DEVICE_CODE_URL)
                .build();


        // The callbacks of enqueue run on an OkHttp worker thread, not the UI thread.
        client.newCall(request).enqueue(new Callback() {

            // A network failure on this first call ends the login with the error toast.
            @Override
            public void onFailure(Call call, IOException e) {
                showError();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-success response also ends the login with the error toast.
                if (!response.isSuccessful()) {

                    // Calling onFailure directly reuses its toast-and-finish path for HTTP errors.
                    onFailure(call, new IOException("error " + response));

                } else {
                    // string() reads the whole body and closes it, so the body can be read only
                    // once.
                    String stringResponse = Objects.requireNonNull(response.body()).string();
                    // Wrap the raw response so it parses as a "results" array
                    String jsonString = ApiConstants.JSON_PREFIX + stringResponse + ApiConstants.JSON_SUFFIX;
                    try {
                        JSONObject jsonObj = new JSONObject(jsonString);
                        JSONArray results = jsonObj.getJSONArray("results");
                        // Each element overwrites the same fields, so if there are several
                        // entries, the last one wins.
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject object = results.getJSONObject(i);
                            Rd_Login.this.deviceCode = object.getString("device_code");
                            userCode = object.getString("user_code");
                            pollInterval = object.getInt("interval");
                            expiresIn = object.getInt("expires_in");
                            verificationUrl = object.getString("verification_url");
                        }

                    } catch (Exception ignored) {

                    }

                    // Starts the chain: show the code, then begin polling for credentials.
                    displayUserCode();
                }
            }
        });
    }

    /** Shows the app's error toast and closes the login; Settings can open it again. */
    private void showError() {
        // Callers run on OkHttp threads, while toasts and finish belong on the UI thread, hence
        // the post to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Rd_Login.this, "There was an error please try again later!", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    private void displayUserCode() {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {


                // The view is changed here, on the main thread, and polling for credentials starts
                // only once the code is visible.
                userCodeView.setText(userCode);
                fetchCredentials();
            }
        });
    }

    private void fetchCredentials() {

        // Each attempt waits 5000 ms, and each failed attempt schedules exactly one more. If the
        // user authorises 22 s after the code appears, the fifth attempt is the first that can
        // succeed, at about 25 s plus network time.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Once the activity has been destroyed, the chain stops here instead of starting
                // another request.
                if (isDestroyed()) {
                    return;
                }
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .addHeader("User-Agent", ApiConstants.USER_AGENT)
                        .url(ApiConstants.CREDENTIALS_URL + deviceCode)
                        .build();

                client.newCall(request).enqueue(new Callback() {

                    // A network failure asks again, as a non-success response does.
                    @Override
                    public void onFailure(Call call, IOException e) {
                        fetchCredentials();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        if (!response.isSuccessful()) {
                            // Keep asking until the user has authorised the device
                            fetchCredentials();
                        } else {

                            String stringResponse = Objects.requireNonNull(response.body()).string();
                            String jsonString = ApiConstants.JSON_PREFIX + stringResponse + ApiConstants.JSON_SUFFIX;
                            try {
                                JSONObject jsonObj = new JSONObject(jsonString);
                                JSONArray credentials = jsonObj.getJSONArray("results");
                                for (int i = 0; i < credentials.length(); i++) {
                                    JSONObject jsonObject = credentials.getJSONObject(i);
                                    clientId = jsonObject.getString("client_id");
                                    clientSecret = jsonObject.getString("client_secret");

                                    // These are three separate edits, each applied asynchronously,
                                    // under the keys CLIENT_ID, CLIENT_SECRET and DEVICE_CODE.
                                    prefs.edit()
                                            .putString("CLIENT_ID", clientId)
                                            .apply();
                                    prefs.edit()
                                            .putString("CLIENT_SECRET", clientSecret)
                                            .apply();
                                    prefs.edit()
                                            .putString("DEVICE_CODE", deviceCode)
                                            .apply();

                                }
                                // This call sits inside the try, so the token step starts only
                                // when the credentials response parsed.
                                pollForToken();
                            } catch (Exception ignored) {

                            }
                        }
                    }
                });

            }
        }, 5000);
    }

    private void pollForToken() {

        // Posted with no delay, so after a non-success response the next token request starts as
        // soon as the main thread runs it, with no pause between attempts.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isDestroyed()) {
                    return;
                }
                OkHttpClient client = new OkHttpClient();
                // The form reuses the three values gathered by the earlier steps; grant_type is a
                // fixed literal.
                FormBody formBody = new FormBody.Builder()
                        .add("client_id", clientId)
                        .add("client_secret", clientSecret)
                        .add("code", deviceCode)
                        .add("grant_type", "http://oauth.net/grant_type/device/1.0")
                        .build();
                Request request = new Request.Builder()
                        .addHeader("User-Agent", ApiConstants.USER_AGENT)
                        .url(ApiConstants.TOKEN_URL)
                        .post(formBody)
                        .build();

                client.newCall(request).enqueue(new Callback() {
                    // A network failure ends the login with the error toast; only non-success
                    // responses call pollForToken again.
                    @Override
                    public void onFailure(Call call, IOException e) {
                        showError();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        if (!response.isSuccessful()) {
                            pollForToken();
                        } else {

                            String stringResponse = Objects.requireNonNull(response.body()).string();
                            String jsonString = ApiConstants.JSON_PREFIX + stringResponse + ApiConstants.JSON_SUFFIX;
                            try {
                                JSONObject jsonObj = new JSONObject(jsonString);
                                JSONArray tokenInfo = jsonObj.getJSONArray("results");
                                for (int i = 0; i < tokenInfo.length(); i++) {
                                    JSONObject object = tokenInfo.getJSONObject(i);
                                    // The static fields make the tokens visible to the rest of the
                                    // process at once, while the prefs below keep them across
                                    // restarts.
                                    ApiConstants.accessToken = object.getString("access_token");
                                    ApiConstants.refreshToken = object.getString("refresh_token");
                                    ApiConstants.tokenType = object.getString("token_type");
                                }

                                prefs.edit()
                                        .putString("ACCESS_TOKEN", ApiConstants.accessToken)
                                        .apply();
                                prefs.edit()
                                        .putString("REFRESH_TOKEN", ApiConstants.refreshToken)
                                        .apply();
                                prefs.edit()
                                        .putString("TOKEN_TYPE", ApiConstants.tokenType)
                                        .apply();
                                // The login flag is the last of the four keys written.
                                prefs.edit()
                                        .putBoolean("IS_RD_LOGGED_IN", true)
                                        .apply();
                                // In-memory counterpart of IS_RD_LOGGED_IN.
                                XmlTemplates.isLoggedIn = true;
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {

                                        Toast.makeText(Rd_Login.this, "Success! You are now logged in to Real Debrid!", Toast.LENGTH_SHORT).show();
                                    }
                                });
                                Intent intent = new Intent(Rd_Login.this, MainActivity.class);
                                // NEW_TASK together with CLEAR_TASK replaces the whole back stack
                                // with a new MainActivity, so Back cannot return to this screen.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } catch (Exception ignored) {

                            }
                        }
                    }
                });
            }
        });
    }

}
