/*
 * Declares the contract for an event recorder: ad lifecycle events keyed by an Int type, named
 * events carrying one typed value or a parameter map, and events routed through recordByType,
 * recordForFirebase or recordForAppsflyer. Every ad method comes as a pair of overloads, one with
 * a params map and one without. Nothing in the declarations fixes a call order among init, the
 * record calls and send.
 */
package com.dorvitec.business.func.record.dp

interface  DPManager {

    /**
     * 主动拉起前都需要上报一下
     */
    fun openRdauActiveRecord(name: String)

    /**
     * Unlike openRdauActiveRecord, this takes no name, so a caller cannot pass one.
     */
    fun openActiveRecord()

    fun init()
    /**
     * 广告被看到，渲染完成
     */
    fun recordADShown(type: Int, params: Map<String, Any>, name: String?, extra: String? = null)

    fun recordADShown(type: Int, name: String?, extra: String? = null)

    /**
     * 当前页面第一次看到广告
     */
    fun recordADShownUnique(type: Int, params: Map<String, Any>, name: String?, extra: String? = null)

    fun recordADShownUnique(type: Int, name: String?, extra: String? = null)

    /**
     * 出现了一次广告机会
     */
    fun recordTriggerPV(type: Int, params: Map<String, Any>, count: Int)

    fun recordTriggerPV(type: Int, count: Int)

    /**
     * 广告被点击
     */
    fun recordADClick(type: Int, params: Map<String, Any>, name: String?, extra: String? = null)

    fun recordADClick(type: Int, name: String?, extra: String? = null)

    /**
     * 广告被关闭
     */
    fun recordADClose(type: Int, params: Map<String, Any>, name: String?, extra: String? = null)

    fun recordADClose(type: Int, name: String?, extra: String? = null)

    /**
     * 广告能成功执行 show 操作
     */
    fun recordADShouldShow(type: Int, params: Map<String, Any>, name: String?)

    fun recordADShouldShow(type: Int, name: String?)

    /**
     * 每个页面第一次出现广告
     */
    fun recordADShouldShowUnique(type: Int, params: Map<String, Any>, name: String?)

    fun recordADShouldShowUnique(type: Int, name: String?)

    fun recordADFeaturePv(type: Int, params: Map<String, Any>)

    fun recordADFeaturePv(type: Int)


    fun recordADLoadFail(type: Int, params: Map<String, Any>, name: String?)

    fun recordADLoadFail(type: Int, name: String?)


    fun recordFroFirebase(name: String)

    fun recordForFirebase(name: String, params: Map<String, Any>)

    fun recordForFirebase(name: String, value: String)



    fun recordForAppsflyer(name: String)

    /**
     * This is the only map parameter declared nullable, so implementations must accept a null
     * params.
     */
    fun recordForAppsflyer(name: String, params: Map<String, Any>?)

    fun record(name: String)

    fun record(name: String, value: String)

    fun record(name: String, value: Double)

    fun record(name: String, value: Int)

    fun record(name: String, value: Boolean)

    fun record(name: String, value: Float)

    fun record(name: String, value: Long)

    fun record(name: String, params:Map<String, Any>)

    fun recordNoFireBase(name: String, value: String)

    fun recordNoFireBase(name: String, value: Double)

    fun recordForR(name: String, params: Map<String, Any>)

    fun recordNoFireBase(name: String, value: Int)

    fun recordNoFireBase(name: String, value: Boolean)

    fun recordNoFireBase(name: String, value: Float)

    fun recordNoFireBase(name: String, value: Long)

    fun recordNoFireBase(name: String, params:Map<String, Any>)

    /**
     * Here type is a String, whereas the ad methods above take an Int type.
     */
    fun recordByType(type: String, name: String, value: String)

    fun recordByType(type: String, name: String, value: Double)

    fun recordByType(type: String, name: String, value: Int)

    fun recordByType(type: String, name: String, value: Boolean)

    fun recordByType(type: String, name: String, value: Float)

    fun recordByType(type: String, name: String, value: Long)

    fun recordByType(type: String, name: String, params:Map<String, Any>)

    fun send()

    fun doTest()
}
