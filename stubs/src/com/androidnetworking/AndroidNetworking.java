// Stand-in for Fast Android Networking (not served here); OkHttp does the HTTP work.
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

/**
 * Stand-in for Fast Android Networking's entry point (com.amitshekhar.android:android-networking),
 * which is not served here. It keeps only the call the app makes, {@code get(url)}; the request
 * itself is sent by OkHttp (see {@link ANRequest}).
 */
public class AndroidNetworking {

    private AndroidNetworking() {
    }

    /** Starts building a GET request for the URL. */
    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }
}
