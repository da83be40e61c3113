// Stand-in for the ConnectionSpec of the OkHttp fork that this project is written against, which no
// registry serves. Only what the project calls is here. A spec carries whether it is for TLS, the
// TLS versions and cipher suites to enable (null keeps the socket's defaults) and the ALPN
// protocols. The fork's other TLS extension settings (GREASE, session ticket, OCSP stapling, SCT,
// extension permutation, certificate compression, signature algorithms, curves, ALPS) are taken by
// the builder's fields but not applied, since no TLS stack served here applies them.
package okhttp3

class ConnectionSpec private constructor(
    val isTls: Boolean,
    val tlsVersions: Array<String>?,
    val cipherSuites: Array<String>?,
    val protocols: List<Protocol>?,
) {
    class Builder(spec: ConnectionSpec) {
        /** Whether the spec is for TLS. */
        var tls = spec.isTls
        private var tlsVersions = spec.tlsVersions
        private var cipherSuites = spec.cipherSuites
        var grease = false
        var keepCipherSuitesOrder = false
        var sessionTicket = false
        var applicationSettingsProtocol: String? = null
        var signedCertTimestamps = false
        var ocspStapling = false
        var certificateCompressionAlgorithms: List<CertificateCompressAlgorithm>? = null
        var signatureAlgorithms: ShortArray? = null
        var permuteExtensions = false

        /** The ALPN protocols. */
        var protocols: List<Protocol>? = spec.protocols
        var ellipticCurves: List<EllipticCurve>? = null
        var applicationSettings: ByteArray? = null

        fun tlsVersions(vararg versions: TlsVersion) = apply {
            require(tls) { "no TLS versions for cleartext connections" }
            require(versions.isNotEmpty()) { "At least one TLS version is required" }
            tlsVersions = versions.map { it.javaName }.toTypedArray()
        }

        /** Sets the cipher suites, by Java name. */
        fun cipherSuites(vararg suites: String) = apply {
            require(tls) { "no cipher suites for cleartext connections" }
            cipherSuites = arrayOf(*suites)
        }

        fun build() = ConnectionSpec(tls, tlsVersions, cipherSuites, protocols)
    }

    /** Certificate compression algorithms, keyed by their TLS wire code [id]. */
    enum class CertificateCompressAlgorithm(val id: Int) {
        ZLIB(1),
        BROTLI(2),
        ZSTD(3),
    }

    /** Elliptic curves, keyed by their TLS wire code [id]. */
    enum class EllipticCurve(val id: Int) {
        SECP256R1(23),
        SECP384R1(24),
        SECP521R1(25),
        X25519(29),
        X448(30),
    }

    companion object {
        val CLEARTEXT = ConnectionSpec(false, null, null, null)

        /** The modern TLS spec: TLS 1.3 and 1.2 with the socket's default suites. */
        val MODERN_TLS = ConnectionSpec(true, arrayOf(TlsVersion.TLS_1_3.javaName, TlsVersion.TLS_1_2.javaName), null, null)
    }
}
