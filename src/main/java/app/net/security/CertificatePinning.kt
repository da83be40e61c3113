package app.net.security

/**
 * Public key pins, as SHA-256 hashes of the peer's encoded keys, and an optional hostname that is
 * verified in place of the requested one.
 */
data class CertificatePinning(
    val publicKeyHashes: List<ByteArray>?,
    val hostname: String? = null,
)
