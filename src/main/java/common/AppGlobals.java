package common;

/**
 * Update-check values from Remote Config and the player-choice feed.
 */
public class AppGlobals {
    public static String updateUrl;
    public static String appVersion;
    public static String feedUrl;
}
