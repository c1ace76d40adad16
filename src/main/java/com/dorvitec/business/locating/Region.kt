package com.dorvitec.business.locating

/**
 * The regions that the servers (IBConfig.getServerAddress) and the policy URLs are given for.
 */
enum class Region {
    US, EEA, OTHER
}
