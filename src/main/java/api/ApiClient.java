package api;

import com.uwetrottmann.tmdb2.Tmdb;

import app.media.XmlTemplates;
import retrofit2.Retrofit;

/**
 * tmdb-java client. Every request goes to the TMDB API address in XmlTemplates.tmdbApiUrl, read
 * when the first service is built.
 */
public class ApiClient extends Tmdb {

    public ApiClient(String apiKey) {
        super(apiKey);
    }

    @Override
    protected Retrofit.Builder retrofitBuilder() {
        return super.retrofitBuilder().baseUrl(XmlTemplates.tmdbApiUrl);
    }
}
