package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * Stand-in for the MoPub SDK's MoPubView: not the real SDK; nothing goes to a network and it never
 * refreshes. A load puts a WebView in the view showing its ad unit id (no page is fetched) and calls
 * back loaded on the main looper (failed with MISSING_AD_UNIT_ID when no ad unit id was set); a
 * click on the view calls back clicked. Its ad measures the size asked for (HEIGHT_50 unless set).
 */
public final class MoPubView extends FrameLayout {

    /**
     * Only two sizes here, each with a fixed width, while MoPub's MoPubAdSize also has MATCH_VIEW,
     * HEIGHT_90 and HEIGHT_280.
     */
    public enum MoPubAdSize {
        HEIGHT_50(320, 50),
        HEIGHT_250(300, 250);

        final int width;
        final int height;

        MoPubAdSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public interface BannerAdListener {

        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }

    private String adUnitId;
    private MoPubAdSize adSize = MoPubAdSize.HEIGHT_50;
    private BannerAdListener listener;

    public MoPubView(Context context) {
        super(context);
        setOnClickListener(v -> {
            if (listener != null) {
                listener.onBannerClicked(this);
            }
        });
    }

    /** The stand-in never refreshes. */
    public void setAutorefreshEnabled(boolean enabled) {
    }

    public void setAdSize(MoPubAdSize adSize) {
        this.adSize = adSize;
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            // With no listener set, this stub leaves the view empty and adds no WebView, while
            // MoPub loads the ad whether or not a listener is set.
            if (listener == null) {
                return;
            }
            if (TextUtils.isEmpty(adUnitId)) {
                listener.onBannerFailed(this, MoPubErrorCode.MISSING_AD_UNIT_ID);
                return;
            }
            removeAllViews();
            WebView content = new WebView(getContext());
            content.loadData(adUnitId, "text/plain", "UTF-8");
            addView(content);
            listener.onBannerLoaded(this);
        });
    }

    public int getAdWidth() {
        return adSize.width;
    }

    public int getAdHeight() {
        return adSize.height;
    }

    public void destroy() {
        listener = null;
    }
}
