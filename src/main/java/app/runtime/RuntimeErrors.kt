package app.runtime

import app.logging.Logger

/**
 * Reports calls that should never happen.
 */
object RuntimeErrors {
    private val logger = Logger.create(RuntimeErrors::class.java)

    fun report(message: String) {
        logger.error(message)
    }
}
