// Stand-in for OkHttp's request body (this project's OkHttp is a fork that no registry serves):
// bytes held in memory.
package okhttp3

class RequestBody(val bytes: ByteArray) {
    companion object {
        fun ByteArray.toRequestBody(): RequestBody = RequestBody(this)
    }
}
