package com.dorvitec.business.webview

import android.app.Activity
import android.webkit.WebView
import com.dorvitec.business.wwkk
import com.dorvitec.webcomponent.ExtendsWebComponent
import com.dorvitec.webcomponent.defaultwebview.ExtendsWebComponentCallBack

/**
 * The setting of a page that the app opens: the user's token, and the app's JS interfaces on the
 * in-app browser's web view.
 */
class WebViewSettingImpl(val url: String) : ExtendsWebComponent.IWebViewSetting {

    override fun getToken(): String? = wwkk.getToken()

    override fun getCallback(): ExtendsWebComponentCallBack = object : ExtendsWebComponentCallBack {
        override fun onOpened(activity: Activity, webView: WebView) {
            wwkk.webview().addWKBaseJsInterface(webView)
            wwkk.webview().addWKBaseMaterial(webView)?.setActivity(activity)
        }
    }
}
