package app.service

import app.components.ComponentContainer

/**
 * The app's one service instance. Initializing the class makes it known to the container.
 */
class ServiceInstance private constructor() {
    companion object {
        @JvmField
        val defaults = ServiceInstance().also {
            ComponentContainer.getInstance().register(ServiceInstance::class.java, it)
        }
    }
}
