package app.net.security

/**
 * The TLS versions a request can ask for.
 */
enum class TlsVersionName {
    TLS_1_0,
    TLS_1_1,
    TLS_1_2,
    TLS_1_3,
}
