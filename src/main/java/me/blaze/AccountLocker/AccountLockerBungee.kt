/*
 * Runs the BungeeCord side of the plugin, which ties listed usernames to one IP each. At enable
 * time it registers a pre-login listener and two reload commands. It then loads config.yml and
 * messages_<language>.yml from the data folder, copying the bundled defaults when a file is
 * missing. Other classes call getUsersConfig for the username-to-IP map and the message getters
 * for text with the $user, $ipAccount and $allowedIp placeholders filled in. loadConfig must run
 * before loadMessages, because the language is read from config.
 */
package me.blaze.AccountLocker

import dev.dejvokep.boostedyaml.YamlDocument

import java.io.File
import java.io.IOException
import java.nio.file.Paths
import java.util.logging.Logger

import me.blaze.AccountLocker.BungeeCommand.ALreload
import me.blaze.AccountLocker.BungeeCommand.AccountLockerReload

import net.md_5.bungee.api.ProxyServer
import net.md_5.bungee.api.plugin.Plugin

import unnamed.PreLoginListenerBungee

class AccountLockerBungee : Plugin() {
    private val logger = Logger.getLogger("AccountLocker")
    private val dataDirectory = Paths.get(dataFolder.absolutePath)
    /**
     * Both documents are assigned in loadConfig and loadMessages; reading either before then
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var config: YamlDocument
    private lateinit var messages: YamlDocument
    private var debugMode: Boolean = false
    /**
     * These defaults apply until loadMessages reads the messages file. The dollar signs are
     * escaped so the placeholders stay literal text for the replace calls below.
     */
    private var blockedConnectionMessage: String = "[AccountLocker] Account Locked"
    private var loginAttemptMessage: String = "Login attempt - Username: \$user, IP: \$ipAccount"
    private var deniedAttemptMessage: String = "Access denied for user: \$user. IP does not match: \$ipAccount (expected: \$allowedIp)"
    private var reloadMessage: String = "Configuration reloaded correctly."

    override fun onEnable() {
        ProxyServer.getInstance().getPluginManager().registerListener(this, PreLoginListenerBungee(logger, this))
        ProxyServer.getInstance().getPluginManager().registerCommand(this, AccountLockerReload(this))
        ProxyServer.getInstance().getPluginManager().registerCommand(this, ALreload(this))
        // This order is required: loadMessages reads the Language key from config.
        loadConfig()
        loadMessages()
        logger.info("AccountLocker loaded made by devuser! Proxy Software:Bungeecord")
    }

    /**
     * Rereads the existing config file in place and refreshes debugMode. It re-resolves the
     * messages file too, so a changed Language switches to a different messages file.
     */
    fun reloadConfig() {
        try {
            config.reload()
            // The key contains a space; if it is absent, debug output stays off.
            debugMode = config.getBoolean("debug mode", false)
            loadMessages()
            logConfiguredUsers()
        } catch (e: IOException) {
            logger.severe("Error while reloading the configuration: ${e.message}")
        }
    }

    private fun loadConfig() {
        try {
            val configFile = File(dataDirectory.toFile(), "config.yml")
            if (!configFile.exists()) {
                logger.info("Config.yml file not found. Creating the default file...")
                configFile.parentFile.mkdirs()
                // requireNotNull throws IllegalArgumentException if the default resource is
                // missing, and the IOException handler does not catch that.
                config = YamlDocument.create(configFile, requireNotNull(javaClass.getResourceAsStream("/config.yml")))
                config.save()
            } else {
                config = YamlDocument.create(configFile)
                config.update()
            }
            debugMode = config.getBoolean("debug mode", false)
            logConfiguredUsers()
        } catch (e: IOException) {
            logger.severe("Error while loading configuration: ${e.message}")
        }
    }

    private fun loadMessages() {
        try {
            // With no Language key this falls back to "us", giving messages_us.yml.
            val language = config.getString("Language", "us")
            val messagesFile = File(dataDirectory.toFile(), "messages_${language}.yml")
            if (!messagesFile.exists()) {
                logger.info("Messages file for language '$language' not found. Creating the default file...")
                messagesFile.parentFile.mkdirs()
                // A language with no bundled messages file makes requireNotNull throw
                // IllegalArgumentException, which escapes this catch.
                messages = YamlDocument.create(messagesFile, requireNotNull(javaClass.getResourceAsStream("/messages_${language}.yml")))
                messages.save()
            } else {
                messages = YamlDocument.create(messagesFile)
                messages.update()
            }
            // Each key that is absent keeps the built-in default text.
            blockedConnectionMessage = messages.getString("blocked-connection-message", "[AccountLocker] Account Locked")
            loginAttemptMessage = messages.getString("login-attempt-message", "Login attempt - Username: \$user, IP: \$ipAccount")
            deniedAttemptMessage = messages.getString("denied-attempt-message", "Access denied for user: \$user. IP does not match: \$ipAccount (expected: \$allowedIp)")
            reloadMessage = messages.getString("reload-message", "Configuration reloaded correctly.")
        } catch (e: IOException) {
            logger.severe("Error while loading messages: ${e.message}")
        }
    }

    /**
     * Output goes through logger.info only while debugMode is true.
     */
    fun debugLog(message: String) {
        if (debugMode) {
            logger.info(message)
        }
    }

    fun logConfiguredUsers() {
        val users = getUsersConfig()
        if (users.isEmpty()) {
            debugLog("No users found in configuration.")
        } else {
            users.forEach { (username, ip) ->
                debugLog("Configured User: $username With: $ip")
            }
        }
    }

    fun getUsersConfig(): Map<String, String> {
        val usersSection = config.getSection("users")
        if (usersSection == null) {
            logger.warning("'Users' section not found in configuration file..")
            return emptyMap()
        }

        return usersSection.keys.filterIsInstance<String>().associate { it to usersSection.getString(it)!! }
    }

    fun getLoginAttemptMessage(user: String, ipAccount: String): String {
        return loginAttemptMessage
            .replace("\$user", user)
            .replace("\$ipAccount", ipAccount)
    }

    /**
     * Same substitution as above plus $allowedIp. Each replace runs on the output of the one
     * before it.
     */
    fun getDeniedAttemptMessage(user: String, ipAccount: String, allowedIp: String): String {
        return deniedAttemptMessage
            .replace("\$user", user)
            .replace("\$ipAccount", ipAccount)
            .replace("\$allowedIp", allowedIp)
    }

    fun getBlockedConnectionMessage(): String {
        return blockedConnectionMessage
    }

    fun getReloadMessage(): String {
        return reloadMessage
    }
}
