/*
 * Base callback that finds its result type T through reflection and hands results or errors to the
 * main thread. Subclasses implement onResult and onError, and callers use postResult or postError
 * from any thread.
 */
package com.gardavio.android.armada.http

import android.os.Handler
import android.os.Looper
import com.torrevio.slice.cut.asmr.StringFog
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

abstract class ResultCallback<T> {

    /**
     * Works only for a direct subclass with a concrete argument. For example, object :
     * ResultCallback<AdConfig>() yields AdConfig. A deeper subclass chain can make
     * genericSuperclass a plain Class, and then the cast throws ClassCastException.
     */
    val responseType: Type get() {
        val superClass = javaClass.genericSuperclass ?: throw TypeCastException(StringFog.decrypt(""))
        val type = (superClass as ParameterizedType).actualTypeArguments
        return type[0]
    }

    abstract fun onResult(code: Int, result: T?)


    abstract fun onError(error: Exception)

    fun postError(exception: Exception) {
        // A fresh main-looper Handler is made on each call, so onError runs later and never inside
        // the caller's stack.
        Handler(Looper.getMainLooper()).post {
            onError(exception)
        }
    }

    fun postResult(code: Int, result: Any?) {
        Handler(Looper.getMainLooper()).post {
            try {
                // Because T is erased, this cast does not check anything itself. A type mismatch
                // surfaces as a ClassCastException inside the subclass's override, and it is
                // caught and sent to onError.
                onResult(code, result as T?)
            } catch (ex: ClassCastException) {
                onError(ex)
            }
        }
    }
}
