package com.dorvitec.business.locating

interface IServerAddress {
    val cdnServerAddress: String
    val httpPort: Int
    val httpsPort: Int
    val serverAddress: String
}
