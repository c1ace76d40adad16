/*
 * Holds the string keys used for event recording. Each key is decoded once through
 * StringFog.decrypt when DPConst is first accessed. Most event keys are BASE_PATH followed by a
 * decoded segment, so their values depend on BASE_PATH. PREFIX_COMMERCIAL, REFERRER_PREFIX and
 * INSTALL_REFERRER_PREFIX stand on their own. BASE_EXT is the only function, and it is rebuilt
 * from the app's package name on every call instead of being fixed at initialization.
 */
package com.dorvitec.business.func.record.dp

import com.torrevio.slice.cut.asmr.StringFog
import com.dorvitec.business.wwkk

object DPConst {
    /**
     * BASE_PATH must stay declared above every key that concatenates it, because object properties
     * initialize from top to bottom. A key moved above it would read it before it is assigned.
     */
    val BASE_PATH = StringFog.decrypt("")
    val PREFIX_COMMERCIAL = StringFog.decrypt("")
    val REFERRER_PREFIX = StringFog.decrypt("")
    val INSTALL_REFERRER_PREFIX = StringFog.decrypt("")

    // Builds a suffix from the app's package name; falls back to the bare prefix on failure.
    fun BASE_EXT(): String {
        // The value starts as the decoded prefix, so the catch path still returns a usable string.
        var append_ext = StringFog.decrypt("")
        try {
             // This reads wwkk.app() on each call, so it must not run before the application
             // object is available. If it does, the exception path returns only the prefix.
             // replace swaps every occurrence of one decoded substring in the package name.
             append_ext = append_ext + wwkk.app().packageName.replace(StringFog.decrypt(""), StringFog.decrypt(""))
        } catch (e: Exception) {
            // Any exception from wwkk.app() or replace is printed and swallowed here, so callers
            // never receive it.
            e.printStackTrace()
        }
        return append_ext
    }

//评分
    val RATE_CLOSE = BASE_PATH + StringFog.decrypt("")
    val RATE_SHOW = BASE_PATH + StringFog.decrypt("")
    val RATE_RATE = BASE_PATH + StringFog.decrypt("")
    val RATE_LATER = BASE_PATH + StringFog.decrypt("")
    /**
     * There are five separate keys, one for each star button. A caller mapping a star count to a
     * key must choose among them itself, because no lookup by number exists here.
     */
    val RATE_STAR_CLICK_1 = BASE_PATH + StringFog.decrypt("")
    val RATE_STAR_CLICK_2 = BASE_PATH + StringFog.decrypt("")
    val RATE_STAR_CLICK_3 = BASE_PATH + StringFog.decrypt("")
    val RATE_STAR_CLICK_4 = BASE_PATH + StringFog.decrypt("")
    val RATE_STAR_CLICK_5 = BASE_PATH + StringFog.decrypt("")

    /**
     * The floating-layer keys continue down through FP_OPEN_PLAY and share the same BASE_PATH
     * prefix.
     */
    val FP_SHOW_URL = BASE_PATH + StringFog.decrypt("")
    //浮层推荐feeds
    val FP_SHOW_FEEDS = BASE_PATH + StringFog.decrypt("")
    val FP_SHOW_APP_WALL = BASE_PATH + StringFog.decrypt("")
    val FP_SHOW_APP_FAMILY = BASE_PATH + StringFog.decrypt("")

    //浮层push 进入
    val FP_INTERCEPT_NOTIFICATION = BASE_PATH + StringFog.decrypt("")
    //浮层Play
    val FP_OPEN_PLAY = BASE_PATH + StringFog.decrypt("")

//退出弹窗
    val APP_EXIT = BASE_PATH + StringFog.decrypt("")
    val EXIT_AD_SHOW = BASE_PATH + StringFog.decrypt("")
    val EXIT_AD_CLICK = BASE_PATH + StringFog.decrypt("")

    //展示
    val PM_GUIDE_SHOW = BASE_PATH + StringFog.decrypt("")
    val PM_GUIDE_CLOSE_CLICK = BASE_PATH + StringFog.decrypt("")
    //自动启动管理点击
    val PM_GUIDE_AUTO_START_CLICK = BASE_PATH + StringFog.decrypt("")
    //进程保护点击
    val PM_GUIDE_PROTECT_CLICK = BASE_PATH + StringFog.decrypt("")
    //浮层点击
    val PM_GUIDE_OVERLAY_CLICK = BASE_PATH + StringFog.decrypt("")
    val PM_GUIDE_APP_USAGE_CLICK = BASE_PATH + StringFog.decrypt("")
    val PM_GUIDE_ALL_COMPLETE = BASE_PATH + StringFog.decrypt("")
    //外部关闭弹窗
    val PM_GUIDE_OUT_CLOSE = BASE_PATH + StringFog.decrypt("")
    //外部打开弹窗
    val PM_GUIDE_OUT_OPEN = BASE_PATH + StringFog.decrypt("")

    val DL_OPEN_HANDLER = BASE_PATH + StringFog.decrypt("")
    val DL_OPEN_FAILED = BASE_PATH + StringFog.decrypt("")
    val DL_OPEN_SUCCESS = BASE_PATH + StringFog.decrypt("")

    val ENTER_SKIP_CLICK_SKIP = BASE_PATH + StringFog.decrypt("")
    val FLUYT_PRIORITY_HIGH = BASE_PATH + StringFog.decrypt("")
    val FLUYT_PRIORITY_LOW = BASE_PATH + StringFog.decrypt("")

//app 升级
    val UPGRADE_REQUEST = BASE_PATH + StringFog.decrypt("")
    val UPGRADE_RESPONSE = BASE_PATH + StringFog.decrypt("")
    val UPGRADE_POPUP_SHOW = BASE_PATH + StringFog.decrypt("")
    val UPGRADE_POPUP_CONFIRM = BASE_PATH + StringFog.decrypt("")
    val UPGRADE_POPUP_CLOSE = BASE_PATH + StringFog.decrypt("")

//隐私声明打点
    // Not prefixed with BASE_PATH
    val PRIVACY_POLICY_DIALOG = StringFog.decrypt("")

    val SEND_DATA_STATE = BASE_PATH + StringFog.decrypt("")

    val SWITCHES_CONFIG_REQUEST = BASE_PATH + StringFog.decrypt("")
    val SWITCHES_CONFIG_REQUEST_SUCCESS = BASE_PATH + StringFog.decrypt("")
    val SWITCHES_CONFIG_REQUEST_FAIL = BASE_PATH + StringFog.decrypt("")

//激活页的打点
    val ACTIVATE_REQUEST = BASE_PATH + StringFog.decrypt("")
    val ACTIVATE_FINISH = BASE_PATH + StringFog.decrypt("")
    val ACTIVATE_TOKEN_INVALID = BASE_PATH + StringFog.decrypt("")

//素材打点
    val MATERIAL_REQUEST_TIME = BASE_PATH + StringFog.decrypt("")
    val MATERIAL_SPLASH_TIME = BASE_PATH + StringFog.decrypt("")
    val MATERIAL_SHOW_RESULT = BASE_PATH + StringFog.decrypt("")

//推送打点
    val FIREBASE_NOTIFICATION_SHOW_FOREGROUND = BASE_PATH + StringFog.decrypt("")
    val FIREBASE_NOTIFICATION_RECEIVER = BASE_PATH + StringFog.decrypt("")
    val FIREBASE_NOTIFICATION_CLICK = BASE_PATH + StringFog.decrypt("")

    val FIREBASE_API_REQUEST = BASE_PATH + StringFog.decrypt("")
    val FIREBASE_API_REQUEST_SUCCESS = BASE_PATH + StringFog.decrypt("")
    val FIREBASE_API_REQUEST_FAIL = BASE_PATH + StringFog.decrypt("")
    val FIREBASE_POLLING_SCHEDULE = BASE_PATH + StringFog.decrypt("")
    val FIREBASE_TRIGGER_REFRESH_TOKEN = BASE_PATH + StringFog.decrypt("")
    val FIREBASE_REFRESH_TOKEN_CALLBACK = BASE_PATH + StringFog.decrypt("")

    val WKBASE_INITIALIZE = BASE_PATH + StringFog.decrypt("")

    val SWITCH_REFERRER_INFO = BASE_PATH + StringFog.decrypt("")
//GAID相关打点
    val GAID_UPLOAD_PRECONDITION = BASE_PATH + StringFog.decrypt("")
    val GAID_UPLOAD_REQUEST = BASE_PATH + StringFog.decrypt("")

    /**
     * Like every property above, these keys are computed once at object initialization. Later
     * changes to anything the decoding reads will not alter them.
     */
    val OPA_PUSH_SHOW = BASE_PATH + StringFog.decrypt("")
    val OPA_PUSH_CLICK = BASE_PATH + StringFog.decrypt("")
}
