package com.facebook.ads;

/** Stand-in for Audience Network's NativeAdBase: not the real SDK; the base of NativeAd. */
public abstract class NativeAdBase implements Ad {

    /** An image of a native ad; the stand-in's ads have none (their icon and cover image are null). */
    public static final class Image {

        /**
         * No URL is kept; the SDK's Image also has getUrl.
         */
        private final int width;
        private final int height;

        Image(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
