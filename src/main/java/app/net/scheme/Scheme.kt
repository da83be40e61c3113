package app.net.scheme

/**
 * A request's scheme; [value] is the URL scheme.
 */
enum class Scheme(val value: String) {
    HTTP("http"),
    HTTPS("https"),
}
