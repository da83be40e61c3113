package app.config

import app.provider.SwitchSupplier

/**
 * What requests share: the connection pool, made on first use.
 */
class NetworkDependencies {
    val connectionPool = lazy { SwitchSupplier(9).invoke() }
}
