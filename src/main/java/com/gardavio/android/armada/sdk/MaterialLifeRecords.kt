/*
 * A Gson-mapped list of material life records. Each record maps a space, placement, request time,
 * fill time and search id to JSON names that differ from the Kotlin property names. The list
 * starts empty.
 */
package com.gardavio.android.armada.sdk

import com.google.gson.annotations.SerializedName

class MaterialLifeRecords {

    class Record {
        @SerializedName("space")
        var id: Int = 0

        @SerializedName("placement")
        var name: String? = null

        @SerializedName("request_time")
        var startTime: Long = 0

        @SerializedName("fill_time")
        var endTime: Long = 0

        @SerializedName("search_id")
        var subName: String? = null
    }

    @SerializedName("material_lives")
    var records: MutableList<Record>

    init {
        records = mutableListOf()
    }
}
