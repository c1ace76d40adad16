/*
 * Records user actions on the privacy dialog through PrivacyPolicyHelper and starts that helper's
 * agreement, policy and accept flows. Each public action hands an event element and an action
 * element to collectUsageData. That method builds a page name, a prefixed event name, and a map
 * holding this dialog's builder id and the action, then calls recordDP.
 */
package com.dorvitec.business.func.gdpr

import android.content.Context

import com.policy.components.info.PrivacyPolicyHelper
import com.torrevio.slice.cut.asmr.StringFog

import java.util.HashMap

class CustomGDPRLayoutAssist(private val mContext: Context, private val mDialogBuilderId: String) {

    /**
     * 收集策略相关信息
     */
    private fun collectUsageData(eventElement: String, actElement: String) {
        val page = StringFog.decrypt("")
        // The event name is a fixed prefix joined to the caller's event element.
        val event = StringFog.decrypt("") + eventElement
        val data: MutableMap<String, String> = HashMap()
        // Every record carries the builder id given to the constructor, so all events from one
        // instance share the same dialog id.
        data[StringFog.decrypt("")] = mDialogBuilderId
        data[StringFog.decrypt("")] = actElement
        PrivacyPolicyHelper.getInst(mContext).recordDP(page, event, data)
    }

    fun actionDialogShown() {
        // 整个Dialog显示
        collectUsageData(StringFog.decrypt(""), StringFog.decrypt(""))
    }

    fun actionClickUserAgreementLink() {
        // 用户点击用户协议（条款）
        collectUsageData(StringFog.decrypt(""), StringFog.decrypt(""))
        // 启动用户协议（条款）页面
        PrivacyPolicyHelper.getInst(mContext).startUserAgreementActivity()
    }

    fun actionClickPrivacyPolicyLink() {
        // 用户点击隐私权政策
        collectUsageData(StringFog.decrypt(""), StringFog.decrypt(""))
        // 启动隐私权政策页面
        PrivacyPolicyHelper.getInst(mContext).startPrivacyPolicyActivity()
    }

    /**
     * Acceptance is stored before the click is recorded.
     */
    fun actionUserAccept() {
        // 用户完成接受隐私权协议
        PrivacyPolicyHelper.getInst(mContext).acceptPrivacyPolicy()
        // 用户点击同意按钮
        collectUsageData(StringFog.decrypt(""), StringFog.decrypt(""))
    }

    fun actionDialogClose() {
        // Closing is recorded only while the policy is still unaccepted, so a close after
        // actionUserAccept records nothing.
        if (!PrivacyPolicyHelper.getInst(mContext).isAccepted()) { // 先检查用户使用策略是否已经同意
            // 用户未接受隐私权政策
            collectUsageData(StringFog.decrypt(""), StringFog.decrypt(""))
        }
    }
}
