/*
 * Exposes app, device, locale, network, server and A/B-test data to JavaScript running in a
 * WebView, and lets that script store preferences, copy text, show toasts, launch other apps, open
 * pages and record events. Each @JavascriptInterface method can be called from page script once an
 * instance is registered on a WebView. Each call either reads the Context passed in or delegates
 * to wwkk, Utils, ServerLocator or SharePreUtils. Structured answers are returned as JSON text,
 * and most failures become defaults such as -1, an empty string or false.
 */
package com.dorvitec.business.webview

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.text.TextUtils
import android.webkit.JavascriptInterface
import android.widget.Toast
import com.torrevio.slice.cut.asmr.StringFog
import com.dorvitec.business.wwkk
import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.utils.OtherUtils
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.utils.Utils
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap

/**
 * mContext backs the resource, package manager, system service and activity calls, so it must stay
 * usable for as long as the page can call in.
 */
class WKBaseJsInterface(private val mContext: Context) {
    @JavascriptInterface
    fun getAppName(): String {
        return mContext.getString(mContext.applicationInfo.labelRes)
    }

    @JavascriptInterface
    fun getAppVersion(): Int {
        // The script receives -1 when the package lookup throws NameNotFoundException.
        var versionCode = -1
        try {
            versionCode =
                mContext.packageManager.getPackageInfo(getPackageName(), 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return versionCode
    }

    @JavascriptInterface
    fun getChannelCode(): String? {
        return wwkk.getChannelCode()
    }

    @JavascriptInterface
    fun getWwkkToken(): String? {
        return wwkk.getToken()
    }

    @JavascriptInterface
    fun getCountryCode(): String {
        val countryCode: String
        val resources = mContext.resources
        if (resources != null) {
            // The country comes from the configuration locale; for example, en_US gives "US". It
            // is empty only when there are no resources.
            val locale = resources.configuration.locale
            countryCode = locale.country
        } else {
            countryCode = ""
        }
        return countryCode
    }

    @JavascriptInterface
    fun getDeviceInfo(): String {
        // Builds a flat object of Build fields plus a nested object of Build.VERSION values stored
        // under its own key. Every key is produced at runtime by StringFog.decrypt.
        val jsonDeviceInfo = JSONObject()
        try {
            jsonDeviceInfo.put(StringFog.decrypt(""), Build.ID)
            jsonDeviceInfo.put(StringFog.decrypt(""), Build.DISPLAY)
            jsonDeviceInfo.put(StringFog.decrypt(""), Build.PRODUCT)
            jsonDeviceInfo.put(StringFog.decrypt(""), Build.DEVICE)
            jsonDeviceInfo.put(StringFog.decrypt(""), Build.BOARD)
            jsonDeviceInfo.put(StringFog.decrypt(""), Build.CPU_ABI)
            jsonDeviceInfo.put(StringFog.decrypt(""), Build.MANUFACTURER)
            jsonDeviceInfo.put(StringFog.decrypt(""), Build.BRAND)
            jsonDeviceInfo.put(StringFog.decrypt(""), Build.MODEL)
            jsonDeviceInfo.put(StringFog.decrypt(""), Build.TYPE)
            jsonDeviceInfo.put(StringFog.decrypt(""), Build.USER)
            jsonDeviceInfo.put(StringFog.decrypt(""), Build.HOST)
            // Build.TIME is a millisecond timestamp, so it is stored as a long.
            jsonDeviceInfo.put(StringFog.decrypt(""), Build.TIME)
            val jsonBuildInfo = JSONObject()
            jsonBuildInfo.put(StringFog.decrypt(""), Build.VERSION.SDK_INT)
            jsonBuildInfo.put(StringFog.decrypt(""), Build.VERSION.INCREMENTAL)
            jsonBuildInfo.put(StringFog.decrypt(""), Build.VERSION.RELEASE)
            jsonBuildInfo.put(StringFog.decrypt(""), Build.VERSION.CODENAME)
            jsonDeviceInfo.put(StringFog.decrypt(""), jsonBuildInfo)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return jsonDeviceInfo.toString()
    }

    @JavascriptInterface
    fun getDisplayMetrics(): String {
        val json = JSONObject()
        try {
            // These first five entries are fixed constants and are not read from the device. The
            // real DisplayMetrics values follow.
            json.put(StringFog.decrypt(""), 120)
            json.put(StringFog.decrypt(""), 160)
            json.put(StringFog.decrypt(""), 240)
            json.put(StringFog.decrypt(""), 320)
            json.put(StringFog.decrypt(""), 160)
            val dm = mContext.resources.displayMetrics
            json.put(StringFog.decrypt(""), dm.widthPixels)
            json.put(StringFog.decrypt(""), dm.heightPixels)
            json.put(StringFog.decrypt(""), dm.density)
            json.put(StringFog.decrypt(""), dm.densityDpi)
            json.put(StringFog.decrypt(""), dm.scaledDensity)
            json.put(StringFog.decrypt(""), dm.xdpi)
            json.put(StringFog.decrypt(""), dm.ydpi)
            // scaledDensity is written three times in total, under separate keys.
            json.put(StringFog.decrypt(""), dm.scaledDensity)
            json.put(StringFog.decrypt(""), dm.scaledDensity)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return json.toString()
    }

    @JavascriptInterface
    fun getIdentifier(): String {
        return Utils.getIdentifier(mContext)
    }

    @JavascriptInterface
    fun getLocaleString(): String {
        // Any null along the resources, configuration and locale chain leaves the empty string.
        // Locale.toString gives forms like "en_US".
        var localeString = ""
        val resources = mContext.resources
        if (resources != null) {
            val config = resources.configuration
            if (config != null) {
                val locale = config.locale
                if (locale != null) {
                    localeString = locale.toString()
                }
            }
        }
        return localeString
    }

    @JavascriptInterface
    fun getMncNetwork(): String {
        return Utils.getMncNetwork(mContext)
    }

    @JavascriptInterface
    fun getNetworkType(): String? {
        return Utils.networkType
    }

    @JavascriptInterface
    fun getPackageName(): String {
        return mContext.packageName
    }

    @JavascriptInterface
    fun getPlatform(): String {
        return StringFog.decrypt("")
    }

    @JavascriptInterface
    fun isWifi(): Boolean {
        return Utils.isWifi
    }

    @JavascriptInterface
    fun getRegion(): String {
        // Passes true to getServerRegion and hands back only the name of the region it returns.
        return ServerLocator.getServerRegion(true).name
    }

    @JavascriptInterface
    fun getServerAddress(): String {
        return ServerLocator.getServerAddress()
    }

    /**
     * 获取当前CDN服务地址
     */
    @JavascriptInterface
    fun getCDNServerAddress(): String {
        return ServerLocator.getCDNServerAddress()
    }

    @JavascriptInterface
    fun getExperimentMark(): String {
        return wwkk.abtest().experimentMark
    }

    @JavascriptInterface
    fun getKey(key: String): String {
        // A missing key yields the default "", and a null result is also mapped to "", so script
        // never receives null.
        return SharePreUtils.getInstance().getString(key, "") ?: ""
    }

    @JavascriptInterface
    fun setKey(key: String, value: String) {
        // The key is stored exactly as given, so getKey reads it back from the same store.
        SharePreUtils.getInstance().putString(key, value)
    }

    @JavascriptInterface
    fun getNativeString(name: String): String {
        // Looks up the string resource in this app's own package.
        return getNativeString(name, getPackageName())
    }

    @JavascriptInterface
    fun getNativeString(name: String, packageName: String?): String {
        try {
            // getIdentifier returns 0 when no resource matches. getString(0) then throws
            // NotFoundException, which the catch turns into "".
            return mContext.resources.getString(
                mContext.resources.getIdentifier(
                    name, StringFog.decrypt(""), packageName
                )
            )
        } catch (e: Resources.NotFoundException) {
            return ""
        }
    }

    @JavascriptInterface
    fun launchApp(packageName: String): Boolean {
        var result = false
        if (mContext == null) {
            return result
        }
        val pm = mContext.packageManager
        // This is null when the package is absent or has no launch intent, in which case result
        // stays false.
        val intent = pm.getLaunchIntentForPackage(packageName)
        try {
            if (intent != null) {
                mContext.startActivity(intent)
                result = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    @JavascriptInterface
    fun pasteBoard(content: String) {
        // The safe cast leaves cmb null if the service is not a ClipboardManager, and then nothing
        // is copied.
        val cmb = mContext.getSystemService(StringFog.decrypt("")) as? ClipboardManager
        val clip = ClipData.newPlainText(StringFog.decrypt(""), content)
        cmb?.setPrimaryClip(clip)
    }

    @JavascriptInterface
    fun showToast(message: String) {
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show()
    }

    @JavascriptInterface
    fun record(eventId: String, extras: String) {
        // JSON text becomes a map. Text that is not JSON is kept whole under one fallback key, as
        // parseJsonToUsageMap shows.
        val extrasMap: Map<String, Any> = parseJsonToUsageMap(extras)
        wwkk.dp().record(eventId, extrasMap)
    }

    @JavascriptInterface
    fun record(eventId: String, key: String, value: String) {
        // A single key/value pair is wrapped into a one-entry map for the same recorder.
        val extraMap: MutableMap<String, Any> = HashMap()
        extraMap[key] = value
        wwkk.dp().record(eventId, extraMap)
    }

    /**
     * 在新的标签页打开H5
     */
    @JavascriptInterface
    fun openInNewTab(url: String) {
        wwkk.webview().open(url)
    }

    /**
     * 跳转Google Play
     */
    @JavascriptInterface
    fun starToGooglePlay(url: String) {
        try {
            // The app context from wwkk.app() is used here rather than mContext. Any exception
            // from the store launch is only printed.
            OtherUtils.startToStoreByUrl(wwkk.app(), url)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JavascriptInterface
    fun triggerDiversion(key: String) {
        wwkk.abtest().triggerDiversion(key)
    }

    @JavascriptInterface
    fun getParamStringValue(key: String, defaultValue: String): String {
        return wwkk.abtest().getParamStringValue(key, defaultValue)
    }

    @JavascriptInterface
    fun belongsToExperiment(key: String): Boolean {
        return wwkk.abtest().belongsToExperiment(key)
    }

    companion object {
        /**
         * For example, '{"a":1,"b":"x"}' gives {a=1, b="x"}, and the values keep their JSON types:
         * Integer, String, nested JSONObject, or JSONObject.NULL. An empty string returns an empty
         * map.
         */
        fun parseJsonToUsageMap(extras: String): Map<String, Any> {
            val map: MutableMap<String, Any> = HashMap()
            if (TextUtils.isEmpty(extras)) {
                return map
            }
            try {
                val json = JSONObject(extras)
                val keys = json.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // The json[key] operator is JSONObject.get. Here it cannot throw, because the
                    // key came from the object's own key iterator.
                    val value = json[key]
                    map[key] = value
                }
            } catch (e: JSONException) {
                // The JSONObject constructor throws before any key is copied. Malformed text such
                // as "abc" therefore yields a map whose only entry holds the raw input.
                map[StringFog.decrypt("")] = extras
                e.printStackTrace()
            }
            return map
        }
    }
}
