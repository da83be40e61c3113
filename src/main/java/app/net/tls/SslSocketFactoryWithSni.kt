package app.net.tls

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import org.conscrypt.Conscrypt

/**
 * Hands on to [factory] and, when [sniHost] is set, sends it as the SNI server name on every
 * socket made, whatever host the socket connects to.
 */
class SslSocketFactoryWithSni(
    private val factory: SSLSocketFactory,
    private val sniHost: String?,
) : SSLSocketFactory() {

    override fun getDefaultCipherSuites(): Array<String> = factory.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = factory.supportedCipherSuites

    override fun createSocket(socket: Socket, host: String, port: Int, autoClose: Boolean): Socket =
        withSni(factory.createSocket(socket, host, port, autoClose))

    override fun createSocket(host: String, port: Int): Socket = withSni(factory.createSocket(host, port))

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        withSni(factory.createSocket(host, port, localHost, localPort))

    override fun createSocket(host: InetAddress, port: Int): Socket = withSni(factory.createSocket(host, port))

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        withSni(factory.createSocket(address, port, localAddress, localPort))

    private fun withSni(socket: Socket): Socket {
        if (sniHost != null && socket is SSLSocket) {
            // Conscrypt reads server names from SSLParameters only when it takes the platform to
            // be Java 8 or later, so its own call is used for its sockets.
            if (Conscrypt.isConscrypt(socket)) {
                Conscrypt.setHostname(socket, sniHost)
            } else {
                socket.sslParameters = socket.sslParameters.apply { serverNames = listOf(SNIHostName(sniHost)) }
            }
        }
        return socket
    }
}
