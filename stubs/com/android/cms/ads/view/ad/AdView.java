package com.android.cms.ads.view.ad;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for the cms ads SDK's AdView: not the real SDK; a view showing the ad unit it was
 * loaded for, which reports a click on it to its loader. T is the kind of ad it shows.
 */
public final class AdView<T> extends FrameLayout {

    public AdView(Context context, String adUnit, Runnable onClick) {
        super(context);
        TextView content = new TextView(context);
        content.setText(adUnit);
        addView(content);
        setOnClickListener(v -> onClick.run());
    }

    public void destroy() {
        setOnClickListener(null);
    }
}
