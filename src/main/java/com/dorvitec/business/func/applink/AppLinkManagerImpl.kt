/*
 * Resolves a deferred deep-link target and opens it at most once per handle cycle. One source is
 * the install referrer, split into key/value pairs and read under a fixed key; the other is the
 * Facebook deferred app link, fetched asynchronously in init and cached in a field. getTargetUri
 * and handleDeferredDeepLink both prefer the referrer target and fall back to the Facebook one.
 * Each source has its own started flag, which resetHandleState clears; init calls that reset
 * before fetching.
 */
package com.dorvitec.business.func.applink

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import com.facebook.applinks.AppLinkData
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.torrevio.slice.cut.asmr.StringFog
import com.dorvitec.business.func.referrer.InstallReferrer
import com.dorvitec.business.wwkk

class AppLinkManagerImpl private constructor() : AppLinkManager {
    companion object {
        private val TAG = StringFog.decrypt("")
        private val REFERRER_DATA_TARGET_URL_KEY = StringFog.decrypt("")

        @Volatile
        private var instance: AppLinkManagerImpl? = null
        /**
         * Same double-checked locking as a lazy singleton: the second null check inside
         * synchronized keeps concurrent callers from building two instances.
         */
        fun registerInstance() {
            wwkk.Ext.appLinkManager = instance
                    ?: synchronized(this) {
                        instance ?: AppLinkManagerImpl().also { instance = it }
                    }
        }
    }


    /**
     * A null or empty referrer gives an empty map. Otherwise each pair is split again; a pair with
     * fewer than two parts is skipped, parts past the second are ignored, so parts [k, v, w] store
     * k to v, and a repeated key keeps its last value.
     */
    override fun getInstallReferrerData(): HashMap<String, String> {
        val referrerMap = HashMap<String, String>()


        val rawReferrer = InstallReferrer.getInstallReferrer()
        if (TextUtils.isEmpty(rawReferrer)) {
            return referrerMap
        }

        // dropLastWhile removes the trailing empty strings that a trailing delimiter leaves,
        // matching Java String.split behaviour.
        val pairs =
            rawReferrer!!.split(StringFog.decrypt("").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (pair in pairs) {
            val keyValue = pair.split(StringFog.decrypt("").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (keyValue.size >= 2) {
                referrerMap[keyValue[0]] = keyValue[1]
            }
        }

        return referrerMap
    }

    /**
     * The referrer target wins whenever present; the Facebook target is returned only otherwise,
     * and is still null if its fetch has not completed or found nothing.
     */
    override fun getTargetUri(): Uri? {
        val adWordsUri = adWordsDeferredAppLinkTargetUri
        return if (adWordsUri == null) {
            facebookDeferredAppLinkTargetUri
        } else {
            adWordsUri
        }
    }

    /**
     * Recomputed on every read by re-parsing the referrer, so it holds no cached state.
     */
    private val adWordsDeferredAppLinkTargetUri: Uri?
        private get() {
            val referrerData = getInstallReferrerData()
            val targetUrl = referrerData[REFERRER_DATA_TARGET_URL_KEY]
            return if (TextUtils.isEmpty(targetUrl)) {
                null
            } else Uri.parse(targetUrl)
        }
    /**
     * Written from the AppLinkData completion callback, so it stays null until that fetch delivers
     * a non-empty target.
     */
    private var facebookDeferredAppLinkTargetUri: Uri? = null

    /**
     * Initialize.
     * Fetches the Facebook deferred deep link.
     * */
    override fun init() {
        // Resetting first lets a fresh init launch both targets again.
        resetHandleState()
        AppLinkData.fetchDeferredAppLinkData(
            wwkk.app(),
            AppLinkData.CompletionHandler { appLinkData ->
                if (appLinkData != null) {
                    val targetUri = appLinkData.targetUri
                    wwkk.log(TAG, StringFog.decrypt("") + targetUri)
                    // Only a non-empty URI overwrites the cache; a null or empty result leaves any
                    // earlier value in place.
                    if (targetUri != null && !TextUtils.isEmpty(targetUri.toString())) {
                        facebookDeferredAppLinkTargetUri = targetUri
                    }
                } else {
                    wwkk.log(TAG, StringFog.decrypt(""))
                }
            })
    }

    private var isAdWordsDeferredAppLinkTargetUriStarted = false
    private var isFacebookDeferredAppLinkTargetUriStarted = false

    /**
     * Handle deferred deep link.
     */
    override fun handleDeferredDeepLink(context: Context): Boolean {
        // Short-circuit: the Facebook handler runs only when the referrer handler returns false,
        // so at most one activity is started per call.
        return handleAdWordsDeferredAppLinkTargetUrl(context) || handleFacebookDeferredAppLinkTargetUrl(
            context
        )
    }

    private fun handleAdWordsDeferredAppLinkTargetUrl(context: Context): Boolean {
        if (isAdWordsDeferredAppLinkTargetUriStarted) {
            wwkk.log(
                TAG,
                StringFog.decrypt("")
            )
            return false
        }
        val referrerData = getInstallReferrerData()
        val targetUrl = referrerData[REFERRER_DATA_TARGET_URL_KEY]
        if (TextUtils.isEmpty(targetUrl)) {
            return false
        }
        val intent = Intent()
        try {
            intent.data = Uri.parse(targetUrl)
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK,
            // otherwise startActivity throws.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            // Set only after startActivity succeeds, so a failed launch can be retried on a later
            // call.
            isAdWordsDeferredAppLinkTargetUriStarted = true
            return true
        } catch (e: Exception) {
            wwkk.loge(TAG, StringFog.decrypt("") + targetUrl)
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        return false
    }

    private fun handleFacebookDeferredAppLinkTargetUrl(context: Context): Boolean {
        if (isFacebookDeferredAppLinkTargetUriStarted) {
            wwkk.log(
                TAG,
                StringFog.decrypt("")
            )
            return false
        }
        if (facebookDeferredAppLinkTargetUri == null) {
            return false
        }
        val intent = Intent()
        // Reads the cached URI as it is now; no parsing is needed, unlike the referrer path.
        intent.data = facebookDeferredAppLinkTargetUri
        try {
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            isFacebookDeferredAppLinkTargetUriStarted = true
            return true
        } catch (e: Exception) {
            wwkk.loge(
                TAG,
                StringFog.decrypt("") + facebookDeferredAppLinkTargetUri
            )
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        return false
    }


    /**
     * Clears both started flags so each target may be launched once more; the cached Facebook URI
     * is kept.
     */
    override fun resetHandleState() {
        isAdWordsDeferredAppLinkTargetUriStarted = false
        isFacebookDeferredAppLinkTargetUriStarted = false
    }
}
