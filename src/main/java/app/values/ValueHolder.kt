package app.values

/**
 * Holds a value.
 */
class ValueHolder
