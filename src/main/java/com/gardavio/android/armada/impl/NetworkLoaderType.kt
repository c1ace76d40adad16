/*
 * Default answers that every network loader enum inherits. Each enum then supplies only the name,
 * network, source type and loader factory.
 */
package com.gardavio.android.armada.impl

import com.gardavio.android.armada.api.IMaterialLoaderType

/**
 * What the loader types of the networks share: their SDK is in the app, each loader asks for the
 * placement (ad unit) the config gives it, and a space may hold one loader per placement.
 */
interface NetworkLoaderType : IMaterialLoaderType {

    override fun canWork(): Boolean = true

    override fun needPlacement(): Boolean = true

    override fun supportMultiFloor(): Boolean = true
}
