// Stand-in for the OkHttpClient of the OkHttp fork that this project is written against, which no
// registry serves. It holds what a call reads: timeouts, the TLS socket factory, the connection
// specs and the hostname verifier. Every call opens its own connection and nothing is retried, so
// the connection pool and the retry setting are taken and not used. Plain sockets have no write
// timeout, so the write timeout is taken and not applied.
package okhttp3

import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import okhttp3.internal.tls.OkHostnameVerifier

class OkHttpClient private constructor(builder: Builder) {
    val connectTimeoutMillis = builder.connectTimeoutMillis
    val readTimeoutMillis = builder.readTimeoutMillis
    val sslSocketFactory = builder.sslSocketFactory
    val connectionSpecs = builder.connectionSpecs
    val hostnameVerifier = builder.hostnameVerifier

    class Builder {
        internal var connectTimeoutMillis = 10_000
        internal var readTimeoutMillis = 10_000
        internal var sslSocketFactory = SSLSocketFactory.getDefault() as SSLSocketFactory
        internal var connectionSpecs = listOf(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT)
        internal var hostnameVerifier: HostnameVerifier = OkHostnameVerifier

        fun connectionPool(connectionPool: ConnectionPool) = this

        fun connectTimeout(timeout: Long, unit: TimeUnit) = apply { connectTimeoutMillis = unit.toMillis(timeout).toInt() }

        fun readTimeout(timeout: Long, unit: TimeUnit) = apply { readTimeoutMillis = unit.toMillis(timeout).toInt() }

        fun writeTimeout(timeout: Long, unit: TimeUnit) = this

        fun retryOnConnectionFailure(retryOnConnectionFailure: Boolean) = this

        // The factory already carries the trust manager.
        fun sslSocketFactory(sslSocketFactory: SSLSocketFactory, trustManager: X509TrustManager) = apply {
            this.sslSocketFactory = sslSocketFactory
        }

        fun connectionSpecs(connectionSpecs: List<ConnectionSpec>) = apply { this.connectionSpecs = connectionSpecs.toList() }

        fun hostnameVerifier(hostnameVerifier: HostnameVerifier) = apply { this.hostnameVerifier = hostnameVerifier }

        fun build() = OkHttpClient(this)
    }
}
