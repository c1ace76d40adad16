/*
 * Records actions on the privacy settings page through PrivacyPolicyHelper and flips two of its
 * switches: data-usage statistics and advertisement subscription. There are two ways to record.
 * collectDPData sends a page, a prefixed event name and an action string. collectFeatureDialogData
 * sends the action and a dialog id in a map. The switches are linked: turning statistics on or off
 * sets the subscription switch the same way. Every subscription action checks the statistics
 * switch first and does nothing while it is off.
 */
package com.dorvitec.business.func.gdpr

import android.content.Context

import com.policy.components.info.PrivacyPolicyHelper
import com.torrevio.slice.cut.asmr.StringFog

import java.util.HashMap

class CustomGDPRSettingAssist(private val mContext: Context) {

    fun onSettingsOpened() {
        // 进入设置页面
        collectDPData(StringFog.decrypt(""), StringFog.decrypt(""))
    }

    fun onPrivacyPolicyClicked() {
        // 点击隐私权政策
        collectDPData(StringFog.decrypt(""), StringFog.decrypt(""))
        // 启动隐私权政策界面
        PrivacyPolicyHelper.getInst(mContext).startPrivacyPolicyActivity()
    }

    fun onUserAgreementClicked() {
        // 点击用户协议
        collectDPData(StringFog.decrypt(""), StringFog.decrypt(""))
        // 启动使用条款界面
        PrivacyPolicyHelper.getInst(mContext).startUserAgreementActivity()
    }

    fun onImprovePrivacyDataClicked() {
        // 点击改善隐私权
        collectDPData(StringFog.decrypt(""), StringFog.decrypt(""))
    }

    fun onImprovePrivacyOpened() {
        // 打开改善隐私权功能
        collectDPData(StringFog.decrypt(""), StringFog.decrypt(""))
    }

    /**
     * The value is read from the helper on each call and is not cached here.
     */
    fun isSendDPStatistics(): Boolean {
        // 数据使用统计开关是否打开
        return PrivacyPolicyHelper.getInst(mContext).isDPCollectEnabled()
    }

    fun onSendDPStatisticsChecked() {
        // 开启发送数据使用统计开关
        collectDPData(StringFog.decrypt(""), StringFog.decrypt(""))
        // Turning statistics on also turns the subscription switch on.
        PrivacyPolicyHelper.getInst(mContext).setDPCollectEnabled(true)
        // DP使用统计开关和接收广告开关联动因此同设置
        PrivacyPolicyHelper.getInst(mContext).setSubscribeAdvertisementEnabled(true)
    }

    fun onSendDPStatisticsDialogShown() {
        // 关闭数据使用统计弹窗显示
        collectFeatureDialogData(StringFog.decrypt(""), StringFog.decrypt(""), StringFog.decrypt(""))
    }

    /**
     * Both events are recorded first, then both switches are turned off together.
     */
    fun onSendDPStatisticsDialogConfirmed() {
        // 关闭发送数据使用统计开关
        collectDPData(StringFog.decrypt(""), StringFog.decrypt(""))
        // 确定关闭
        collectFeatureDialogData(StringFog.decrypt(""), StringFog.decrypt(""), StringFog.decrypt(""))
        // 执行实际关闭
        PrivacyPolicyHelper.getInst(mContext).setDPCollectEnabled(false)
        // DP使用统计开关和接收广告开关联动因此同设置
        PrivacyPolicyHelper.getInst(mContext).setSubscribeAdvertisementEnabled(false)
    }

    fun onSendDPStatisticsDialogCanceled() {
        // 取消关闭
        collectFeatureDialogData(StringFog.decrypt(""), StringFog.decrypt(""), StringFog.decrypt(""))
    }

    fun isSubscribeAdvertisement(): Boolean {
        // 接收广告通知（和DP使用统计的开关联动，先检查此开关后才可设置）
        return PrivacyPolicyHelper.getInst(mContext).isSubscribeAdvertisementEnabled()
    }

    /**
     * While statistics is off, this changes no switch and records nothing, so the subscription
     * switch stays off.
     */
    fun onSubscribeAdvertisementChecked() {
        // 打开接收广告开关
        if (isSendDPStatistics()) {
            // 接收广告开关和发送数据使用统计开关联动
            PrivacyPolicyHelper.getInst(mContext).setSubscribeAdvertisementEnabled(true)
            // The event is recorded only after the switch has been turned on.
            collectDPData(StringFog.decrypt(""), StringFog.decrypt(""))
        }
    }

    fun onSubscribeAdvertisementDialogShown() {
        // 关闭接收广告弹窗显示
        collectFeatureDialogData(StringFog.decrypt(""), StringFog.decrypt(""), StringFog.decrypt(""))
    }

    /**
     * While statistics is off, neither the switch change nor either record happens.
     */
    fun onSubscribeAdvertisementDialogConfirmed() {
        // 和DP使用统计的开关联动，执行关闭
        if (isSendDPStatistics()) {
            // 接收广告开关和发送数据使用统计开关联动，同步关闭
            PrivacyPolicyHelper.getInst(mContext).setSubscribeAdvertisementEnabled(false)
            // 确定关闭
            collectFeatureDialogData(StringFog.decrypt(""), StringFog.decrypt(""), StringFog.decrypt(""))
            // The dialog record comes before the plain action record.
            collectDPData(StringFog.decrypt(""), StringFog.decrypt(""))
        }
    }

    /**
     * The cancel is recorded only while statistics is on.
     */
    fun onSubscribeAdvertisementDialogCancel() {
        // 和DP使用统计的开关联动，取消关闭
        if (isSendDPStatistics()) {
            // 取消关闭
            collectFeatureDialogData(StringFog.decrypt(""), StringFog.decrypt(""), StringFog.decrypt(""))
        }
    }

    fun onErasePrivacyDataClicked() {
        // 点击删除个人数据
        collectDPData(StringFog.decrypt(""), StringFog.decrypt(""))
    }

    fun onErasePrivacyDataDialogShown() {
        // 删除个人数据弹窗显示
        collectFeatureDialogData(StringFog.decrypt(""), StringFog.decrypt(""), StringFog.decrypt(""))
    }

    /**
     * Confirming only records the dialog and action events. No helper method that changes data is
     * called here.
     */
    fun onErasePrivacyDataDialogConfirmed() {
        // 确定删除
        collectFeatureDialogData(StringFog.decrypt(""), StringFog.decrypt(""), StringFog.decrypt(""))
        collectDPData(StringFog.decrypt(""), StringFog.decrypt(""))
    }

    /**
     * 收集行为数据
     */
    private fun collectDPData(eventElement: String, actElement: String) {
        val page = StringFog.decrypt("")
        // Builds the event name by joining a fixed prefix to the caller's element, the same way as
        // collectFeatureDialogData.
        val event = StringFog.decrypt("") + eventElement
        // Uses the recordDP overload that takes the action as a plain string, not a map.
        PrivacyPolicyHelper.getInst(mContext).recordDP(page, event, actElement)
    }

    /**
     * 功能弹框记录信息：
     *
     * @param eventElement     弹框唯一标示
     * @param actElement       监控行为，说明是什么行为
     * @param dialogBuilderId 弹框ID
     */
    private fun collectFeatureDialogData(eventElement: String, actElement: String, dialogBuilderId: String) {
        val page = StringFog.decrypt("")
        val event = StringFog.decrypt("") + eventElement
        // The map holds two entries, the dialog id and the action, and is passed to the map-taking
        // recordDP overload.
        val data: MutableMap<String, String> = HashMap()
        data[StringFog.decrypt("")] = dialogBuilderId
        data[StringFog.decrypt("")] = actElement
        PrivacyPolicyHelper.getInst(mContext).recordDP(page, event, data)
    }
}
