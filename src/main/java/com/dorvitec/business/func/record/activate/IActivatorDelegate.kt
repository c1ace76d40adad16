package com.dorvitec.business.func.record.activate

/**
 * Activates in Activator's place, where one is set (Activator.setDelegate).
 */
interface IActivatorDelegate {

    fun activate(result: IActivateResult)

    interface IActivateResult {
        fun onResult(token: String)
    }
}
