/*
 * Keeps one process-wide registry that maps a class to the component registered for it. The map is
 * a ConcurrentHashMap, so threads can register and look up at the same time, and registering a
 * class again replaces its earlier component.
 */
package app.components

import java.util.concurrent.ConcurrentHashMap

/**
 * The app's components, by class.
 */
class ComponentContainer private constructor() {
    private val components = ConcurrentHashMap<Class<*>, Any>()

    /**
     * Returns null when nothing has been registered for type.
     */
    fun get(type: Class<*>): Any? = components[type]

    fun register(type: Class<*>, component: Any) {
        components[type] = component
    }

    companion object {
        private val instance = ComponentContainer()

        fun getInstance(): ComponentContainer = instance
    }
}
