/*
 * The lowercase names match the type strings. ArmadaSourceInfo's sourceType 1–4 follows this
 * order.
 */
package com.dorvitec.business.config

/** The kind of material an ad space of the account shows (AccountConfig.MaterialBean.type). */
enum class MaterialType {
    embedded, popup, strip, incentive
}
