package util;

import java.util.ArrayList;

import model.ResolvedSource;

/**
 * Builds the quality list of an HLS master playlist.
 */
public final class QualityList {
    private QualityList() {
    }

    /** Appends the variant at url, labelled qualityLabel (e.g. "720p"), to list. */
    public static void add(String url, String qualityLabel, ArrayList list) {
        ResolvedSource source = new ResolvedSource();
        source.setUrl(url);
        source.setQuality(qualityLabel);
        list.add(source);
    }
}
