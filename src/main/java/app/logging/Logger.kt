package app.logging

import android.util.Log

/**
 * Writes errors to android.util.Log under a tag: a class's simple name, or a tag given directly.
 */
class Logger(private val tag: String) {

    fun error(message: String) {
        Log.e(tag, message)
    }

    fun error(throwable: Throwable) {
        Log.e(tag, throwable.message, throwable)
    }

    companion object {
        fun create(type: Class<*>): Logger = Logger(type.simpleName)
    }
}
