// Stands in for the Velocity API, which no registry here serves: only the members that are called.
package com.velocitypowered.api.proxy

import com.velocitypowered.api.command.CommandManager
import com.velocitypowered.api.event.EventManager
import java.net.InetSocketAddress

interface ProxyServer {
    val commandManager: CommandManager
    val eventManager: EventManager
}

interface InboundConnection {
    val remoteAddress: InetSocketAddress
}
