package app.functions

/**
 * Maps one value to another.
 */
interface Mapper {
    fun apply(o: Any?): Any?
}
