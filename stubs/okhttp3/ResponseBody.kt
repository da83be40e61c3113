// Stand-in for OkHttp's response body (this project's OkHttp is a fork that no registry serves):
// the rest of the connection's stream, with the declared length or -1 when none was declared.
package okhttp3

import okio.BufferedSource

class ResponseBody(private val contentLength: Long, private val source: BufferedSource) {
    fun contentLength(): Long = contentLength

    fun source(): BufferedSource = source
}
