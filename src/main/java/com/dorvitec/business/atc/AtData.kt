/*
 * Builds one serializable record of device and session context for a list of touch events. The
 * constructor fills every field in a single pass from the locale, network helpers, time zone,
 * clock, SIM, battery holder and screen size. It also sets is_s from the events' keyword values.
 * All values are stored as strings. If any step throws, the exception is printed and reported to
 * Crashlytics and to wwkk.dp(), and fields not yet reached keep their defaults.
 */
package com.dorvitec.business.atc

import android.content.Context
import android.text.TextUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.torrevio.slice.cut.asmr.StringFog
import com.dorvitec.business.utils.NetworkUtils
import com.dorvitec.business.utils.Utility
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk
import java.io.Serializable
import java.util.Locale
import java.util.TimeZone

class AtData : Serializable {
    lateinit var le //语言和国家
            : String
    var ip //ip地址
            : String = ""
    var tz: String = "" //时区
    var ts //时间戳，单位：毫秒
            : String = ""
    var nt: String = "" //网络类型
    var type //事件类型
            : String = ""
    var mes: ArrayList<MotionEventInfo>? = null //手势数组
    var is_s //是否存在keyword为1的手势
            : String = ""
    var mnc //运营商，无卡为空
            : String = ""
    var cap //设备电量
            : String = ""
    var sx //屏幕宽度
            : String = ""
    var sy //屏幕高度
            : String = ""
    var mlen //手势数量
            : String = ""

    constructor(context: Context, eventType: Int, mes: ArrayList<MotionEventInfo>, motionLength: Int) {
        try {
            le =
                Locale.getDefault().language + StringFog.decrypt("") + Locale.getDefault().country
            ip = NetworkUtils.getIpAddressString()
            // rawOffset is in milliseconds and excludes daylight saving, so dividing by 3,600,000
            // with integer division gives whole hours and drops fractions: UTC+5:30 gives 5, UTC-3
            // gives -3.
            val tzi: Long = TimeZone.getDefault().rawOffset / (1000 * 60 * 60L)
            // A negative tzi already prints its own minus sign when concatenated, so both branches
            // only add a prefix in front of the number.
            if (tzi > 0) {
                tz = StringFog.decrypt("") + tzi
            } else {
                tz = StringFog.decrypt("") + tzi
            }
            ts = System.currentTimeMillis().toString() + ""
            nt = NetworkUtils.getNetworkStateDisplayName(context)
            type = eventType.toString()
            // Starts at 0 and becomes 1 at the first event whose keyword is 1; the loop breaks
            // there because one match decides it, and an empty list leaves 0.
            is_s = 0.toString()
            this.mes = mes
            for (m in mes) {
                if (m.keyword == 1) {
                    is_s = 1.toString()
                    break
                }
            }
            var mncSim: String = Utility.getMncSim(wwkk.app())
            mnc = if (TextUtils.isEmpty(mncSim)) "" else mncSim
            cap = WKBaseBatteryReceiver.BatteryHolder.getBatteryLevel().toString()
            sx = Utils.getTrueScreenWidth(wwkk.app()).toString()
            sy = Utils.getTrueScreenHeight(wwkk.app()).toString()
            // mlen comes from the caller rather than from mes.size, so the two can differ.
            mlen = motionLength.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
            wwkk.dp().recordForFirebase(StringFog.decrypt(""), StringFog.decrypt(""))
        }
    }

    /**
     * Chains all fields except mes in a fixed order with decrypt results as separators; mes goes
     * last, rendered by ArrayList.toString, which calls MotionEventInfo.toString on each element.
     */
    override fun toString(): String {
        return StringFog.decrypt("") + le + StringFog.decrypt("") +
                StringFog.decrypt("") + ip + StringFog.decrypt("") +
                StringFog.decrypt("") + tz + StringFog.decrypt("") +
                StringFog.decrypt("") + ts + StringFog.decrypt("") +
                nt + StringFog.decrypt("") +
                StringFog.decrypt("") + type + StringFog.decrypt("") +
                is_s + StringFog.decrypt("") +
                cap + StringFog.decrypt("") +
                mnc + StringFog.decrypt("") +
                sx + StringFog.decrypt("") +
                sy + StringFog.decrypt("") +
                mlen + StringFog.decrypt("") +
                mes + StringFog.decrypt("")
    }
}
