/*
 * Supplies the activation SDK base class with this app's identity and device data, each override
 * delegating to a helper or to wwkk. getOtherParams builds the extra key-value list of package
 * name, all meta-data as one string, and the GAID, then records the GAID that was sent.
 */
package com.dorvitec.business.func.record.activate

import android.content.Context

import com.cloud.sdk.activate.AbsActivateAssist
import com.cloud.sdk.activate.KVParam
import com.cloud.sdk.utils.DeviceIDUtils
import com.nip.p.TrustMeta
import com.torrevio.slice.cut.asmr.StringFog
import com.dorvitec.business.utils.DavinciHelper
import com.dorvitec.business.utils.MetaData
import com.dorvitec.business.utils.TrustUtils
import com.dorvitec.business.utils.Utility
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk

/**
 * The given Context serves getContext, getUUID and getIdentifier, while the other methods read
 * wwkk.app() instead.
 */
internal class ActivateAssist(private val mContext: Context) : AbsActivateAssist() {

    override fun getTrustMeta(): TrustMeta? {
        return TrustUtils.getMetaFromAccount()
    }

    override fun getUUID(): String {
        return DeviceIDUtils.getUUID(mContext)
    }

    override fun getAppName(): String? {
        return wwkk.account().pkg
    }

    override fun getContext(): Context {
        return mContext
    }

    override fun getIdentifier(): String {
        return Utils.getIdentifier(mContext)
    }

    override fun isDebugMode(): Boolean {
        return wwkk.isDebug
    }

    override fun getServerAddress(): String? {
        return DavinciHelper.getDomain()
    }

    override fun getRecommendChannelCode(): String {
        return wwkk.getRecommendChannelCode()
    }

    override fun getChannelCode(): String? {
        return wwkk.getChannelCode()
    }

    override fun getOtherParams(): List<KVParam> {
        val result: MutableList<KVParam> = mutableListOf()
        result.add(KVParam().apply {
            key = StringFog.decrypt("")
            value = wwkk.app().packageName
        })
        result.add(KVParam().apply {
            key = StringFog.decrypt("")
            value = MetaData.getAllMetaDataString(wwkk.app().applicationContext)
        })
        // The GAID is read once, so the value placed in the request and the value passed to
        // setActivateWithGaid are always the same.
        val gaid = GaidUpload.getGaid()
        result.add(KVParam().apply {
            key = StringFog.decrypt("")
            value = gaid
        })
        GaidUpload.setActivateWithGaid(gaid)
        return result
    }

    override fun getSO(): String {
        return Utility.getMncSim(wwkk.app())
    }

    override fun getAID(): String? {
        // Uses the application context from wwkk.app() rather than mContext to read the Android
        // ID.
        val context = wwkk.app().applicationContext
        return DeviceIDUtils.getAndroidID(context)
    }
}
