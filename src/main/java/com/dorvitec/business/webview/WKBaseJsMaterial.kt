/*
 * Exposes a JavaScript bridge from a WebView to the ArmadaManager material SDK. Page scripts call
 * the annotated methods to create sources, request materials, check for cached ones and show popup
 * or incentive materials. They also record feature, should-show and SSP events through wwkk.dp(),
 * wwkk.fluyt() and AutoTrack. Showing is posted to the main looper through the shared HANDLER,
 * because bridge methods run on a WebView background thread. Material callbacks report back to the
 * page through invokeJsMethod, which runs a script built around the space id in mWebView.
 */
package com.dorvitec.business.webview

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.valtarel.tracker.tracer.AutoTrack
import com.gardavio.android.armada.api.IIncentiveMaterialListener
import com.gardavio.android.armada.api.OnMaterialClickListener
import com.gardavio.android.armada.api.OnMaterialCloseListener
import com.gardavio.android.armada.sdk.ArmadaManager
import com.nip.i.Pas
import com.torrevio.slice.cut.asmr.StringFog
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk
import java.lang.ref.WeakReference

/**
 * Keeps the WebView it reports back to; WebViewManagerImpl.addWKBaseMaterial creates this object
 * and registers it on that same WebView.
 */
class WKBaseJsMaterial(private val mWebView: WebView) {
    /**
     * Held weakly so the bridge does not keep an activity alive. It is null until setActivity
     * runs, and its referent may be cleared at any time.
     */
    @JvmField
    var mActivity: WeakReference<Activity?>? = null

    @JavascriptInterface
    fun createPopupSource(spaceId: Int) {
        ArmadaManager.getInstance().createPopupSource(spaceId)
    }

    @JavascriptInterface
    fun createIncentiveSource(spaceId: Int) {
        ArmadaManager.getInstance().createIncentiveSource(spaceId)
    }

    @JavascriptInterface
    fun setInternalSpace(spaceId: Int, load: Boolean) {
        ArmadaManager.getInstance().setInternalSpace(spaceId, load)
    }

    @JavascriptInterface
    fun requestMaterial(spaceId: Int) {
        // Passes null as the second argument, so this call sets no callback that reaches the page.
        ArmadaManager.getInstance().requestMaterial(spaceId, null)
    }

    @JavascriptInterface
    fun hasCache(spaceId: Int): Boolean {
        return ArmadaManager.getInstance().hasCache(spaceId)
    }

    @JavascriptInterface
    fun finishRequest(spaceId: Int) {
        ArmadaManager.getInstance().finishRequest(spaceId)
    }

    @JavascriptInterface
    fun isFunctionEnabled(spaceId: Int, age: Boolean): Boolean {
        return ArmadaManager.getInstance().isFunctionEnabled(spaceId, age)
    }

    @JavascriptInterface
    fun showPopup(spaceId: Int) {
        // The fetch and show run on the main thread instead of the bridge thread, so the
        // JavaScript call returns at once with no result.
        Companion.HANDLER.post(object : Runnable {
            override fun run() {
                val popupMaterial = ArmadaManager.getInstance().fetchPopupMaterial(spaceId)
                // event id shared by the shown, click and close records of this display
                val eventId = Utils.getStringMD5(wwkk.getToken() + StringFog.decrypt("") + System.currentTimeMillis())
                // When no popup material is returned for the space, nothing is shown, recorded or
                // reported to the page.
                if (popupMaterial != null) {
                    val clickListener: OnMaterialClickListener = object : OnMaterialClickListener {
                        override fun onMaterialClick() {
                            wwkk.dp().recordADClick(spaceId, eventId)
                            invokeJsMethod(StringFog.decrypt("") + spaceId + StringFog.decrypt(""))
                        }
                    }
                    // Both listeners are attached before showAsPopup, so a click or close during
                    // display is caught.
                    popupMaterial.setOnMaterialCloseListener(object : OnMaterialCloseListener {
                        override fun onMaterialClose() {
                            wwkk.dp().recordADClose(spaceId, eventId)
                            invokeJsMethod(StringFog.decrypt("") + spaceId + StringFog.decrypt(""))
                        }
                    })
                    popupMaterial.setOnMaterialClickListener(clickListener)
                    popupMaterial.showAsPopup()
                    // The shown record is written only after showAsPopup returns.
                    wwkk.dp().recordADShown(spaceId, eventId)
                }
            }
        })
    }

    @JavascriptInterface
    fun showIncentive(spaceId: Int) {
        Companion.HANDLER.post(object : Runnable {
            override fun run() {
                val incentiveMaterial = ArmadaManager.getInstance().fetchIncentiveMaterial(spaceId)
                // event id shared by the shown, click and close records of this display
                val eventId = Utils.getStringMD5(wwkk.getToken() + StringFog.decrypt("") + System.currentTimeMillis())
                if (incentiveMaterial != null) {
                    // onRewarded ignores the amount and string it receives; reward and dismiss
                    // only notify the page with a script built from the space id.
                    incentiveMaterial.setIncentiveMaterialListener(object : IIncentiveMaterialListener {
                        override fun onRewarded(amount: Float, s: String) {
                            invokeJsMethod(StringFog.decrypt("") + spaceId + StringFog.decrypt(""))
                        }

                        override fun onDismissed() {
                            invokeJsMethod(StringFog.decrypt("") + spaceId + StringFog.decrypt(""))
                        }
                    })
                    val clickListener: OnMaterialClickListener = object : OnMaterialClickListener {
                        override fun onMaterialClick() {
                            wwkk.dp().recordADClick(spaceId, eventId)
                            invokeJsMethod(StringFog.decrypt("") + spaceId + StringFog.decrypt(""))
                        }
                    }
                    incentiveMaterial.setOnMaterialCloseListener(object : OnMaterialCloseListener {
                        override fun onMaterialClose() {
                            wwkk.dp().recordADClose(spaceId, eventId)
                            // Close posts the page notification back onto the main looper, so it
                            // runs after this callback returns; click calls invokeJsMethod
                            // directly instead.
                            HANDLER.post(object : Runnable {
                                override fun run() {
                                    invokeJsMethod(StringFog.decrypt("") + spaceId + StringFog.decrypt(""))
                                }
                            })
                        }
                    })
                    incentiveMaterial.setOnMaterialClickListener(clickListener)
                    // falls back to the application context when no activity is attached
                    var activity = if (mActivity != null) (mActivity!!.get() as Context?) else null
                    if (activity == null) {
                        activity = wwkk.app()
                    }
                    // The shown record and the show call are skipped only when both the held
                    // activity and wwkk.app() are null.
                    if (activity != null) {
                        wwkk.dp().recordADShown(spaceId, eventId)
                        incentiveMaterial.show(activity)
                    }
                }
            }
        })
    }

    @JavascriptInterface
    fun recordADFeaturePv(spaceId: Int) {
        wwkk.dp().recordADFeaturePv(spaceId)
    }

    @JavascriptInterface
    fun recordADFeaturePv(spaceId: Int, usage: String) {
        // The usage JSON string is turned into a map by WKBaseJsInterface's parser before it is
        // recorded.
        wwkk.dp().recordADFeaturePv(spaceId, WKBaseJsInterface.Companion.parseJsonToUsageMap(usage))
    }

    @JavascriptInterface
    fun recordADShouldShow(spaceId: Int) {
        // Passes null as the last argument; the two-argument overload below also passes a parsed
        // usage map.
        wwkk.dp().recordADShouldShow(spaceId, null)
    }

    @JavascriptInterface
    fun recordADShouldShow(spaceId: Int, usage: String) {
        wwkk.dp().recordADShouldShow(spaceId, WKBaseJsInterface.Companion.parseJsonToUsageMap(usage), null)
    }

    @JavascriptInterface
    fun sendSSPEd(spaceId: Int, adPosition: Int, adSiteID: String, adSource: String) {
        wwkk.fluyt().armadaManager.sendSSPEd(spaceId, adPosition, adSiteID, adSource)
        // adPosition goes to AutoTrack as a string but to the SSP manager as an Int.
        AutoTrack.onADEvent(Pas.Ad.AD_SHOWN, adPosition.toString() + "", adSource, adSiteID)
    }

    @JavascriptInterface
    fun sendSSPClick(spaceId: Int, adPosition: Int, adSiteID: String, adSource: String) {
        wwkk.fluyt().armadaManager.sendSSPClick(spaceId, adPosition, adSiteID, adSource)
        AutoTrack.onADEvent(Pas.Ad.AD_CLICK, adPosition.toString() + "", adSource, adSiteID)
    }

    private fun invokeJsMethod(js: String) {
        // evaluateJavascript exists from KITKAT (API 19) on; older versions pass the same string
        // to loadUrl.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.evaluateJavascript(js, null)
        } else {
            mWebView.loadUrl(js)
        }
    }

    /**
     * Replaces any earlier reference; only a weak reference to the activity is kept.
     */
    fun setActivity(activity: Activity) {
        mActivity = WeakReference(activity)
    }

    companion object {
        /**
         * One main-looper handler shared by every instance of the bridge.
         */
        private val HANDLER: Handler = Handler(Looper.getMainLooper())
    }
}
