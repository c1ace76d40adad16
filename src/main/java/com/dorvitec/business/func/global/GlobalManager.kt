/*
 * Holds a mutable exit popup material beside init, create and destroy, and shows the exit material
 * from the bean that describes its space.
 */
package com.dorvitec.business.func.global

import com.dorvitec.business.base.AccountConfig
import com.gardavio.android.armada.api.IPopupMaterial

/**
 * App-wide jobs: the exit material, shown from its cache or as soon as one loads.
 */
interface GlobalManager {

    var exitMaterial: IPopupMaterial?

    fun init()

    fun create()

    fun destroy()

    fun exitMaterialShow(exitMaterialBean: AccountConfig.MaterialBean)
}
