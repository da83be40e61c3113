// Stand-in for OkHttp's cipher suite lookup (this project's OkHttp is a fork that no registry
// serves). A suite is known by its Java name, which the lookup keeps as given.
package okhttp3

class CipherSuite private constructor(val javaName: String) {
    companion object {
        fun forJavaName(javaName: String): CipherSuite = CipherSuite(javaName)
    }
}
