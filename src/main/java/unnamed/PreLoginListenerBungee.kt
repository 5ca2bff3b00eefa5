package unnamed

import me.blaze.AccountLocker.AccountLockerBungee
import net.md_5.bungee.api.event.PreLoginEvent
import net.md_5.bungee.api.plugin.Listener
import net.md_5.bungee.event.EventHandler
import java.util.logging.Logger

class PreLoginListenerBungee(private val logger: Logger, private val plugin: AccountLockerBungee) : Listener {

    init {
        logger.info("Check Started!")
    }

    @EventHandler
    fun onPreLogin(event: PreLoginEvent) {
        try {
            val connection = event.connection
            // The comparison below is an exact string match on this host string, so a stored IP
            // must be written in the same form.
            val ipAccount = connection.address.hostString
            val user = connection.name

            // Pass the login attempt message to the plugin's debug log
            plugin.getLoginAttemptMessage(user, ipAccount).also { plugin.debugLog(it) }

            // A user with no entry is never blocked. A listed user with no value throws here, is
            // caught below, and the connection is left open.
            val allowedIp = plugin.getUsersConfig()[user]
            if (allowedIp != null && allowedIp != ipAccount) {
                // The user has a registered IP that differs from the connecting one: log and disconnect
                plugin.getDeniedAttemptMessage(user, ipAccount, allowedIp).also { logger.warning("Denied Attempt Log: $it") }
                event.connection.disconnect(plugin.getBlockedConnectionMessage())
            } else {
                // Either no IP is registered for the user or the connecting IP matches it
                logger.info("IP matches for user: $user")
            }
        } catch (e: Exception) {
            // Log an error if something goes wrong while processing the PreLoginEvent
            logger.severe("Error while processing PreLoginEvent: ${e.message}")
            // Exceptions stop here, so a failure only skips the check.
            e.printStackTrace() // Print the exception stack trace to the console
        }
    }
}
