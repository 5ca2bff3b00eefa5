/*
 * Checks every Velocity pre-login against the plugin's username-to-IP map. It writes the attempt
 * to the debug log. A listed user whose connecting IP differs from the configured one is denied
 * with the blocked-connection message. Users who are not listed pass through unchanged.
 */
package me.blaze.AccountLocker

import com.velocitypowered.api.event.Subscribe
import com.velocitypowered.api.event.connection.PreLoginEvent

import net.kyori.adventure.text.Component

import org.slf4j.Logger

class PreLoginListener(private val logger: Logger, private val plugin: AccountLocker) {

    init {
        logger.info("Check Started!")
    }

    @Subscribe
    fun onPreLogin(event: PreLoginEvent) {
        try {
            val connection = event.connection
            // hostAddress is the textual IP without a port; it is compared as an exact string with
            // the configured value.
            val ipAccount = connection.remoteAddress.address.hostAddress
            val user = event.username

            val loginAttemptLog = plugin.getLoginAttemptMessage(user, ipAccount)
            plugin.debugLog(loginAttemptLog)

            val usersConfig = plugin.getUsersConfig()
            // The lookup is an exact, case-sensitive match on the username key.
            val allowedIp = usersConfig[user]

            if (allowedIp != null && allowedIp != ipAccount) {
                val deniedAttemptLog = plugin.getDeniedAttemptMessage(user, ipAccount, allowedIp)
                logger.warn(deniedAttemptLog)

                event.result = PreLoginEvent.PreLoginComponentResult.denied(
                    Component.text(plugin.blockedConnectionMessage)
                )
            }
        } catch (e: Exception) {
            // On any exception the event result is left unchanged, so the login continues with its
            // default result.
            logger.error("Error while processing PreLoginEvent: ${e.message}", e)
        }
    }
}
