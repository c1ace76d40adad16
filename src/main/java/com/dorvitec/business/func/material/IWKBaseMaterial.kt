/*
 * Each placement holds an optional material bean that setMaterial can replace. requestMaterial and
 * showMaterial name the ad space directly, while the check-and forms take no argument. canLoadAd
 * answers with a reason string rather than a Boolean.
 */
package com.dorvitec.business.func.material

import com.dorvitec.business.base.AccountConfig

/**
 * A popup ad placement (enter, exit, resume): its ad space, requested and shown with its records.
 */
interface IWKBaseMaterial {

    fun getMaterial(): AccountConfig.MaterialBean?

    fun setMaterial(material: AccountConfig.MaterialBean?)

    fun isCacheMaterial(): Boolean

    fun checkAndRequestMaterial()

    fun requestMaterial(adSpace: Int)

    fun checkAndShowMaterial()

    fun checkAndShowMaterialAutoRequest()

    fun showMaterial(adSpace: Int, eventId: String?)

    /** FluytManager.CHECK_SHOW_STATUS_SUCCESS when the material may load, else the reason. */
    fun canLoadAd(): String
}
