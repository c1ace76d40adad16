package com.android.cms.ads.model;

/**
 * Stand-in for the cms ads SDK's NativeAd: not the real SDK. It holds only what the request gave:
 * its title is the ad unit; it has no icon, main image, call to action or description. Exposure
 * and click would be reported to the ad server, which the stand-in has not.
 */
public final class NativeAd {

    /** An image of a native ad; the stand-in's ads have none. */
    public static final class Image {

        private final String url;
        private final int w;
        private final int h;

        Image(String url, int w, int h) {
            this.url = url;
            this.w = w;
            this.h = h;
        }

        public String getUrl() {
            return url;
        }

        public int getW() {
            return w;
        }

        public int getH() {
            return h;
        }
    }

    private final String title;

    public NativeAd(String title) {
        this.title = title;
    }

    public Image getIcon() {
        return null;
    }

    public Image getMain() {
        return null;
    }

    public String getCta() {
        return null;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return null;
    }

    public void onExposure() {
    }

    public void onClick() {
    }
}
