/*
 * Tests the networking code end to end against small HTTP and HTTPS servers that it starts on the
 * loopback address. A keystore made once by keytool holds the server certificate, and the same
 * file is set as the JVM trust store before each test so that the clients accept it. Requests go
 * through FileLockHandle with NetworkDependencies, run directly with a RealCall on a client from
 * HttpClients.factory, or are only built so the client's connection spec or the built request can
 * be inspected. The servers echo back what they received and negotiated, so each assertion reads
 * the handshake result from the response body.
 */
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
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ServerSocketFactory
import javax.net.ssl.KeyManagerFactory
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Jobs 1 to 4, against servers on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    /**
     * Holds every server this test instance started, so they can all be closed after the test.
     */
    private val servers = ArrayList<ServerSocket>()
    /**
     * These are lazy, so a test starts only the kind of server it uses, the first time request()
     * needs that port. JUnit makes a new instance for each test, so every test gets fresh servers.
     */
    private val httpPort by lazy { serve(tls = false) }
    private val httpsPort by lazy { serve(tls = true) }

    @Before
    fun trustTestCertificate() {
        // Reading keyStoreFile here creates the keystore on first use, before any client is built.
        System.setProperty("javax.net.ssl.trustStore", keyStoreFile.path)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }

    @After
    fun stopServers() {
        // Closing a server makes its blocked accept throw. The loop catches that, sees the socket
        // closed, and its thread ends.
        servers.forEach { it.close() }
    }

    @Test
    fun sendsOverHttpAndOverHttpsWithMatchingPin() {
        // A plain POST of ping to /. The id comes from the request, and the X-Seen header and the
        // body come from the server.
        val plain = send(request(Scheme.HTTP, "/"))
        assertEquals("req", plain.requestId)
        assertEquals(200, plain.response.code)
        assertTrue(plain.response.headers.contains(HeaderEntry("X-Seen", "yes")))
        assertEquals("POST ping", String(plain.response.body!!))

        // The pin is the SHA-256 hash of the server's key, so verification passes. With no maximum
        // version set, the handshake reaches TLSv1.3.
        val pinned = send(request(Scheme.HTTPS, "/", pinning = CertificatePinning(listOf(serverKeyHash()))))
        assertTrue(String(pinned.response.body!!).startsWith("POST ping TLSv1.3 "))
    }

    @Test
    fun bodyShorterThanContentLengthThrows() {
        // /short declares 10 bytes but sends only the 9 in "POST ping", so reading the whole body
        // must fail with this message.
        val error = assertThrows(IOException::class.java) { send(request(Scheme.HTTP, "/short")) }
        assertEquals("Content-Length (10) and stream length (9) disagree", error.message)
    }

    @Test
    fun pinsAndPinnedHostnameDecideVerification() {
        // With a wrong pin the call must fail, and Logger's Log.e, which ShadowLog captures, must
        // name the requested host under the verifier's tag.
        val wrongPin = request(Scheme.HTTPS, "/", pinning = CertificatePinning(listOf(ByteArray(32))))
        assertThrows(SSLPeerUnverifiedException::class.java) { send(wrongPin) }
        assertTrue(ShadowLog.getLogsForTag("PinningHostnameVerifier").any {
            it.msg.startsWith("Failed certificate pinning for hostname: 127.0.0.1")
        })

        // The certificate names 127.0.0.1, which is requested, and not other.test, which is pinned.
        val otherHost = request(Scheme.HTTPS, "/", pinning = CertificatePinning(listOf(serverKeyHash()), "other.test"))
        // The pin matches here, yet the call still fails, because the pinned hostname is checked
        // against the certificate instead of the requested one.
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
        // The echo shows each setting took effect: TLS 1.2 even though 1.3 is available, the one
        // listed suite, the ALPN protocol, and the SNI name instead of 127.0.0.1.
        assertEquals("POST ping TLSv1.2 $suite http/1.1 api.example.test", String(execute(request(Scheme.HTTPS, "/", settings))))

        val timeouts = NetworkRequest.Timeouts(connectTimeoutMs = 1000, readTimeoutMs = 200, writeTimeoutMs = 1000)
        // /slow waits a second, well past the 200 ms read timeout.
        assertThrows(SocketTimeoutException::class.java) { execute(request(Scheme.HTTP, "/slow", timeouts = timeouts)) }
    }

    @Test
    fun createClientRejectsBadSettingsAndPicksCipherSuitesByMode() {
        // A minimum above the maximum must be rejected while the client is built, before any
        // connection is made.
        val versions = TlsSettings(maxVersion = TlsVersionName.TLS_1_2, minVersion = TlsVersionName.TLS_1_3)
        assertThrows(IllegalArgumentException::class.java) { client(request(Scheme.HTTPS, "/", versions)) }

        val supported = "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"
        val other = "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"
        val unknown = "TLS_UNKNOWN_SUITE"
        // Returns, in order, the suites that the built client's single connection spec carries for
        // the given mode, or null.
        fun suites(mode: CipherSuitesMode?, vararg names: String): List<String>? {
            val settings = TlsSettings(cipherSuites = names.map { NetworkRequest.CipherSuite(it) }, cipherSuitesMode = mode)
            return client(request(Scheme.HTTPS, "/", settings)).connectionSpecs.single().cipherSuites?.toList()
        }
        // The same shared exception object is thrown each time, not a new one.
        val error = assertThrows(IllegalArgumentException::class.java) { suites(CipherSuitesMode.ALL_OR_FAIL, supported, unknown) }
        assertSame(ClientHolder.unsupportedCipherSuitesError, error)
        // The default suites of a client built with no settings, which the modes below fall back
        // to.
        val defaults = client(request(Scheme.HTTPS, "/")).sslSocketFactory.defaultCipherSuites.toList()
        // ALL_OR_FAIL keeps the list in the order given when every suite is supported.
        // INTERSECT_SUPPORTED drops the unknown suite and falls back to the defaults when nothing
        // is left. ALL_OR_DEFAULT falls back as soon as one suite is unknown, and a null mode
        // filters like intersection.
        assertEquals(listOf(other, supported), suites(CipherSuitesMode.ALL_OR_FAIL, other, supported))
        assertEquals(listOf(supported), suites(CipherSuitesMode.INTERSECT_SUPPORTED, unknown, supported))
        assertEquals(defaults, suites(CipherSuitesMode.INTERSECT_SUPPORTED, unknown))
        assertEquals(defaults, suites(CipherSuitesMode.ALL_OR_DEFAULT, supported, unknown))
        assertEquals(listOf(other), suites(null, unknown, other))
    }

    @Test
    fun buildRequestBracketsIpv6HostAndCarriesTheHttpParts() {
        val http = HttpRequest("/a", Method.PUT, listOf(HeaderEntry("X-One", "1")), "body".toByteArray())
        val built = TlsClientFactory.buildRequest(NetworkRequest("req", Address("::1", 8443), Scheme.HTTPS, http))
        assertEquals("https://[::1]:8443/a", built.url)
        assertEquals("PUT", built.method)
        assertEquals(listOf("X-One" to "1"), built.headers)
        assertEquals("body", String((built.body as RequestBody).bytes))
    }

    private fun request(
        scheme: Scheme,
        path: String,
        tls: TlsSettings? = null,
        pinning: CertificatePinning? = null,
        timeouts: NetworkRequest.Timeouts? = null,
    ): NetworkRequest {
        // Every request from this helper POSTs ping with an X-Test header under the id req, to the
        // server port that matches its scheme.
        val http = HttpRequest(path, Method.POST, listOf(HeaderEntry("X-Test", "yes")), "ping".toByteArray())
        return NetworkRequest("req", Address("127.0.0.1", if (scheme == Scheme.HTTPS) httpsPort else httpPort), scheme, http, tls, pinning, timeouts)
    }

    /**
     * Sends the request through FileLockHandle, whose result must be a NetworkResult.
     */
    private fun send(request: NetworkRequest) =
        FileLockHandle(request, NetworkDependencies()).apply(OkHttpClient.Builder().build()) as NetworkResult

    /**
     * A new ConnectionPool for each client keeps one test's connections from being reused by
     * another.
     */
    private fun client(request: NetworkRequest) = HttpClients.factory.createClient(request, ConnectionPool())

    /**
     * Runs the built request synchronously and reads the whole body. Closing the source releases
     * the connection.
     */
    private fun execute(request: NetworkRequest): ByteArray =
        RealCall(client(request), TlsClientFactory.buildRequest(request), false).execute().body!!.source().use { it.readByteArray() }

    /**
     * Starts an HTTP/1.0 server that answers with the request's method and body and, over TLS, the
     * agreed version, suite, ALPN protocol (only http/1.1 is spoken) and SNI host. /short declares
     * a byte more than it sends, /slow answers after a second.
     */
    private fun serve(tls: Boolean): Int {
        // The TLS server takes its key and certificate from the generated keystore. The null trust
        // managers and random leave those to the defaults.
        val factory = if (tls) {
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            keys.init(loadKeyStore(), PASSWORD.toCharArray())
            SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }.serverSocketFactory
        } else {
            ServerSocketFactory.getDefault()
        }
        val server = factory.createServerSocket(0, 5, InetAddress.getByName("127.0.0.1")).also { servers.add(it) }
        // The thread is a daemon, so a server left running never keeps the JVM alive.
        thread(isDaemon = true) {
            while (!server.isClosed) {
                try {
                    // Each connection carries one request and closes after the answer, as HTTP/1.0
                    // does.
                    server.accept().use { socket ->
                        if (socket is SSLSocket) Conscrypt.setApplicationProtocols(socket, arrayOf("http/1.1"))
                        val reader = socket.inputStream.bufferedReader()
                        // Reads the header lines up to the blank line, with the request line
                        // first.
                        val head = generateSequence { reader.readLine()?.takeIf { it.isNotEmpty() } }.toList()
                        // Takes the number after the header's space; for the body ping that is 4.
                        // Without the header the body is read as empty.
                        val length = head.firstOrNull { it.startsWith("Content-Length:") }?.substringAfter(' ')?.toInt()
                        val body = CharArray(length ?: 0).also { reader.read(it) }
                        // The method and the body, for example "POST ping".
                        var answer = "${head.first().substringBefore(' ')} ${String(body)}"
                        if (socket is SSLSocket) {
                            val session = socket.session
                            // Conscrypt's session names the SNI host through a method of its own.
                            val sni = session.javaClass.getMethod("getRequestedServerName").apply { isAccessible = true }.invoke(session)
                            // Appends the negotiated protocol, cipher suite, ALPN protocol and SNI
                            // name, separated by spaces.
                            answer += " ${session.protocol} ${session.cipherSuite} ${Conscrypt.getApplicationProtocol(socket)} $sni"
                        }
                        // The second token of the request line, for example / in "POST /
                        // HTTP/1.1".
                        val path = head.first().split(' ')[1]
                        if (path == "/slow") Thread.sleep(1000)
                        // The answers are ASCII, so their length in characters equals their length
                        // in bytes. /short declares one byte more than it sends, for example 10
                        // for "POST ping".
                        val declared = if (path == "/short") answer.length + 1 else answer.length
                        socket.outputStream.write("HTTP/1.0 200 OK\r\nX-Seen: yes\r\nContent-Length: $declared\r\n\r\n$answer".toByteArray())
                    }
                } catch (e: Exception) {
                    // A client that refuses the certificate drops the connection before its request.
                }
            }
        }
        // Returns the port the system picked, which request() uses for the address.
        return server.localPort
    }

    /**
     * The same form as CertificatePinning's pins: a SHA-256 hash of the server public key's
     * encoded bytes.
     */
    private fun serverKeyHash(): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(loadKeyStore().getCertificate("server").publicKey.encoded)

    /**
     * Loads the keystore again on every call, with the same password for the store and the key.
     */
    private fun loadKeyStore() = KeyStore.getInstance("PKCS12").apply {
        keyStoreFile.inputStream().use { load(it, PASSWORD.toCharArray()) }
    }

    companion object {
        private const val PASSWORD = "changeit"

        /** A self-signed certificate for 127.0.0.1 and localhost, made by the JDK's keytool. */
        private val keyStoreFile: File by lazy {
            // The temporary file is deleted so that keytool creates the keystore itself instead of
            // trying to read an empty file.
            val file = File.createTempFile("server", ".p12").apply { delete(); deleteOnExit() }
            val process = ProcessBuilder(
                File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "server",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", file.path, "-storepass", PASSWORD, "-keypass", PASSWORD,
            ).inheritIO().start()
            // A keytool failure stops the first test that needs the keystore, instead of leaving
            // it with a missing or broken file.
            check(process.waitFor() == 0) { "keytool failed" }
            file
        }
    }
}
