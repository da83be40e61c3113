package app

import app.config.NetworkDependencies
import app.headers.HeaderEntry
import app.lock.FileLockHandle
import app.net.cipher.CipherSuitesMode
import app.net.request.NetworkRequest
import app.net.request.NetworkRequest.Address
import app.net.request.NetworkRequest.HttpRequest
import app.net.request.NetworkRequest.Method
import app.net.request.NetworkRequest.TlsSettings
import app.net.scheme.Scheme
import app.net.security.CertificatePinning
import app.net.security.TlsVersionName
import app.net.tls.ClientHolder
import app.net.tls.TlsClientFactory
import app.network.HttpClients
import app.requests.NetworkResult
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.internal.connection.RealCall
import org.conscrypt.Conscrypt
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Jobs 1 to 4: requests over HTTP and HTTPS servers on 127.0.0.1, TLS clients, pinning. */
@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    private var httpServer: HttpServer? = null
    private var httpsServer: ServerSocket? = null

    @Before
    fun trustTestCertificate() {
        System.setProperty("javax.net.ssl.trustStore", keyStoreFile.path)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }

    @After
    fun stopServer() {
        httpServer?.stop(0)
        httpsServer?.close()
    }

    @Test
    fun sendsOverHttpAndOverHttpsWithMatchingPin() {
        val plain = send(request(Scheme.HTTP, "/echo"))
        assertEquals("req", plain.requestId)
        assertEquals(200, plain.response.code)
        assertTrue(plain.response.headers.contains(HeaderEntry("X-seen", "yes")))
        assertEquals("POST ping", String(plain.response.body!!))

        val pinned = send(request(Scheme.HTTPS, "/", pinning = CertificatePinning(listOf(serverKeyHash()))))
        assertEquals(200, pinned.response.code)
        assertTrue(String(pinned.response.body!!).startsWith("TLSv1.3 "))
    }

    @Test
    fun bodyShorterThanContentLengthThrows() {
        val error = assertThrows(IOException::class.java) { send(request(Scheme.HTTP, "/short")) }
        assertEquals("Content-Length (10) and stream length (5) disagree", error.message)
    }

    @Test
    fun pinsAndPinnedHostnameDecideVerification() {
        val wrongPin = request(Scheme.HTTPS, "/", pinning = CertificatePinning(listOf(ByteArray(32))))
        assertThrows(SSLPeerUnverifiedException::class.java) { send(wrongPin) }
        assertTrue(ShadowLog.getLogsForTag("PinningHostnameVerifier").any {
            it.msg.startsWith("Failed certificate pinning for hostname: 127.0.0.1")
        })

        // The certificate names 127.0.0.1 and localhost, not other.test.
        send(request(Scheme.HTTPS, "/", pinning = CertificatePinning(null, "localhost")))
        val otherHost = request(Scheme.HTTPS, "/", pinning = CertificatePinning(listOf(serverKeyHash()), "other.test"))
        assertThrows(SSLPeerUnverifiedException::class.java) { send(otherHost) }
    }

    @Test
    fun createClientCarriesTlsSettingsIntoTheHandshake() {
        val suite = "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"
        val settings = TlsSettings(
            maxVersion = TlsVersionName.TLS_1_2,
            minVersion = TlsVersionName.TLS_1_1,
            sniHost = "api.example.test",
            alpnProtocols = listOf("http/1.1"),
            cipherSuites = listOf(NetworkRequest.CipherSuite(suite)),
            cipherSuitesMode = CipherSuitesMode.ALL_OR_FAIL,
        )
        val agreed = String(execute(request(Scheme.HTTPS, "/", settings)))
        assertEquals("TLSv1.2 $suite http/1.1 api.example.test", agreed)

        val timeouts = NetworkRequest.Timeouts(connectTimeoutMs = 1000, readTimeoutMs = 200, writeTimeoutMs = 1000)
        assertThrows(SocketTimeoutException::class.java) { execute(request(Scheme.HTTP, "/slow", timeouts = timeouts)) }
    }

    @Test
    fun createClientRejectsBadSettingsAndPicksCipherSuitesByMode() {
        val versions = TlsSettings(maxVersion = TlsVersionName.TLS_1_2, minVersion = TlsVersionName.TLS_1_3)
        assertThrows(IllegalArgumentException::class.java) { client(request(Scheme.HTTPS, "/", versions)) }

        val supported = "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"
        val other = "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"
        val unknown = "TLS_UNKNOWN_SUITE"
        fun suites(mode: CipherSuitesMode?, vararg names: String): Pair<Array<String>?, Array<String>> {
            val settings = TlsSettings(cipherSuites = names.map { NetworkRequest.CipherSuite(it) }, cipherSuitesMode = mode)
            val client = client(request(Scheme.HTTPS, "/", settings))
            return client.connectionSpecs.single().cipherSuites to client.sslSocketFactory.defaultCipherSuites
        }
        val error = assertThrows(IllegalArgumentException::class.java) { suites(CipherSuitesMode.ALL_OR_FAIL, supported, unknown) }
        assertSame(ClientHolder.unsupportedCipherSuitesError, error)
        suites(CipherSuitesMode.ALL_OR_FAIL, other, supported).let { assertArrayEquals(arrayOf(other, supported), it.first) }
        suites(CipherSuitesMode.INTERSECT_SUPPORTED, unknown, supported).let { assertArrayEquals(arrayOf(supported), it.first) }
        suites(CipherSuitesMode.INTERSECT_SUPPORTED, unknown).let { assertArrayEquals(it.second, it.first) }
        suites(CipherSuitesMode.ALL_OR_DEFAULT, supported, unknown).let { assertArrayEquals(it.second, it.first) }
        suites(null, unknown, other).let { assertArrayEquals(arrayOf(other), it.first) }
    }

    @Test
    fun buildRequestBracketsIpv6HostAndCarriesTheHttpParts() {
        val request = NetworkRequest(
            "req", Address("::1", 8443), Scheme.HTTPS,
            HttpRequest("/a", Method.PUT, listOf(HeaderEntry("X-One", "1")), "body".toByteArray()),
        )
        val built = TlsClientFactory.buildRequest(request)
        assertEquals("https://[::1]:8443/a", built.url)
        assertEquals("PUT", built.method)
        assertEquals(listOf("X-One" to "1"), built.headers)
        assertEquals("body", String((built.body as RequestBody).bytes))
        assertEquals("http://example.test:80", TlsClientFactory.buildRequest(NetworkRequest("req", Address("example.test", 80), Scheme.HTTP)).url)
    }

    private fun request(
        scheme: Scheme,
        path: String,
        tls: TlsSettings? = null,
        pinning: CertificatePinning? = null,
        timeouts: NetworkRequest.Timeouts? = null,
    ): NetworkRequest {
        val port = if (scheme == Scheme.HTTPS) (httpsServer ?: startHttps()).localPort else (httpServer ?: startHttp()).address.port
        val http = HttpRequest(path, Method.POST, listOf(HeaderEntry("X-Test", "yes")), "ping".toByteArray())
        return NetworkRequest("req", Address("127.0.0.1", port), scheme, http, tls, pinning, timeouts)
    }

    private fun send(request: NetworkRequest) =
        FileLockHandle(request, NetworkDependencies()).apply(OkHttpClient.Builder().build()) as NetworkResult

    private fun client(request: NetworkRequest) = HttpClients.factory.createClient(request, ConnectionPool())

    private fun execute(request: NetworkRequest): ByteArray =
        RealCall(client(request), TlsClientFactory.buildRequest(request), false).execute().body!!.source().use { it.readByteArray() }

    private fun startHttp(): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = when (exchange.requestURI.path) {
                "/echo" -> "${exchange.requestMethod} ${String(exchange.requestBody.readBytes())}"
                "/slow" -> "late".also { Thread.sleep(1000) }
                else -> "short"
            }.toByteArray()
            exchange.responseHeaders.add("X-Seen", exchange.requestHeaders.getFirst("X-Test"))
            try {
                exchange.sendResponseHeaders(200, if (exchange.requestURI.path == "/short") 10 else body.size.toLong())
                exchange.responseBody.write(body)
                exchange.close()
            } catch (e: IOException) {
                // The short body leaves the exchange incomplete, and the server then drops it.
            }
        }
        start()
        httpServer = this
    }

    /**
     * A TLS server that answers every request with what its handshake agreed on: version, cipher
     * suite, ALPN protocol (it speaks http/1.1 only) and the SNI name asked for.
     */
    private fun startHttps(): ServerSocket {
        val context = SSLContext.getInstance("TLS")
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(loadKeyStore(), PASSWORD.toCharArray())
        context.init(keys.keyManagers, null, null)
        val serverSocket = context.serverSocketFactory.createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))
        thread(isDaemon = true) {
            while (!serverSocket.isClosed) {
                try {
                    (serverSocket.accept() as SSLSocket).use { socket ->
                        Conscrypt.setApplicationProtocols(socket, arrayOf("http/1.1"))
                        val reader = socket.inputStream.bufferedReader()
                        val head = generateSequence { reader.readLine()?.takeIf { it.isNotEmpty() } }.toList()
                        val length = head.firstOrNull { it.startsWith("Content-Length:", ignoreCase = true) }
                        reader.read(CharArray(length?.substringAfter(':')?.trim()?.toInt() ?: 0))
                        val session = socket.session
                        // Conscrypt's session names the SNI host through a method of its own.
                        val sni = session.javaClass.getMethod("getRequestedServerName").apply { isAccessible = true }.invoke(session)
                        val body = "${session.protocol} ${session.cipherSuite} ${Conscrypt.getApplicationProtocol(socket)} $sni"
                        socket.outputStream.write("HTTP/1.0 200 OK\r\nContent-Length: ${body.length}\r\n\r\n$body".toByteArray())
                    }
                } catch (e: IOException) {
                    // A client that refuses the server's certificate drops the connection.
                }
            }
        }
        httpsServer = serverSocket
        return serverSocket
    }

    private fun serverKeyHash(): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(loadKeyStore().getCertificate("server").publicKey.encoded)

    private fun loadKeyStore() = KeyStore.getInstance("PKCS12").apply {
        keyStoreFile.inputStream().use { load(it, PASSWORD.toCharArray()) }
    }

    companion object {
        private const val PASSWORD = "changeit"

        /** A self-signed certificate for 127.0.0.1 and localhost, made by the JDK's keytool. */
        private val keyStoreFile: File by lazy {
            val file = File.createTempFile("server", ".p12").apply { delete(); deleteOnExit() }
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", file.path, "-storepass", PASSWORD, "-keypass", PASSWORD,
            ).inheritIO().start()
            check(process.waitFor() == 0) { "keytool failed" }
            file
        }
    }
}
