package app.factories

/**
 * Makes listeners.
 */
class ListenerFactory
