package app.requests

import app.http.HttpResponseData

/**
 * The response to the request with [requestId].
 */
class NetworkResult(
    val requestId: String,
    val response: HttpResponseData,
)
