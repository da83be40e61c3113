// Stand-in for OkHttp's response (this project's OkHttp is a fork that no registry serves): status
// code, headers as name/value pairs in order, and the body.
package okhttp3

class Response(
    val code: Int,
    val headers: List<Pair<String, String>>,
    val body: ResponseBody?,
)
