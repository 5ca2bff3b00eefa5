// Stands in for the Velocity API, which no registry here serves: only the members that are called.
package com.velocitypowered.api.event.connection

import com.velocitypowered.api.proxy.InboundConnection
import net.kyori.adventure.text.Component

class PreLoginEvent(val connection: InboundConnection, val username: String) {
    var result: PreLoginComponentResult = PreLoginComponentResult(null)

    /** A null reason lets the login go on. */
    class PreLoginComponentResult(val reasonComponent: Component?) {
        companion object {
            @JvmStatic
            fun denied(reason: Component) = PreLoginComponentResult(reason)
        }
    }
}
