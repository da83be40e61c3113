package app.factories

/**
 * Makes receivers.
 */
class ReceiverFactory
