// Stand-in for the ad SDK's ad content bean, so the app's code runs here; not the SDK.
package com.aiming.mdt.sdk.bean;

public class AdInfo {

    /** The ad's main image. */
    public static class Img {
        private final String url;
        private final int width;
        private final int height;

        public Img(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }

        public String getUrl() {
            return url;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    private final String title;
    private final String desc;
    private final String callToActionText;
    private final String iconUrl;
    private final Img img;

    public AdInfo(String title, String desc, String callToActionText, String iconUrl, Img img) {
        this.title = title;
        this.desc = desc;
        this.callToActionText = callToActionText;
        this.iconUrl = iconUrl;
        this.img = img;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getCallToActionText() {
        return callToActionText;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public Img getImg() {
        return img;
    }
}
