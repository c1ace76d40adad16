/*
 * Looks up a named property by reflectively loading a class and calling its one-String-argument
 * method, with both names from StringFog.decrypt.
 */
package com.dorvitec.business.func.permissionguide

import com.torrevio.slice.cut.asmr.StringFog

import java.lang.reflect.InvocationTargetException

object DeviceUtils {
    fun getProperty(propName: String): String {
        try {
            val clazz = Class.forName(StringFog.decrypt(""))
            val method = clazz.getDeclaredMethod(StringFog.decrypt(""), String::class.java)
            return method.invoke(clazz, propName) as String
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
        }
        // Each of the four caught reflection failures is printed and ends here, so an empty string
        // means the lookup failed.
        return ""
    }
}
