/*
 * Guards outbound TCP connections so that they can reach only loopback destinations. The wrapper
 * subclasses Socket but keeps no socket state of its own. Its overridden connect, option, stream,
 * shutdown and status methods act on delegate, so callers read streams and flags from the socket
 * that actually connected. Both connect overloads run checkTarget first. A refused target throws
 * SecurityException before delegate.connect is reached.
 */
package tn.smartplus.mvr.network

import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress

/**
 * Wraps a socket and refuses any connect() whose target is not a loopback address; every other
 * call goes to the wrapped socket.
 */
class LoopbackGuardedSocket(private val delegate: Socket) : Socket() {

    private fun checkTarget(endpoint: SocketAddress?) {
        // The check applies only to InetSocketAddress endpoints. Any other endpoint type, or null,
        // returns here, and the call goes on to delegate.connect.
        val target = endpoint as? InetSocketAddress ?: return
        val address = target.address
        val loopback = if (address != null) address.isLoopbackAddress else MvrApiClient.isLoopbackHost(target.hostString)
        if (!loopback) {
            throw SecurityException("Socket : Connexion interdite vers une destination hors loopback : $target")
        }
    }

    /**
     * The check runs before delegation, so a refused endpoint leaves delegate unconnected.
     */
    override fun connect(endpoint: SocketAddress?) {
        checkTarget(endpoint)
        delegate.connect(endpoint)
    }

    /**
     * Same check as the one-argument overload. The timeout is passed through unchanged.
     */
    override fun connect(endpoint: SocketAddress?, timeout: Int) {
        checkTarget(endpoint)
        delegate.connect(endpoint, timeout)
    }

    override fun bind(bindpoint: SocketAddress?) = delegate.bind(bindpoint)
    override fun getInetAddress(): InetAddress? = delegate.inetAddress
    override fun getLocalAddress(): InetAddress = delegate.localAddress
    override fun getPort(): Int = delegate.port
    override fun getLocalPort(): Int = delegate.localPort
    override fun getRemoteSocketAddress(): SocketAddress? = delegate.remoteSocketAddress
    override fun getLocalSocketAddress(): SocketAddress? = delegate.localSocketAddress
    override fun getInputStream(): InputStream = delegate.getInputStream()
    override fun getOutputStream(): OutputStream = delegate.getOutputStream()
    override fun setTcpNoDelay(on: Boolean) { delegate.tcpNoDelay = on }
    override fun getTcpNoDelay(): Boolean = delegate.tcpNoDelay
    override fun setSoLinger(on: Boolean, linger: Int) = delegate.setSoLinger(on, linger)
    override fun getSoLinger(): Int = delegate.soLinger
    override fun setSoTimeout(timeout: Int) { delegate.soTimeout = timeout }
    override fun getSoTimeout(): Int = delegate.soTimeout
    override fun setSendBufferSize(size: Int) { delegate.sendBufferSize = size }
    override fun getSendBufferSize(): Int = delegate.sendBufferSize
    override fun setReceiveBufferSize(size: Int) { delegate.receiveBufferSize = size }
    override fun getReceiveBufferSize(): Int = delegate.receiveBufferSize
    override fun setKeepAlive(on: Boolean) { delegate.keepAlive = on }
    override fun getKeepAlive(): Boolean = delegate.keepAlive
    /**
     * Closing the wrapper closes delegate, which is the socket that holds the connection and
     * streams.
     */
    override fun close() = delegate.close()
    override fun shutdownInput() = delegate.shutdownInput()
    override fun shutdownOutput() = delegate.shutdownOutput()
    override fun isConnected(): Boolean = delegate.isConnected
    override fun isBound(): Boolean = delegate.isBound
    override fun isClosed(): Boolean = delegate.isClosed
    override fun isInputShutdown(): Boolean = delegate.isInputShutdown
    override fun isOutputShutdown(): Boolean = delegate.isOutputShutdown
    override fun toString(): String = delegate.toString()
}
