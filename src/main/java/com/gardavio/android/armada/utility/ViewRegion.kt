/*
 * Holds a rectangle's position and size and turns it into a JSON object with left, top, width and
 * height keys.
 */
package com.gardavio.android.armada.utility

import org.json.JSONObject

/**
 * A rectangle on screen, in pixels.
 */
class ViewRegion(val left: Int, val top: Int, val width: Int, val height: Int) {

    /**
     * Returns the JSONObject typed as Any.
     */
    fun toJson(): Any {
        val json = JSONObject()
        json.put("left", left)
        json.put("top", top)
        json.put("width", width)
        json.put("height", height)
        return json
    }
}
