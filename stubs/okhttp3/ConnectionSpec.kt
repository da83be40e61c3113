// Stand-in for the ConnectionSpec of the OkHttp fork that this project is written against, which no
// registry serves. Only what the project calls is here. A spec carries whether it is for TLS, the
// TLS versions and cipher suites to enable (null keeps the socket's defaults) and the ALPN
// protocols. The fork's other TLS extension settings (GREASE, session ticket, OCSP stapling, SCT,
// extension permutation, certificate compression, signature algorithms, curves, ALPS) are taken by
// the builder's fields e to p but not applied, since no TLS stack served here applies them.
package okhttp3

class ConnectionSpec private constructor(
    val isTls: Boolean,
    val tlsVersions: Array<String>?,
    val cipherSuites: Array<String>?,
    val protocols: List<Protocol>?,
) {
    class Builder(spec: ConnectionSpec) {
        /** Whether the spec is for TLS. */
        var a = spec.isTls
        private var tlsVersions = spec.tlsVersions
        private var cipherSuites = spec.cipherSuites
        var e = false
        var f = false
        var g = false
        var h: String? = null
        var i = false
        var j = false
        var k: List<CertificateCompressAlgorithm>? = null
        var l: ShortArray? = null
        var m = false

        /** The ALPN protocols. */
        var n: List<Protocol>? = spec.protocols
        var o: List<EllipticCurve>? = null
        var p: ByteArray? = null

        fun tlsVersions(vararg versions: TlsVersion) = apply {
            require(a) { "no TLS versions for cleartext connections" }
            require(versions.isNotEmpty()) { "At least one TLS version is required" }
            tlsVersions = versions.map { it.javaName }.toTypedArray()
        }

        /** Sets the cipher suites, by Java name. */
        fun b(vararg suites: String) = apply {
            require(a) { "no cipher suites for cleartext connections" }
            cipherSuites = arrayOf(*suites)
        }

        fun build() = ConnectionSpec(a, tlsVersions, cipherSuites, n)
    }

    /** Certificate compression algorithms, keyed by their TLS wire code [a]. */
    enum class CertificateCompressAlgorithm(val a: Int) {
        ZLIB(1),
        BROTLI(2),
        ZSTD(3),
    }

    /** Elliptic curves, keyed by their TLS wire code [a]. */
    enum class EllipticCurve(val a: Int) {
        SECP256R1(23),
        SECP384R1(24),
        SECP521R1(25),
        X25519(29),
        X448(30),
    }

    companion object {
        val CLEARTEXT = ConnectionSpec(false, null, null, null)

        /** The modern TLS spec: TLS 1.3 and 1.2 with the socket's default suites. */
        val f = ConnectionSpec(true, arrayOf(TlsVersion.TLS_1_3.javaName, TlsVersion.TLS_1_2.javaName), null, null)
    }
}
