package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' AdSize: not the real SDK; the sizes the loaders ask for, in dp. */
public final class AdSize {

    public static final AdSize BANNER = new AdSize(50);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(250);
    /** Its height follows the screen: not a fixed number of dp (the view wraps its content). */
    public static final AdSize SMART_BANNER = new AdSize(-2);

    /**
     * Holds only a height; the SDK's AdSize also has a width.
     */
    private final int height;

    private AdSize(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }
}
