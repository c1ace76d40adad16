package com.dorvitec.business.webview

import android.webkit.WebView
import androidx.browser.customtabs.CustomTabsIntent
import com.dorvitec.webcomponent.ExtendsWebComponent
import com.dorvitec.webcomponent.customtabhelper.CustomTabActivityHelper

/**
 * Web pages (wwkk.webview()): opens them in a custom tab or the in-app browser, and gives a web
 * view the app's JS interfaces.
 */
interface WebViewManager {

    /** The look of the custom tabs opened. */
    var tabBuilder: CustomTabsIntent.Builder

    fun init()

    /** In a custom tab where a browser offers them, else the fallback or the in-app browser. */
    fun open(url: String)

    fun openUseDefaultWebView(url: String)

    fun setCustomTabFallback(customTabFallback: CustomTabActivityHelper.CustomTabFallback)

    fun setIWebViewSetting(webViewSetting: ExtendsWebComponent.IWebViewSetting)

    fun destroy()

    fun doTest()

    fun addWKBaseJsInterface(view: WebView)

    fun addWKBaseMaterial(view: WebView): WKBaseJsMaterial?
}
