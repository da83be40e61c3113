package app.crypto

import java.security.MessageDigest

/**
 * Hashes bytes with the digest that [kind] names. Kind 3 is SHA-256, the digest of public key pins.
 */
class Hasher(kind: Int) {
    private val algorithm = when (kind) {
        3 -> "SHA-256"
        else -> throw IllegalArgumentException("Unknown hash kind: $kind")
    }

    fun hash(bytes: ByteArray): ByteArray = MessageDigest.getInstance(algorithm).digest(bytes)
}
