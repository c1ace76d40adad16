/*
 * Called with each link the page navigates to; the boolean follows WebViewClient's
 * shouldOverrideUrlLoading contract, where true means the link was handled outside the view.
 */
package com.dorvitec.webcomponent.defaultwebview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.URLUtil;
import android.webkit.WebView;

/** Web pages load in the web view; any other link (store, mail, phone, app) goes to the app that takes it. */
public class ExtendsWebViewClientDelegate {

    public boolean shouldOverrideUrlLoading(WebView view, String url, Context context) {
        // isNetworkUrl covers http and https; returning false lets the WebView load them itself.
        if (URLUtil.isNetworkUrl(url)) {
            return false;
        }
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        // True even when no app took the link, so the view never tries to load a scheme it cannot
        // show.
        return true;
    }
}
