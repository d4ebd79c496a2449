package model;

/**
 * One playable stream found for a link: its address and a quality label ("Normal", "720p", ...).
 */
public class ResolvedSource {
    private String url;
    private String quality;

    public ResolvedSource() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }
}
