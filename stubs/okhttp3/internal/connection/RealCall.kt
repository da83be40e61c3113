// Stand-in for the RealCall of the OkHttp fork that this project is written against, which no
// registry serves. execute() does one real HTTP/1.0 exchange on a connection of its own, closed
// when the body is: connect within the client's timeout, for https wrap the socket with the
// client's TLS factory, enable the spec's versions, suites and ALPN protocols, handshake and let
// the client's hostname verifier accept the session, then write the request and read the status
// line, headers and body. Web sockets, redirects, retries and HTTP/2 are left out.
package okhttp3.internal.connection

import java.io.IOException
import java.net.InetSocketAddress
import java.net.ProtocolException
import java.net.Socket
import java.net.URI
import java.net.UnknownServiceException
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okio.buffer
import okio.sink
import okio.source
import org.conscrypt.Conscrypt

class RealCall(
    private val client: OkHttpClient,
    private val originalRequest: Request,
    private val forWebSocket: Boolean,
) {
    fun execute(): Response {
        val url = URI(originalRequest.url)
        val https = url.scheme.equals("https", ignoreCase = true)
        val spec = client.connectionSpecs.firstOrNull { it.isTls == https }
            ?: throw UnknownServiceException(if (https) "No TLS connection spec" else "CLEARTEXT communication not enabled")
        // URI keeps the brackets of an IPv6 host.
        val host = url.host.removePrefix("[").removeSuffix("]")
        val port = if (url.port != -1) url.port else if (https) 443 else 80
        val raw = Socket()
        try {
            raw.connect(InetSocketAddress(host, port), client.connectTimeoutMillis)
            raw.soTimeout = client.readTimeoutMillis
            val socket = if (https) handshake(raw, host, port, spec) else raw
            val sink = socket.getOutputStream().sink().buffer()
            val path = url.rawPath.ifEmpty { "/" } + (url.rawQuery?.let { "?$it" } ?: "")
            sink.writeUtf8("${originalRequest.method} $path HTTP/1.0\r\nHost: ${url.host}:$port\r\n")
            originalRequest.headers.forEach { (name, value) -> sink.writeUtf8("$name: $value\r\n") }
            val body = originalRequest.body?.bytes
            if (body != null) {
                sink.writeUtf8("Content-Length: ${body.size}\r\n")
            }
            sink.writeUtf8("\r\n")
            if (body != null) {
                sink.write(body)
            }
            sink.flush()

            val source = socket.getInputStream().source().buffer()
            val statusLine = source.readUtf8LineStrict()
            val code = statusLine.split(' ').getOrNull(1)?.toIntOrNull()
            if (!statusLine.startsWith("HTTP/1.") || code == null) {
                throw ProtocolException("Unexpected status line: $statusLine")
            }
            val headers = ArrayList<Pair<String, String>>()
            while (true) {
                val line = source.readUtf8LineStrict()
                if (line.isEmpty()) break
                val colon = line.indexOf(':')
                if (colon < 1) throw ProtocolException("Unexpected header: $line")
                headers.add(line.substring(0, colon).trim() to line.substring(colon + 1).trim())
            }
            val contentLength = headers.lastOrNull { it.first.equals("Content-Length", ignoreCase = true) }
                ?.second?.toLongOrNull() ?: -1L
            // With HTTP/1.0 the server closes the connection after the body, so the body is the
            // rest of the stream.
            return Response(code, headers, ResponseBody(contentLength, source))
        } catch (e: IOException) {
            raw.close()
            throw e
        }
    }

    private fun handshake(raw: Socket, host: String, port: Int, spec: ConnectionSpec): Socket {
        val socket = client.sslSocketFactory.createSocket(raw, host, port, true) as SSLSocket
        spec.tlsVersions?.let { socket.enabledProtocols = it }
        spec.cipherSuites?.let { socket.enabledCipherSuites = it }
        spec.protocols?.let { protocols ->
            val names = protocols.map { it.protocol }.toTypedArray()
            // Conscrypt takes ALPN protocols from SSLParameters only on Java 9 and later, which it
            // doesn't take itself to be on Android.
            if (Conscrypt.isConscrypt(socket)) {
                Conscrypt.setApplicationProtocols(socket, names)
            } else {
                socket.sslParameters = socket.sslParameters.apply { applicationProtocols = names }
            }
        }
        socket.startHandshake()
        if (!client.hostnameVerifier.verify(host, socket.session)) {
            throw SSLPeerUnverifiedException("Hostname $host not verified")
        }
        return socket
    }
}
