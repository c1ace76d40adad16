package com.facebook.ads;

/** Stand-in for Audience Network's AdSize: not the real SDK; the banner heights the loaders ask for, in dp. */
public final class AdSize {

    public static final AdSize BANNER_HEIGHT_50 = new AdSize(50);
    public static final AdSize RECTANGLE_HEIGHT_250 = new AdSize(250);

    /**
     * Holds only a height; the SDK's AdSize also gives a width.
     */
    private final int height;

    private AdSize(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }
}
