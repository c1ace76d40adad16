/*
 * A WebView that turns on JavaScript and DOM storage and lays a ProgressBar over its top-left
 * corner. It adds small wrappers for resuming, hiding the spinner and stepping back through
 * history. The spinner stays visible until hideProgress is called, since nothing else here hides
 * it.
 */
package com.dorvitec.webcomponent.defaultwebview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.dorvitec.webcomponent.ExtendsWebComponent;

/**
 * The in-app browser's web view: JavaScript on, a loading spinner until the page (or the
 * page's modules) has loaded, back through its history.
 */
public class ExtendsWebView extends WebView {

    private final ProgressBar mProgress;
    private WebPageStatusListener mWebPageStatusListener;

    @SuppressLint("SetJavaScriptEnabled")
    public ExtendsWebView(Context context, ExtendsWebComponent.IWebViewSetting setting) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        // DOM storage lets pages use localStorage and sessionStorage, which a WebView keeps off by
        // default.
        getSettings().setDomStorageEnabled(true);
        mProgress = new ProgressBar(context);
        // WebView's LayoutParams take an x and a y; 0, 0 pins the spinner to the top-left of the
        // content.
        addView(mProgress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0));
    }

    public void setWebPageStatusListener(WebPageStatusListener listener) {
        mWebPageStatusListener = listener;
    }

    public void hideProgress() {
        mProgress.setVisibility(View.GONE);
    }

    public void handleOnResume() {
        onResume();
    }

    /** Goes one page back; false when there is none. */
    public boolean handleBackpress() {
        // Only goes back when there is history, so the caller can fall back to closing the screen
        // when this returns false.
        if (canGoBack()) {
            goBack();
            return true;
        }
        return false;
    }

    /** Told by the page when its modules have loaded, or that the spinner waits for them. */
    public interface WebPageStatusListener {
        void onModulesLoaded();

        void dismissMaskUntilModulesLoaded();
    }

    public class IWebViewClient extends WebViewClient {
    }
}
