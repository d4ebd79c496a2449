package config;

import app.media.XmlTemplates;

/**
 * The movies category feed on the content server; App.initDefaults() sets it again when the server
 * address changes.
 */
public class Urls {
    public static String categoryFeed = XmlTemplates.baseUrl + "/api/movies/categories.xml";
}
