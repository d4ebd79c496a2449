package app.media;

/**
 * Text of the once-per-version changelog dialog (UiUtils.showResultsDialog): the title suffix and the
 * messages, as {"results":[{"text":"..."}, ...]}.
 */
public class AppConfig {
    public static String titleSuffix = "1.0.0";
    public static String messagesJson = "{\"results\":["
            + "{\"text\":\"Welcome to version 1.0.0 of the media hub for Android TV.\"},"
            + "{\"text\":\"The home screen opens Live TV, TV shows, movies, documentaries, cartoons, concerts, radio, stand-up, favourites and settings.\"},"
            + "{\"text\":\"Choose your default player and the number of pages per list in Settings.\"},"
            + "{\"text\":\"Sign in to Real-Debrid from Settings to use its links.\"}"
            + "]}";
}
