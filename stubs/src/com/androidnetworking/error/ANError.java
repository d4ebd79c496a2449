// Stand-in for Fast Android Networking (not served here); OkHttp does the HTTP work.
package com.androidnetworking.error;

/**
 * Stand-in for Fast Android Networking's error type: why a request failed (a status other than
 * 2xx, or the connection's exception).
 */
public class ANError extends Exception {

    public ANError(String message) {
        super(message);
    }

    public ANError(Throwable cause) {
        super(cause);
    }
}
