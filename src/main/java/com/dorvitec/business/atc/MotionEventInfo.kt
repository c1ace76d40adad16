/*
 * Holds one touch sample with every value kept as a nullable string, defaulting to null. Gson
 * reads @SerializedName on each annotated property and writes the short key shown there rather
 * than the Kotlin name. So renaming a property leaves the JSON unchanged, while editing a key
 * changes it. AtData keeps a list of these in mes, checks keyword to set is_s, and prints them
 * through toString.
 */
package com.dorvitec.business.atc

import com.google.gson.annotations.SerializedName
import com.torrevio.slice.cut.asmr.StringFog
import java.io.Serializable

class MotionEventInfo : Serializable {

    @SerializedName("m_x")
    var horizontal_distance: String? = null //X轴方向的数据

    @SerializedName("m_y")
    var vertical_distance: String? = null //Y轴方向的数据

    @SerializedName("m_id")
    var group: String? = null  //手势事件组

    var m_is_ok: String? = null  //标识该数据是否正常

    @SerializedName("m_act")
    var action //动作符
            : String? = null

    @SerializedName("m_ps")
    var press_time //手势的持续时间
            : String? = null

    @SerializedName("m_pv")
    var pressure //触摸的压力
            : String? = null

    @SerializedName("m_in")
    var in_active_area //触摸事件是否在视图内
            : String? = null

    @SerializedName("m_ma")
    var touch_major_distance //触摸椭圆的长轴
            : String? = null

    @SerializedName("m_is")
    var obscured //触摸事件是否被遮挡
            : String? = null

    @SerializedName("m_pvs")
    var accumulated_pressure //触摸区域内的触摸压力总和
            : String? = null

    @SerializedName("m_mas")
    var accumulated_touch_major_distance //触摸区域内所有接触point的长轴总和
            : String? = null

    @SerializedName("m_src")
    var source //产生事件的来源
            : String? = null

    @SerializedName("m_tool")
    var tool_type //触摸工具类型
            : String? = null

    @SerializedName("m_phy")
    var device_id //设备id
            : String? = null

    @SerializedName("m_mi")
    var touch_minor_distance //触摸椭圆的短轴
            : String? = null

    @SerializedName("m_mis")
    var accumulated_touch_minor_distance //触摸区域内所有点的短轴总和
            : String? = null

    @Transient
    var keyword = 0
    /**
     * Concatenates every field except m_is_ok, separated by decrypt results, with null values
     * appearing as the text null; keyword is included here even though it never reaches serialized
     * output.
     */
    override fun toString(): String {
        return (StringFog.decrypt("") + horizontal_distance
                + StringFog.decrypt("") + vertical_distance
                + StringFog.decrypt("") + press_time
                + StringFog.decrypt("") + pressure
                + StringFog.decrypt("") + touch_major_distance
                + StringFog.decrypt("") + obscured
                + StringFog.decrypt("") + accumulated_pressure
                + StringFog.decrypt("") + accumulated_touch_major_distance
                + StringFog.decrypt("") + source
                + StringFog.decrypt("") + tool_type
                + StringFog.decrypt("") + device_id
                + StringFog.decrypt("") + touch_minor_distance
                + StringFog.decrypt("") + accumulated_touch_minor_distance
                + StringFog.decrypt("") + keyword
                + StringFog.decrypt("") + group
                + StringFog.decrypt("") + action + StringFog.decrypt(""))
    }
}
