/*
 * Velocity proxy plugin that locks usernames to allowed IPs. On proxy start it builds config.yml
 * and a language-specific messages file in the data directory from bundled defaults, registers a
 * reload command under two names and hooks a PreLoginListener. That listener gets this instance,
 * so it can read the username-to-IP map, the blocked-connection text and the formatted log lines.
 * loadMessages reads the Language key from config, so loadConfig must succeed first, and
 * reloadConfig repeats that order. Debug output goes through debugLog, which prints only while the
 * "debug mode" key is true.
 */
package me.blaze.AccountLocker

import com.google.inject.Inject
import com.velocitypowered.api.command.SimpleCommand
import com.velocitypowered.api.event.Subscribe
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent
import com.velocitypowered.api.plugin.Plugin
import com.velocitypowered.api.plugin.annotation.DataDirectory
import com.velocitypowered.api.proxy.ProxyServer
import dev.dejvokep.boostedyaml.YamlDocument
import dev.dejvokep.boostedyaml.dvs.versioning.BasicVersioning
import dev.dejvokep.boostedyaml.settings.dumper.DumperSettings
import dev.dejvokep.boostedyaml.settings.general.GeneralSettings
import dev.dejvokep.boostedyaml.settings.loader.LoaderSettings
import dev.dejvokep.boostedyaml.settings.updater.UpdaterSettings
import net.kyori.adventure.text.Component
import org.slf4j.Logger
import java.io.File
import java.io.IOException
import java.nio.file.Path

@Plugin(
    id = "accountlocker",
    name = "AccountLocker",
    version = "1.0-Alpha",
    description = "Lock your cracked account to your IP and never be afraid again of a person who enters in your account",
    authors = ["exampledev"]
)
/**
 * Velocity supplies the logger, the proxy and the plugin's data directory through this
 * Guice-injected constructor.
 */
class AccountLocker @Inject constructor(
    private val logger: Logger,
    private val server: ProxyServer,
    @DataDirectory private val dataDirectory: Path
) {
    /**
     * Assigned only when loadConfig reaches YamlDocument.create, and loadMessages, reloadConfig
     * and getUsersConfig all need that to have happened.
     */
    private lateinit var config: YamlDocument
    private lateinit var messages: YamlDocument
    private var debugMode: Boolean = false

    /**
     * Other classes can read this but only loadMessages changes it, so the built-in text applies
     * until a messages file is loaded.
     */
    var blockedConnectionMessage: String = "[AccountLocker] Account Locked"
        private set
    /**
     * The backslashes keep $user and $ipAccount as literal placeholders rather than Kotlin string
     * templates; the getters below substitute them.
     */
    private var loginAttemptMessage: String = "Login attempt - Username: \$user, IP: \$ipAccount"
    private var deniedAttemptMessage: String = "Access denied for user: \$user. IP does not match: \$ipAccount (expected: \$allowedIp)"
    private var reloadMessage: String = "Configuration reloaded correctly."

    @Subscribe
    fun onProxyInitialization(event: ProxyInitializeEvent) {
        // Config must load first because the messages file name comes from its Language value.
        loadConfig()
        loadMessages()

        // Two separate ReloadCommand instances are registered, one for each command name.
        server.commandManager.register("accountlocker", ReloadCommand())
        server.commandManager.register("al", ReloadCommand())

        // The listener is registered after both loads, so its first logins see the configured
        // messages.
        val preLoginListener = PreLoginListener(logger, this)
        server.eventManager.register(this, preLoginListener)

        logger.info("AccountLocker loaded made by exampledev.py! Proxy Software:Velocity")
    }

    /**
     * Inner so it can call reloadConfig and read reloadMessage from the enclosing plugin.
     */
    private inner class ReloadCommand : SimpleCommand {
        override fun execute(invocation: SimpleCommand.Invocation) {
            val source = invocation.source()
            if (source.hasPermission("accountlocker.reload")) {
                reloadConfig()
                // reloadMessage is read after reloadConfig, so a changed reload-message shows in
                // this very reply.
                source.sendMessage(Component.text(reloadMessage))
            } else {
                source.sendMessage(Component.text("You do not have permission to reload the configuration."))
            }
        }
    }

    fun reloadConfig() {
        try {
            // Re-reads config.yml from disk, then refreshes debugMode and rebuilds messages, so a
            // changed Language switches to another messages file.
            config.reload()
            debugMode = config.getBoolean("debug mode", false)

            loadMessages()
            logConfiguredUsers()
        } catch (e: IOException) {
            logger.error("Error while reloading the configuration: ${e.message}", e)
        }
    }

    private fun loadConfig() {
        try {
            val configFile = File(dataDirectory.toFile(), "config.yml")
            if (!configFile.exists()) {
                logger.info("Config.yml file not found. Creating the default file...")
                configFile.parentFile.mkdirs()
                configFile.createNewFile()
            }

            // requireNotNull throws IllegalArgumentException when the bundled resource is absent,
            // and the IOException handler below does not catch that.
            val configDefaults = requireNotNull(javaClass.getResourceAsStream("/config.yml"))

            config = YamlDocument.create(
                configFile,
                configDefaults,
                GeneralSettings.DEFAULT,
                LoaderSettings.builder().setAutoUpdate(true).build(),
                DumperSettings.DEFAULT,
                UpdaterSettings.builder().setVersioning(BasicVersioning("file-version"))
                    .setOptionSorting(UpdaterSettings.OptionSorting.SORT_BY_DEFAULTS).build()
            )

            // update merges the bundled defaults according to the file-version key, and save
            // writes the result back to the file.
            config.update()
            config.save()

            debugMode = config.getBoolean("debug mode", false)
            logConfiguredUsers()
        } catch (e: IOException) {
            logger.error("Error while loading configuration: ${e.message}", e)
        }
    }

    private fun loadMessages() {
        try {
            // With no Language key this becomes "us", giving messages_us.yml both on disk and as
            // the bundled resource.
            val language = config.getString("Language", "us")
            val messagesFile = File(dataDirectory.toFile(), "messages_$language.yml")

            if (!messagesFile.exists()) {
                logger.info("Messages file for language '$language' not found. Creating the default file...")
                messagesFile.parentFile.mkdirs()
                messagesFile.createNewFile()
            }

            val messagesDefaults = requireNotNull(javaClass.getResourceAsStream("/messages_$language.yml"))

            messages = YamlDocument.create(
                messagesFile,
                messagesDefaults,
                GeneralSettings.DEFAULT,
                LoaderSettings.builder().setAutoUpdate(true).build(),
                DumperSettings.DEFAULT,
                UpdaterSettings.builder().setVersioning(BasicVersioning("file-version"))
                    .setOptionSorting(UpdaterSettings.OptionSorting.SORT_BY_DEFAULTS).build()
            )

            messages.update()
            messages.save()

            // Each text falls back to its built-in default when the key is missing from the
            // messages file.
            blockedConnectionMessage = messages.getString("blocked-connection-message", "[AccountLocker] Account Locked")
            loginAttemptMessage = messages.getString("login-attempt-message", "Login attempt - Username: \$user, IP: \$ipAccount")
            deniedAttemptMessage = messages.getString("denied-attempt-message", "Access denied for user: \$user. IP does not match: \$ipAccount (expected: \$allowedIp)")
            reloadMessage = messages.getString("reload-message", "Configuration reloaded correctly.")

        } catch (e: IOException) {
            logger.error("Error while loading messages: ${e.message}", e)
        }
    }

    fun debugLog(message: String) {
        if (debugMode) {
            logger.info(message)
        }
    }

    /**
     * Called after each load and reload; its output appears only in debug mode.
     */
    fun logConfiguredUsers() {
        val usersConfig = getUsersConfig()
        if (usersConfig.isEmpty()) {
            debugLog("No users found in configuration.")
        } else {
            usersConfig.forEach { (username, ip) ->
                debugLog("Configured User: $username With: $ip")
            }
        }
    }

    /**
     * Rebuilt from config on every call, so it reflects the latest reload; the !! requires every
     * user entry to give a string value.
     */
    fun getUsersConfig(): Map<String, String> {
        val usersSection = config.getSection("users")
        if (usersSection == null) {
            // Logged at warn level directly, so it appears on every call whatever the debug
            // setting.
            logger.warn("'Users' section not found in configuration file..")
            return emptyMap()
        }

        // Maps each configured username to its allowed IP
        return usersSection.keys.filterIsInstance<String>().associateWith { usersSection.getString(it)!! }
    }

    fun getLoginAttemptMessage(user: String, ipAccount: String): String {
        return loginAttemptMessage.replace("\$user", user).replace("\$ipAccount", ipAccount)
    }

    fun getDeniedAttemptMessage(user: String, ipAccount: String, allowedIp: String): String {
        return deniedAttemptMessage.replace("\$user", user)
            .replace("\$ipAccount", ipAccount)
            .replace("\$allowedIp", allowedIp)
    }
}
