package app.net.tls

import app.provider.SwitchSupplier
import java.security.Provider

/**
 * What every client shares: the TLS provider, made on first use, and the error for requested
 * cipher suites that the socket doesn't support.
 */
object ClientHolder {
    val sslProvider = lazy { SwitchSupplier(4).invoke() as Provider }

    val unsupportedCipherSuitesError = IllegalArgumentException("Some requested cipher suites are not supported")
}
