package config;

/**
 * The movies category feed; set from the content server address by App.initDefaults().
 */
public class Urls {
    public static String categoryFeed;
}
