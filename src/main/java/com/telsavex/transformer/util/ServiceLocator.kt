package com.telsavex.transformer.util

/**
 * The services the plugin shares with the transforms, one instance per type.
 */
object ServiceLocator {
    private val services = mutableMapOf<Class<*>, Any>()

    @Synchronized
    fun <T : Any> register(type: Class<T>, service: T) {
        services[type] = service
    }

    /**
     * Throws NoSuchElementException when nothing is registered for type.
     */
    @Synchronized
    fun <T> get(type: Class<T>): T =
        type.cast(services[type] ?: throw NoSuchElementException("No service registered for ${type.name}"))
}
