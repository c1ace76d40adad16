/*
 * Implements WebViewManager as a process-wide singleton that opens URLs through
 * ExtendsWebComponent, either as a Custom Tab built from tabBuilder or in the default WebView, and
 * registers the JavaScript bridges on a WebView. registerInstance creates the instance once and
 * hands it to wwkk.Ext. The constructor builds tabBuilder right away, so wwkk.app() must be
 * available by then. Each open call replaces mIWebViewSetting with a new WebViewSettingImpl for
 * its URL, so a value given earlier through setIWebViewSetting is not used by open.
 */
package com.dorvitec.business.webview

import android.net.Uri
import android.webkit.WebView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import com.torrevio.slice.cut.asmr.StringFog
import com.dorvitec.business.R
import com.dorvitec.business.wwkk
import com.dorvitec.webcomponent.ExtendsWebComponent
import com.dorvitec.webcomponent.customtabhelper.CustomTabActivityHelper

class WebViewManagerImpl private constructor() : WebViewManager {
    /**
     * Assigned by init(), which the constructor calls; calling init again replaces the builder and
     * its settings.
     */
    override lateinit var tabBuilder: CustomTabsIntent.Builder
    /**
     * Null until setCustomTabFallback is called; open passes it on as is, even when it is null.
     */
    private var mCustomTabFallback: CustomTabActivityHelper.CustomTabFallback? = null
    private var mIWebViewSetting: ExtendsWebComponent.IWebViewSetting? = null
    init {
        init()
    }

    override fun init() {
        tabBuilder = CustomTabsIntent.Builder()
        tabBuilder.setShowTitle(true)
        tabBuilder.enableUrlBarHiding()
        tabBuilder.setToolbarColor(
            ContextCompat.getColor(wwkk.app(), R.color.colorPrimary))
    }

    override fun open(url: String) {
        mIWebViewSetting = WebViewSettingImpl(url)
        // An UnsupportedOperationException is printed and swallowed, so the caller gets no sign
        // that the URL did not open.
        try {
            ExtendsWebComponent.getInst().open(
                wwkk.app(),
                tabBuilder.build(),
                Uri.parse(url),
                mCustomTabFallback, mIWebViewSetting)
        } catch (e: UnsupportedOperationException) {
            e.printStackTrace()
        }
    }

    override fun openUseDefaultWebView(url: String) {
        mIWebViewSetting = WebViewSettingImpl(url)
        try {
            ExtendsWebComponent.getInst().open(wwkk.app(), url, mIWebViewSetting)
        } catch (e: UnsupportedOperationException) {
            e.printStackTrace()
        }
    }

    override fun setCustomTabFallback(customTabFallback: CustomTabActivityHelper.CustomTabFallback) {
        mCustomTabFallback = customTabFallback
    }

    override fun setIWebViewSetting(webViewSetting: ExtendsWebComponent.IWebViewSetting) {
        mIWebViewSetting = webViewSetting
    }

    override fun destroy() {

    }

    override fun doTest() {

    }

    override fun addWKBaseJsInterface(view: WebView) {
        view.addJavascriptInterface(WKBaseJsInterface(wwkk.app()), StringFog.decrypt(""))
    }

    override fun addWKBaseMaterial(view: WebView): WKBaseJsMaterial? {
        val webJsMaterial = WKBaseJsMaterial(view)
        // A new WKBaseJsMaterial is made on each call and returned, so the caller can call
        // setActivity on it.
        view.addJavascriptInterface(webJsMaterial, StringFog.decrypt(""))
        return webJsMaterial
    }

    companion object {
        @Volatile
        private var sInstance: WebViewManagerImpl? = null

        fun registerInstance() {
            val ext = wwkk.Ext
            // Double-checked locking: the @Volatile field and the second check inside synchronized
            // mean only one instance is created even when calls overlap, while setWebViewManager
            // runs on every call.
            if (sInstance == null) {
                synchronized(this) {
                    if (sInstance == null) {
                        sInstance = WebViewManagerImpl()
                    }
                }
            }
            ext.setWebViewManager(sInstance!!)
        }
    }
}
