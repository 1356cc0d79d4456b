/*
 * Resolves only hostnames that MvrApiClient.isLoopbackHost accepts, building the address locally
 * without any system DNS query; every other name fails with UnknownHostException. The optional spy
 * sees each hostname before the check.
 */
package tn.smartplus.mvr.network

import java.net.InetAddress
import java.net.UnknownHostException

import okhttp3.Dns

class LoopbackOnlyDns(private val spy: ((String) -> Unit)? = null) : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        spy?.invoke(hostname)

        if (!MvrApiClient.isLoopbackHost(hostname)) {
            throw UnknownHostException("LoopbackOnlyDns : Résolution externe refusée pour : $hostname")
        }

        // Brackets are stripped only for matching; the returned address keeps the original
        // hostname.
        val cleanHostname = hostname.trim().removePrefix("[").removeSuffix("]")

        return when {
            cleanHostname.equals("localhost", ignoreCase = true) || cleanHostname == "" -> {
                listOf(InetAddress.getByAddress(hostname, byteArrayOf(127, 0, 0, 1)))
            }
            cleanHostname == "::1" -> {
                // Sixteen zero bytes with the last set to 1 form the IPv6 loopback address ::1.
                listOf(InetAddress.getByAddress(hostname, ByteArray(16).also { it[15] = 1 }))
            }
            else -> {
                val parts = cleanHostname.split(".")
                listOf(
                    InetAddress.getByAddress(
                        hostname,
                        byteArrayOf(parts[0].toInt().toByte(), parts[1].toInt().toByte(), parts[2].toInt().toByte(), parts[3].toInt().toByte())
                    )
                )
            }
        }
    }
}
