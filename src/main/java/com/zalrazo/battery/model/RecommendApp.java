package com.zalrazo.battery.model;

/**
 * One promoted app of the ad server's list. Gson fills the fields by their JSON names, e.g.
 * {"ad_type":"app","ad_name":"…","icon_url":"…","short_desc":"…","score":4.5,
 * "action":"open_by_browser","url":"…"}.
 */
public class RecommendApp {
    private String ad_type;
    private String icon_url;
    private String ad_name;
    private String short_desc;
    private float score;
    private String action;
    private String url;

    public String getAdType() {
        return ad_type;
    }

    public String getIconUrl() {
        return icon_url;
    }

    public String getAdName() {
        return ad_name;
    }

    public String getShortDesc() {
        return short_desc;
    }

    public float getScore() {
        return score;
    }

    /**
     * "open_by_browser", "open_by_internal_browser" or "install_apk". Never null, so it can be
     * switched on.
     */
    public String getAction() {
        return action == null ? "" : action;
    }

    public String getUrl() {
        return url;
    }
}
