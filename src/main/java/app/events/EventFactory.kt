package app.events

/**
 * Makes events.
 */
class EventFactory
