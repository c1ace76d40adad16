/*
 * The A/B test interface. Parameters come back as typed values, with a default that the caller
 * gives.
 */
package com.dorvitec.business.func.abtest

/**
 * A/B testing (wwkk.abtest()): experiments, their diversions and parameters.
 */
interface ABTestManager {

    val experimentMark: String

    fun init()

    fun triggerDiversion(diversion: String)

    /**
     * Triggers several diversions in one call.
     */
    fun triggerDiversion(divs: ArrayList<String>)

    fun getParamStringValue(key: String, defaultValue: String): String

    fun getParamBoolValue(key: String, defaultValue: Boolean): Boolean

    fun belongsToExperiment(diversion: String): Boolean

    fun setOnInitializeListener(listener: OnInitializeListener)

    fun destroy()

    /**
     * Implemented by callers that must wait until the A/B test data is ready.
     */
    interface OnInitializeListener {
        fun onInitialized()
    }
}
