package app.http

import app.headers.HeaderEntry

/**
 * A response's status code, headers and whole body.
 */
class HttpResponseData(
    val code: Int,
    val headers: List<HeaderEntry>,
    val body: ByteArray?,
)
