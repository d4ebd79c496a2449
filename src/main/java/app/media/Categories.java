/*
 * Holds the string keys of the app's content categories as static fields of an abstract class, so
 * callers read them by class name without creating an instance.
 */
package app.media;

public abstract class Categories {

    public static String CATEGORY_CARTOONS = "CARTOONS";
    public static String CATEGORY_CONCERTS = "CONCERTS";
    public static String CATEGORY_STANDUP = "STANDUP";
    public static String CATEGORY_DOCUMENTARIES = "DOCUMENTRIES";
    public static String CATEGORY_FAV = "FAV";
    public static String CATEGORY_LIVETV = "LIVETV";
    public static String CATEGORY_MOVIES = "MOVIES";
    public static String CATEGORY_RADIO = "RADIO";
    public static String CATEGORY_TVSHOWS = "TVSHOWS";
    public static String CATEGORY_SETTINGS = "SETTINGS";
    public static String CATEGORY_ADULT = "ADULT";
}
