/*
 * Hooks into the in-app browser's web view lifecycle. Every method has an empty default body, so
 * an implementer overrides only the steps it needs.
 */
package com.dorvitec.webcomponent.defaultwebview;

import android.app.Activity;
import android.webkit.WebView;

/** Told of the life of the in-app browser's web view; each step is optional. */
public interface ExtendsWebComponentCallBack {

    /** The browser has made its web view, before the page loads. */
    default void onOpened(Activity activity, WebView webView) {
    }

    default void onLoaded() {
    }

    default void onWebviewPaused() {
    }

    default void onWebviewResume() {
    }

    default void onWebviewDestroyed() {
    }
}
