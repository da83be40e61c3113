// Stand-in for OkHttp's connection pool (this project's OkHttp is a fork that no registry serves).
// The stand-in's calls close their connection after each exchange, so the pool keeps nothing.
package okhttp3

class ConnectionPool
