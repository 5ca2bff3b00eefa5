// Stands in for the Velocity API, which no registry here serves: only the members that are called.
package com.velocitypowered.api.event

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Subscribe

interface EventManager {
    /** Calls the listener's @Subscribe methods for each event of their parameter's type. */
    fun register(plugin: Any, listener: Any)
}
