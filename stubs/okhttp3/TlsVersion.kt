// Stand-in for OkHttp's TLS versions (this project's OkHttp is a fork that no registry serves),
// each with its Java name.
package okhttp3

enum class TlsVersion(val javaName: String) {
    TLS_1_0("TLSv1"),
    TLS_1_1("TLSv1.1"),
    TLS_1_2("TLSv1.2"),
    TLS_1_3("TLSv1.3"),
}
