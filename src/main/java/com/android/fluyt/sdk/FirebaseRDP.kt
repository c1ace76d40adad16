/*
 * Observes data-collector events and maps five of them (trigger, feature, should-show, shown and
 * click) to one Firebase record each through IFluytAssist.recordFirebase. Each forwarded event
 * builds a name of the form event/space with wrapperRDP and passes null as the second argument;
 * params are never used. Every forwarding call is gated by isSupportAdSpace, which returns false
 * for any space, so none of these records is sent. Close, load-fail and the unique variants have
 * empty bodies.
 */
package com.android.fluyt.sdk

import com.android.fluyt.api.IFluytAssist
import com.torrevio.slice.cut.asmr.StringFog

/**
 * The injected IFluytAssist is the only output channel for the forwarded events.
 */
class FirebaseRDP(private val fluytAssist: IFluytAssist) : RDataCollector.RDataObservable {

    /**
     * Even when a space passes the gate, only the event name and space reach Firebase; params is
     * dropped.
     */
    override fun onTriggerPV(space: Int, params: Map<String, Any>) {
        if (isSupportAdSpace(space)) {
            fluytAssist.recordFirebase(
                wrapperRDP(StringFog.decrypt(""), space),
                null
            )
        }
    }

    override fun onAdFeaturePV(space: Int, params: Map<String, Any>) {
        if (isSupportAdSpace(space)) {
            fluytAssist.recordFirebase(
                wrapperRDP(StringFog.decrypt(""), space),
                null
            )
        }
    }

    override fun onAdShouldShow(space: Int, params: Map<String, Any>) {
        if (isSupportAdSpace(space)) {
            fluytAssist.recordFirebase(
                wrapperRDP(StringFog.decrypt(""), space),
                null
            )
        }
    }

    override fun onAdClose(space: Int, params: Map<String, Any>) {}

    override fun onAdShown(space: Int, params: Map<String, Any>) {
        if (isSupportAdSpace(space)) {
            fluytAssist.recordFirebase(
                wrapperRDP(StringFog.decrypt(""), space),
                null
            )
        }
    }

    override fun onAdClick(space: Int, params: Map<String, Any>) {
        if (isSupportAdSpace(space)) {
            fluytAssist.recordFirebase(
                wrapperRDP(StringFog.decrypt(""), space),
                null
            )
        }
    }

    override fun onAdLoadFail(space: Int, params: Map<String, Any>) {}

    override fun onAdShouldShowUnique(space: Int, params: Map<String, Any>) {}

    override fun onAdShownUnique(space: Int, params: Map<String, Any>) {}

    /**
     * Joins the name and space with a slash; for example, a name evt and space 12 give evt/12.
     */
    private fun wrapperRDP(rdp: String, space: Int) = "$rdp/$space"

    /**
     * Returns false for every space, which skips every recordFirebase call above.
     */
    private fun isSupportAdSpace(space: Int) = false
}
