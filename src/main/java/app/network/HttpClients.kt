package app.network

import app.net.tls.TlsClientFactory
import app.provider.SwitchSupplier

/**
 * Holds the app's one client factory.
 */
object HttpClients {
    val factory = SwitchSupplier(8).invoke() as TlsClientFactory
}
