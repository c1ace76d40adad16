package com.gardavio.android.armada.sdk

import com.google.gson.annotations.SerializedName

class MaterialLives {

    class MaterialLife {
        @SerializedName("space")
        var space: Int = 0

        @SerializedName("placement")
        var placement: String? = null

        @SerializedName("request_time")
        var requestTime: Long = 0

        @SerializedName("fill_time")
        var fillTime: Long = 0

        @SerializedName("search_id")
        var searchId: String? = null
    }

    @SerializedName("material_lives")
    var materialLives: MutableList<MaterialLife>

    init {
        materialLives = mutableListOf()
    }
}
