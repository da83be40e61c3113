/*
 * Describes one outgoing request as plain values: where it goes, its HTTP parts, and optional TLS,
 * pinning and timeout settings, each of which may be null. The nested types only carry data, and
 * the client factory and request builder read them.
 */
package app.net.request

import app.headers.HeaderEntry
import app.net.cipher.CipherSuitesMode
import app.net.scheme.Scheme
import app.net.security.CertificatePinning
import app.net.security.TlsVersionName

/**
 * One request to send: where to, the HTTP parts, and the TLS settings, pins and timeouts that the
 * client built for it uses.
 */
data class NetworkRequest(
    val id: String,
    val address: Address,
    val scheme: Scheme,
    val httpRequest: HttpRequest? = null,
    val tlsSettings: TlsSettings? = null,
    val pinning: CertificatePinning? = null,
    val timeouts: Timeouts? = null,
) {
    /**
     * The host may be a hostname or an IP literal. A host with a colon, such as ::1, is put in
     * brackets when the URL is built.
     */
    data class Address(val host: String, val port: Int)

    /**
     * This is not a data class, so two requests with equal bodies still compare by reference.
     */
    class HttpRequest(
        val path: String,
        val method: Method,
        val headers: List<HeaderEntry> = emptyList(),
        val body: ByteArray? = null,
    )

    enum class Method {
        GET,
        HEAD,
        POST,
        PUT,
        PATCH,
        DELETE,
        OPTIONS;

        /**
         * The HTTP method token is the constant's name, for example PUT.
         */
        val asString: String get() = name
    }

    /**
     * The versions are bounds, and a minimum above the maximum, such as TLS 1.3 over 1.2, is
     * rejected when the client is built. cipherSuitesMode picks how cipherSuites is matched
     * against what the socket supports.
     */
    class TlsSettings(
        val maxVersion: TlsVersionName? = null,
        val minVersion: TlsVersionName? = null,
        val sniHost: String? = null,
        val grease: Boolean = false,
        val keepCipherSuitesOrder: Boolean = false,
        val sessionTicket: Boolean = false,
        val ocspStapling: Boolean = false,
        val signedCertTimestamps: Boolean = false,
        val permuteExtensions: Boolean = false,
        val certificateCompressionAlgorithms: List<CertificateCompressionAlgorithm>? = null,
        val signatureAlgorithms: List<SignatureAlgorithm>? = null,
        val ellipticCurves: List<EllipticCurve>? = null,
        val alpnProtocols: List<String>? = null,
        val applicationSettingsProtocol: String? = null,
        val applicationSettings: ByteArray? = null,
        val cipherSuites: List<CipherSuite>? = null,
        val cipherSuitesMode: CipherSuitesMode? = null,
    )

    /** Ids are TLS wire codes. */
    data class CertificateCompressionAlgorithm(val id: Short)

    data class SignatureAlgorithm(val id: Short)

    data class EllipticCurve(val id: Int)

    /** A cipher suite by its Java name. */
    data class CipherSuite(val name: String)

    /**
     * All three are in milliseconds. A 200 ms read timeout against a server that waits a second
     * ends in SocketTimeoutException.
     */
    data class Timeouts(val connectTimeoutMs: Long, val readTimeoutMs: Long, val writeTimeoutMs: Long)
}
