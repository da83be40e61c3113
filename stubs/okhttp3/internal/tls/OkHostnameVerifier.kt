// Stand-in for the hostname verifier of the OkHttp fork that this project is written against, which
// no registry serves. It checks the host against the subject alternative names of the peer's
// certificate: IP addresses against IP entries, hostnames against DNS entries, where a leading
// "*." matches exactly one label. The subject's common name is not used.
package okhttp3.internal.tls

import java.net.InetAddress
import java.security.cert.CertificateParsingException
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSession

object OkHostnameVerifier : HostnameVerifier {
    private const val DNS_NAME = 2
    private const val IP_ADDRESS = 7
    private val IPV4 = Regex("[0-9]+(\\.[0-9]+){3}")

    override fun verify(host: String, session: SSLSession): Boolean {
        val certificate = try {
            session.peerCertificates.firstOrNull() as? X509Certificate
        } catch (e: SSLException) {
            null
        } ?: return false
        val names = try {
            certificate.subjectAlternativeNames
        } catch (e: CertificateParsingException) {
            null
        } ?: return false
        return if (host.contains(':') || IPV4.matches(host)) {
            // Both sides are IP literals here, so no name is looked up.
            val address = InetAddress.getByName(host)
            names.any { it[0] == IP_ADDRESS && InetAddress.getByName(it[1] as String) == address }
        } else {
            val hostname = host.lowercase().removeSuffix(".")
            names.any { it[0] == DNS_NAME && matches(hostname, (it[1] as String).lowercase().removeSuffix(".")) }
        }
    }

    private fun matches(hostname: String, pattern: String): Boolean {
        if (!pattern.startsWith("*.")) return hostname == pattern
        val suffix = pattern.substring(1)
        val label = hostname.removeSuffix(suffix)
        return hostname.endsWith(suffix) && label.isNotEmpty() && !label.contains('.')
    }
}
