// Stands in for the Velocity API, which no registry here serves: only the members that are called.
package com.velocitypowered.api.command

import net.kyori.adventure.text.Component

interface CommandSource {
    fun hasPermission(permission: String): Boolean
    fun sendMessage(message: Component)
}

interface SimpleCommand {
    fun execute(invocation: Invocation)

    interface Invocation {
        fun source(): CommandSource
    }
}

interface CommandManager {
    fun register(alias: String, command: SimpleCommand)
}
