/*
 * Writes Android log lines at five levels through android.util.Log. There are three families of
 * methods: one uses the object's fixed tag, one takes a tag from the caller, and one prefixes the
 * message with an AdSession label. The short aliases at the end forward to the session family, and
 * a MaterialLogTag is turned into a session before logging.
 */
package com.gardavio.android.armada.utility

import android.util.Log
import com.gardavio.android.armada.sdk.AdSession
import com.gardavio.android.armada.sdk.MaterialLogTag
import com.torrevio.slice.cut.asmr.StringFog

object ArmadaLog {

    /**
     * Decrypted once, when the object is first used, and shared by every untagged and session
     * call.
     */
    private val tag : String = StringFog.decrypt("")

    fun verbose(message : String) {
        Log.v(tag, message)
    }

    fun info(message : String) {
        Log.i(tag, message)
    }

    fun debug(message : String) {
        Log.d(tag, message)
    }

    fun warn(message : String) {
        Log.w(tag, message)
    }

    fun error(message : String) {
        Log.e(tag, message)
    }

    /**
     * These overloads take a tag that replaces the shared tag for one call only, and they pass the
     * message through unchanged.
     */
    fun verboseTagged(tag : String, message : String) {
        Log.v(tag, message)
    }

    fun infoTagged(tag : String, message : String) {
        Log.i(tag, message)
    }

    fun debugTagged(tag : String, message : String) {
        Log.d(tag, message)
    }

    fun warnTagged(tag : String, message : String) {
        Log.w(tag, message)
    }

    fun errorTagged(tag : String, message : String) {
        Log.e(tag, message)
    }

    /**
     * Session calls still log under the shared tag and put the session label into the message text
     * instead.
     */
    fun verboseFor(session : AdSession, message: String) {
        Log.v(tag, formatMessage(session, message))
    }

    fun infoFor(session: AdSession, message: String) {
        Log.i(tag, formatMessage(session, message))
    }

    fun debugFor(session: AdSession, message: String) {
        Log.d(tag, formatMessage(session, message))
    }

    fun warnFor(session: AdSession, message: String) {
        Log.w(tag, formatMessage(session, message))
    }

    fun errorFor(session: AdSession, message: String) {
        Log.e(tag, formatMessage(session, message))
    }

    /**
     * Builds the text as a decrypted prefix, then the session label, then a decrypted separator,
     * then the message.
     */
    private fun formatMessage(session: AdSession, message: String): String {
        return StringFog.decrypt("") + session.getLabel() + StringFog.decrypt("") + message
    }

    /** The logger itself, for callers that reach it as an instance. */
    val instance: ArmadaLog
        get() = this

    /**
     * Same output as errorFor. The short names i, w and e follow the same pattern for info, warn
     * and error.
     */
    fun error(session: AdSession, message: String) = errorFor(session, message)

    fun i(session: AdSession, message: String) = infoFor(session, message)

    fun w(session: AdSession, message: String) = warnFor(session, message)

    fun e(session: AdSession, message: String) = errorFor(session, message)

    /**
     * Wraps the tag's materialId in a new AdSession so the line carries that session's label.
     */
    fun d(tag: MaterialLogTag, message: String) = debugFor(AdSession(tag.materialId), message)

    fun e(tag: MaterialLogTag, message: String) = errorFor(AdSession(tag.materialId), message)
}
