package common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Update-check values from Remote Config and the player-choice feed; the live players of Remote
 * Config's "dlhd_players" (apiUrls), with a referer per key that a link's address contains.
 */
public class AppGlobals {
    public static String updateUrl;
    public static String appVersion;
    public static String feedUrl;
    public static List<String> apiUrls = new ArrayList<>();
    public static Map<String, String> referers = new HashMap<>();
}
