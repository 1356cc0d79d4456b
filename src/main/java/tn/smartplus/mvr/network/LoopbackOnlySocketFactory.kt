/*
 * Creates sockets only toward loopback destinations, checking the host name through
 * MvrApiClient.isLoopbackHost or the address's isLoopbackAddress before delegating. A rejected
 * destination throws SecurityException before the delegate opens anything. Every socket created,
 * whether checked or not, is returned wrapped in LoopbackGuardedSocket.
 */
package tn.smartplus.mvr.network

import java.net.InetAddress
import java.net.Socket

import javax.net.SocketFactory

class LoopbackOnlySocketFactory(private val delegate: SocketFactory = SocketFactory.getDefault()) : SocketFactory() {

    private fun checkAddress(address: InetAddress?) {
        // A null destination passes unchecked in both checks.
        if (address == null) return
        if (!address.isLoopbackAddress) {
            throw SecurityException("SocketFactory : Connexion interdite vers une destination hors loopback : $address")
        }
    }

    private fun checkHost(host: String?) {
        if (host == null) return
        if (!MvrApiClient.isLoopbackHost(host)) {
            throw SecurityException("SocketFactory : Connexion interdite vers hôte hors loopback : $host")
        }
    }

    /**
     * No destination is known yet, so nothing is checked here; the socket is still returned inside
     * the guard wrapper.
     */
    override fun createSocket(): Socket {
        return LoopbackGuardedSocket(delegate.createSocket())
    }

    override fun createSocket(host: String, port: Int): Socket {
        checkHost(host)
        return LoopbackGuardedSocket(delegate.createSocket(host, port))
    }

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket {
        // Only the remote host is checked; the local bind address and port pass through unchanged.
        checkHost(host)
        return LoopbackGuardedSocket(delegate.createSocket(host, port, localHost, localPort))
    }

    override fun createSocket(host: InetAddress, port: Int): Socket {
        checkAddress(host)
        return LoopbackGuardedSocket(delegate.createSocket(host, port))
    }

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket {
        checkAddress(address)
        return LoopbackGuardedSocket(delegate.createSocket(address, port, localAddress, localPort))
    }
}
