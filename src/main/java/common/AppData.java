package common;

import java.util.ArrayList;

/**
 * Hosts that the signed-in Real-Debrid account supports: the top-level keys of the /hosts answer,
 * filled by DebridHostsLoader.fetchHosts.
 */
public class AppData {
    public static ArrayList<String> debridHosts = new ArrayList<>();
}
