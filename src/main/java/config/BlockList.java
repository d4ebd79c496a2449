package config;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Link filters of the TV catch-up screens. UiUtils.matchesSupportedHost accepts a link when one of
 * blockPattern1..24 or {@link HostLookup} knows its hoster (the hosters the player can open, the
 * stand-in server's /hoster/ pages among them); {@link #patterns} then drops the links that must not
 * be listed. Every pattern is matched case-insensitively anywhere in the link.
 */
public class BlockList {
    public static String blockPattern1 = "/hoster/[\\w.-]+";
    public static String blockPattern2 = "mixdrop\\.(co|to|ch|bz|gl|ps|sx)/";
    public static String blockPattern3 = "(dood|doodstream|dooood|ds2play|d0o0d)\\.(com|watch|to|so|pm|wf|la|re|yt|li)/";
    public static String blockPattern4 = "streamtape\\.(com|net|to|xyz)/";
    public static String blockPattern5 = "voe\\.sx/";
    public static String blockPattern6 = "upstream\\.to/";
    public static String blockPattern7 = "vidoza\\.(net|co)/";
    public static String blockPattern8 = "filemoon\\.(sx|to|in|nl)/";
    public static String blockPattern9 = "streamwish\\.(com|to)/";
    public static String blockPattern10 = "vidhide(pro)?\\.com/";
    public static String blockPattern11 = "streamlare\\.com/";
    public static String blockPattern12 = "mp4upload\\.com/";
    public static String blockPattern13 = "uqload\\.(com|co|io)/";
    public static String blockPattern14 = "vidmoly\\.(me|to|net)/";
    public static String blockPattern15 = "supervideo\\.(tv|cc)/";
    public static String blockPattern16 = "streamvid\\.net/";
    public static String blockPattern17 = "lulustream\\.com/";
    public static String blockPattern18 = "vtube\\.(to|network)/";
    public static String blockPattern19 = "wolfstream\\.tv/";
    public static String blockPattern20 = "vidguard\\.to/";
    public static String blockPattern21 = "embedsito\\.com/";
    public static String blockPattern22 = "fembed\\.com/";
    public static String blockPattern23 = "ok\\.ru/videoembed/";
    public static String blockPattern24 = "\\.m3u8(\\?|$)";

    /** Links never listed: trailers and social video, downloads and torrents, ad redirects. */
    public static String patterns = "youtube\\.com|youtu\\.be|facebook\\.com|\\.torrent|magnet:|/ads?/|popunder|adf\\.ly";

    /** Hosts of file hosters whose embed pages the player can open, by host name. */
    public static class HostLookup {
        private static final Map<String, String> HOSTERS = new HashMap<>();

        static {
            HOSTERS.put("mixdrop.co", "MixDrop");
            HOSTERS.put("dood.watch", "DoodStream");
            HOSTERS.put("streamtape.com", "Streamtape");
            HOSTERS.put("voe.sx", "VOE");
            HOSTERS.put("upstream.to", "Upstream");
            HOSTERS.put("vidoza.net", "Vidoza");
            HOSTERS.put("filemoon.sx", "Filemoon");
            HOSTERS.put("streamwish.com", "StreamWish");
        }

        /** The hoster's name for a link or host name, or null when the host is not known. */
        public static Object find(String domain) {
            String host = domain;
            try {
                host = new URL(domain).getHost();
            } catch (Exception notUrl) {
                // a bare host name
            }
            host = host.toLowerCase();
            if (host.startsWith("www.")) {
                host = host.substring(4);
            }
            return HOSTERS.get(host);
        }
    }
}
