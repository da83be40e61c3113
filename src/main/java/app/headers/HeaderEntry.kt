package app.headers

/**
 * One HTTP header.
 */
data class HeaderEntry(val name: String, val value: String)
