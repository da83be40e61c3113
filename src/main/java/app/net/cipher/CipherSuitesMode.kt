package app.net.cipher

/**
 * How the requested cipher suites are matched against what the socket offers.
 */
enum class CipherSuitesMode {
    INTERSECT_SUPPORTED,
    ALL_OR_DEFAULT,
    ALL_OR_FAIL,
    INTERSECT_DEFAULT,
}
