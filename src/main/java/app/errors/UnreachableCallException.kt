package app.errors

/**
 * Thrown by a call that should never be made; [code] tells which.
 */
class UnreachableCallException(val code: Int) : RuntimeException("Unreachable call: $code")
