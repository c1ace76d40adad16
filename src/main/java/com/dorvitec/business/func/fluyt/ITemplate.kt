/*
 * Reduces an embedded material's layout to one name, which FluytManager.showEmbeddedUseTemplate
 * takes.
 */
package com.dorvitec.business.func.fluyt

/** A layout of armada's that shows an embedded material, by its name. */
interface ITemplate {
    fun templateName(): String
}
