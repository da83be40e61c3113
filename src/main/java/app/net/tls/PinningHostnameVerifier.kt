/*
 * Checks a TLS peer during hostname verification. When pinning is set, one of the peer chain's
 * public key hashes must match a pin before the standard OkHttp hostname check runs; otherwise
 * only that standard check runs. Each failure is logged with the requested hostname and the
 * pinning value.
 */
package app.net.tls

import app.crypto.Hasher
import app.logging.Logger
import app.net.security.CertificatePinning
import java.security.cert.X509Certificate
import java.util.Arrays
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLSession
import okhttp3.internal.tls.OkHostnameVerifier

internal class PinningHostnameVerifier(
    private val pinning: CertificatePinning?
) : HostnameVerifier {

    private val logger by lazy { Logger.create(this::class.java) }

    override fun verify(hostname: String, session: SSLSession): Boolean {
        val verified = if (pinning != null) {
            // A null hash list skips the key check, so only the hostname check applies; an empty
            // list can never match, so verification fails.
            val publicKeyHashes = pinning.publicKeyHashes
            // With pins configured, one of the peer's public key hashes has to match one of them
            val matchesPublicKeyPin = publicKeyHashes == null || session.peerCertificates
                .filterIsInstance<X509Certificate>()
                .map(X509Certificate::getPublicKey)
                .map { Hasher(3).hash(it.encoded) }
                .any { hash ->
                    publicKeyHashes.any { Arrays.equals(it, hash) }
                }
            // The pinned hostname, if any, is verified instead of the requested one
            if (matchesPublicKeyPin) OkHostnameVerifier.verify(pinning.hostname ?: hostname, session) else false
        } else {
            OkHostnameVerifier.verify(hostname, session)
        }
        if (!verified) {
            logger.error("Failed certificate pinning for hostname: $hostname. Pinning: $pinning")
        }
        return verified
    }
}
