// Stand-in for Fast Android Networking (not served here); OkHttp does the HTTP work.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for Fast Android Networking's request class: a GET with an optional User-Agent, sent
 * with OkHttp off the main thread; the answer reaches the listener on the main thread, like the
 * library's. A 2xx body goes to onResponse; any other status or a failed connection to onError.
 */
public class ANRequest {
    private static final OkHttpClient client = new OkHttpClient();
    private final Request request;

    private ANRequest(Request request) {
        this.request = request;
    }

    /** Sends the request and hands the body to the listener on the main thread. */
    public void getAsString(final StringRequestListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> listener.onError(new ANError(e)));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final int code = response.code();
                final String body = response.body() == null ? "" : response.body().string();
                response.close();
                if (code >= 200 && code < 300) {
                    main.post(() -> listener.onResponse(body));
                } else {
                    main.post(() -> listener.onError(new ANError("HTTP " + code + ": " + body)));
                }
            }
        });
    }

    /** Builder of a GET request, as returned by {@code AndroidNetworking.get(url)}. */
    public static class GetRequestBuilder {
        private final Request.Builder builder;

        public GetRequestBuilder(String url) {
            builder = new Request.Builder().url(url).get();
        }

        public GetRequestBuilder setUserAgent(String userAgent) {
            builder.header("User-Agent", userAgent);
            return this;
        }

        public ANRequest build() {
            return new ANRequest(builder.build());
        }
    }
}
