package api;

/**
 * Real-Debrid device-code sign-in: endpoints (set by App.initDefaults()), the session tokens, and
 * the wrapper that turns each answer into {"results":[ answer ]}.
 */
public class ApiConstants {
    public static String USER_AGENT = "Zalvonor/1.0";
    public static String DEVICE_CODE_URL;
    public static String CREDENTIALS_URL;
    public static String TOKEN_URL;
    public static final String JSON_PREFIX = "{\"results\":[";
    public static final String JSON_SUFFIX = "]}";
    public static String accessToken;
    public static String refreshToken;
    public static String tokenType;
}
