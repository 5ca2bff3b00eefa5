// Stands in for the BungeeCord proxy, which no registry here serves (bungeecord-api is the real one). Started in
// a server folder, it has bungeecord-api's own PluginManager load the jars in plugins/, and takes logins and
// commands from a console on standard input. It does the proxy's part for this plugin and no more: members that
// nothing calls throw UnsupportedOperationException.
package me.blaze.stubs.bungee

import net.md_5.bungee.api.CommandSender
import net.md_5.bungee.api.ProxyServer
import net.md_5.bungee.api.ReconnectHandler
import net.md_5.bungee.api.chat.BaseComponent
import net.md_5.bungee.api.config.ConfigurationAdapter
import net.md_5.bungee.api.connection.PendingConnection
import net.md_5.bungee.api.connection.ProxiedPlayer
import net.md_5.bungee.api.event.PreLoginEvent
import net.md_5.bungee.api.plugin.PluginManager
import java.io.File
import java.lang.reflect.Proxy
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.util.UUID
import java.util.logging.Logger

class StandInProxy : ProxyServer() {
    private val log = Logger.getLogger("BungeeCord")
    private val plugins = PluginManager(this)
    private val console = sender(CommandSender::class.java, "CONSOLE", true)

    override fun getLogger() = log
    override fun getPluginManager() = plugins
    override fun getPluginsFolder() = File("plugins")
    override fun getConsole() = console

    fun login(name: String, ip: String) {
        val address = InetSocketAddress(InetAddress.getByName(ip), 0)
        var reason: String? = null
        val type = PendingConnection::class.java
        // A denial is seen only through disconnect with a String reason, and the PreLoginEvent
        // callback is ignored. A plugin that only cancels the event is therefore printed as
        // allowed, unlike BungeeCord, which refuses a cancelled PreLoginEvent.
        val connection = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            when (method.name) {
                "getName" -> name
                "getAddress" -> address
                "disconnect" -> reason = args[0] as String
                else -> throw UnsupportedOperationException(method.name)
            }
        } as PendingConnection
        plugins.callEvent(PreLoginEvent(connection) { _, _ -> })
        println(reason?.let { "Login of $name denied: $it" } ?: "Login of $name allowed")
    }

    /** Runs a command registered with the PluginManager under that name or alias. */
    fun dispatch(sender: CommandSender, words: List<String>) {
        // Unlike PluginManager.dispatchCommand in BungeeCord, this calls execute directly with no
        // check of the command's permission, so any refusal a player gets comes from the command
        // itself.
        val command = plugins.commands.firstOrNull { it.key == words.firstOrNull()?.lowercase() }?.value
            ?: return println("Unknown command: ${words.joinToString(" ")}")
        command.execute(sender, words.drop(1).toTypedArray())
    }

    override fun getName() = unsupported()
    override fun getVersion() = unsupported()
    override fun getTranslation(name: String, vararg args: Any) = unsupported()
    override fun getPlayers() = unsupported()
    override fun getPlayer(name: String) = unsupported()
    override fun getPlayer(uuid: UUID) = unsupported()
    override fun getServers() = unsupported()
    override fun getServerInfo(name: String) = unsupported()
    override fun getConfigurationAdapter() = unsupported()
    override fun setConfigurationAdapter(adapter: ConfigurationAdapter) = unsupported()
    override fun getReconnectHandler() = unsupported()
    override fun setReconnectHandler(handler: ReconnectHandler) = unsupported()
    override fun stop() = unsupported()
    override fun stop(reason: String) = unsupported()
    override fun registerChannel(channel: String) = unsupported()
    override fun unregisterChannel(channel: String) = unsupported()
    override fun getChannels() = unsupported()
    override fun getGameVersion() = unsupported()
    override fun getProtocolVersion() = unsupported()
    override fun constructServerInfo(name: String, address: InetSocketAddress, motd: String, restricted: Boolean) = unsupported()
    override fun constructServerInfo(name: String, address: SocketAddress, motd: String, restricted: Boolean) = unsupported()
    override fun getScheduler() = unsupported()
    override fun getOnlineCount() = unsupported()
    override fun broadcast(message: String) = unsupported()
    override fun broadcast(vararg message: BaseComponent) = unsupported()
    override fun broadcast(message: BaseComponent) = unsupported()
    override fun getDisabledCommands() = unsupported()
    override fun getConfig() = unsupported()
    override fun matchPlayer(name: String) = unsupported()
    override fun createTitle() = unsupported()
    override fun unsafe() = unsupported()
}

fun unsupported(): Nothing = throw UnsupportedOperationException()

/** The console holds every permission, a player none; what they are sent is printed. */
fun <T : CommandSender> sender(type: Class<T>, name: String, permitted: Boolean): T = type.cast(
    Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
        when (method.name) {
            "getName" -> name
            "hasPermission" -> permitted
            "sendMessage" -> println(args[0] as String)
            else -> throw UnsupportedOperationException(method.name)
        }
    }
)

fun main() {
    System.setProperty("java.util.logging.SimpleFormatter.format", "[%4\$s] %3\$s: %5\$s%6\$s%n")
    val proxy = StandInProxy()
    ProxyServer.setInstance(proxy)
    proxy.pluginsFolder.mkdirs()
    proxy.pluginManager.detectPlugins(proxy.pluginsFolder)
    proxy.pluginManager.loadPlugins()
    proxy.pluginManager.enablePlugins()

    val player = sender(ProxiedPlayer::class.java, "Player", false)
    generateSequence(::readLine).map { it.trim().split(Regex("\\s+")) }.filter { it[0].isNotEmpty() }.forEach { words ->
        when {
            words[0] == "login" && words.size == 3 -> proxy.login(words[1], words[2])
            words[0] == "player" -> proxy.dispatch(player, words.drop(1))
            else -> proxy.dispatch(proxy.console, words)
        }
    }
}
