package com.facebook.ads;

import android.content.Context;
import android.view.View;

/** Stand-in for Audience Network's MediaView: not the real SDK; the stand-in's native ads have no media, so it stays empty. */
public final class MediaView extends View {

    public MediaView(Context context) {
        super(context);
    }

    /**
     * Empty here; the SDK's MediaView frees its media on destroy.
     */
    public void destroy() {
    }
}
