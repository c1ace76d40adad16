package com.dorvitec.business.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import java.net.Inet4Address
import java.net.NetworkInterface

object NetworkUtils {

    private fun activeNetwork(context: Context): NetworkInfo? =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo

    fun isConnected(context: Context): Boolean = activeNetwork(context)?.isConnected == true

    fun isWifi(context: Context): Boolean =
        activeNetwork(context)?.let { it.isConnected && it.type == ConnectivityManager.TYPE_WIFI } == true

    /** The active network's kind (WIFI, MOBILE, ...), or an empty string offline. */
    fun getNetworkStateDisplayName(context: Context): String =
        activeNetwork(context)?.takeIf { it.isConnected }?.typeName.orEmpty()

    /** The device's first IPv4 address outside loopback, or an empty string. */
    fun getIpAddressString(): String {
        val interfaces = NetworkInterface.getNetworkInterfaces() ?: return ""
        for (networkInterface in interfaces) {
            for (address in networkInterface.inetAddresses) {
                if (!address.isLoopbackAddress && address is Inet4Address) {
                    return address.hostAddress.orEmpty()
                }
            }
        }
        return ""
    }
}
