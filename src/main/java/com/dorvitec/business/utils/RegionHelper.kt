package com.dorvitec.business.utils

import com.dorvitec.business.locating.Region
import com.dorvitec.business.locating.ServerLocator

object RegionHelper {

    /** The regions that the push platform is told. */
    object Opa {
        /** The region of the servers that the device talks to. */
        fun getRegion(): String = ServerLocator.getServerRegion(true).name

        /** The region of the US test servers. */
        fun getTestRegion(): String = Region.US.name + "_TEST"
    }
}
