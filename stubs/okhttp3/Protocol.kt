// Stand-in for OkHttp's protocols (this project's OkHttp is a fork that no registry serves); protocol
// is the ALPN id. The stand-in speaks HTTP/1.x only, so it offers no other protocol.
package okhttp3

enum class Protocol(val protocol: String) {
    HTTP_1_0("http/1.0"),
    HTTP_1_1("http/1.1"),
}
