/*
 * Checks, off the UI thread, whether a URL answers an HTTP GET with a status from 200 to 399, then
 * hands the result to a callback on the UI thread. doInBackground delegates to checkUrl, and
 * onPostExecute delegates to deliverResult.
 */
package app.media;

import android.os.AsyncTask;

import com.zalvonor.movies.TmdbMovieListings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class UrlCheckTask extends AsyncTask<String, Void, Boolean> {

    private TmdbMovieListings.ResultCallback listener;

    public UrlCheckTask(TmdbMovieListings.ResultCallback listener) {
        this.listener = listener;
    }


    protected Boolean checkUrl(String... urls) {
        // With no URL the result is false and no network call is made.
        if (urls.length == 0) return false;
        String target = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(3000);
            connection.connect();
            int code = connection.getResponseCode();
            // Redirects count as reachable, so 302 gives true while 404 or 500 gives false.
            return (200 <= code && code <= 399);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    protected void deliverResult(Boolean result) {
        super.onPostExecute(result);
        listener.onResult(result);
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        return checkUrl(urls);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        deliverResult(result);
    }
}
