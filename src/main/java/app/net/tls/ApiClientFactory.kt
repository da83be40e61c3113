package app.net.tls

/**
 * The app's client factory.
 */
class ApiClientFactory : TlsClientFactory()
