package app.factories

/**
 * Makes handlers.
 */
class HandlerFactory
