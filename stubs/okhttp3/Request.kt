// Stand-in for OkHttp's request (this project's OkHttp is a fork that no registry serves): URL,
// method, headers in order and an optional body. addHeader(name, value) adds a header.
package okhttp3

class Request(
    val url: String,
    val method: String,
    val headers: List<Pair<String, String>>,
    val body: RequestBody?,
) {
    class Builder {
        private var url: String? = null
        private var method = "GET"
        private var body: RequestBody? = null
        private val headers = ArrayList<Pair<String, String>>()

        fun url(url: String) = apply { this.url = url }

        fun method(method: String, body: RequestBody?) = apply {
            this.method = method
            this.body = body
        }

        fun addHeader(name: String, value: String) = apply { headers.add(name to value) }

        fun build() = Request(checkNotNull(url) { "url == null" }, method, headers.toList(), body)
    }
}
