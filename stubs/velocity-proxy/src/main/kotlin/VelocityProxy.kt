// Stands in for the Velocity proxy, which no registry here serves. Started in a server folder, it loads each
// jar in plugins/ by its velocity-plugin.json, hands the plugins their events, and takes logins and commands
// from a console on standard input. It does the proxy's part for this plugin and no more.
package me.blaze.stubs.velocity

import com.google.gson.JsonParser
import com.google.inject.Guice
import com.google.inject.Module
import com.velocitypowered.api.command.CommandManager
import com.velocitypowered.api.command.CommandSource
import com.velocitypowered.api.command.SimpleCommand
import com.velocitypowered.api.event.EventManager
import com.velocitypowered.api.event.Subscribe
import com.velocitypowered.api.event.connection.PreLoginEvent
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent
import com.velocitypowered.api.plugin.annotation.DataDirectory
import com.velocitypowered.api.proxy.InboundConnection
import com.velocitypowered.api.proxy.ProxyServer
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLClassLoader
import java.nio.file.Path
import java.util.jar.JarFile

class StandInProxy : ProxyServer, CommandManager, EventManager {
    private val commands = mutableMapOf<String, SimpleCommand>()
    private val listeners = mutableListOf<Any>()
    override val commandManager: CommandManager get() = this
    override val eventManager: EventManager get() = this

    override fun register(alias: String, command: SimpleCommand) {
        commands[alias.lowercase()] = command
    }

    override fun register(plugin: Any, listener: Any) {
        listeners += listener
    }

    /**
     * Calls handlers synchronously in registration order with no ordering of handlers, unlike
     * Velocity, whose fire returns a CompletableFuture and runs handlers by their PostOrder.
     */
    fun fire(event: Any) = listeners.toList().forEach { listener ->
        listener.javaClass.methods
            .filter { it.isAnnotationPresent(Subscribe::class.java) && it.parameterTypes.singleOrNull()?.isInstance(event) == true }
            .forEach { it.invoke(listener, event) }
    }

    fun login(username: String, ip: String) {
        val address = InetSocketAddress(InetAddress.getByName(ip), 0)
        val event = PreLoginEvent(object : InboundConnection { override val remoteAddress = address }, username)
        fire(event)
        val reason = event.result.reasonComponent
        println(if (reason == null) "Login of $username allowed" else "Login of $username denied: ${plain(reason)}")
    }

    fun dispatch(source: CommandSource, words: List<String>) {
        val command = commands[words.firstOrNull()?.lowercase()] ?: return println("Unknown command: ${words.joinToString(" ")}")
        command.execute(object : SimpleCommand.Invocation { override fun source() = source })
    }
}

/** The console holds every permission, a player none. */
class Source(private val permitted: Boolean) : CommandSource {
    override fun hasPermission(permission: String) = permitted
    override fun sendMessage(message: Component) = println(plain(message))
}

fun plain(component: Component) = PlainTextComponentSerializer.plainText().serialize(component)

fun main() {
    System.setProperty("org.slf4j.simpleLogger.logFile", "System.out")
    val proxy = StandInProxy()
    for (jar in File("plugins").listFiles { file -> file.name.endsWith(".jar") }.orEmpty()) {
        val description = JarFile(jar).use { file ->
            file.getJarEntry("velocity-plugin.json")?.let { JsonParser.parseReader(file.getInputStream(it).reader()).asJsonObject }
        } ?: continue
        val id = description["id"].asString
        val main = URLClassLoader(arrayOf(jar.toURI().toURL()), StandInProxy::class.java.classLoader).loadClass(description["main"].asString)
        // Binds only the Logger, the ProxyServer and the @DataDirectory Path, while Velocity binds
        // more, such as the PluginContainer. Anything else a plugin asks for cannot be injected
        // here.
        val plugin = Guice.createInjector(Module { binder ->
            binder.bind(Logger::class.java).toInstance(LoggerFactory.getLogger(id))
            binder.bind(ProxyServer::class.java).toInstance(proxy)
            binder.bind(Path::class.java).annotatedWith(DataDirectory::class.java).toInstance(Path.of("plugins", id))
        }).getInstance(main)
        proxy.register(plugin, plugin)
    }
    proxy.fire(ProxyInitializeEvent())

    generateSequence(::readLine).map { it.trim().split(Regex("\\s+")) }.filter { it[0].isNotEmpty() }.forEach { words ->
        when {
            words[0] == "login" && words.size == 3 -> proxy.login(words[1], words[2])
            words[0] == "player" -> proxy.dispatch(Source(false), words.drop(1))
            else -> proxy.dispatch(Source(true), words)
        }
    }
}
