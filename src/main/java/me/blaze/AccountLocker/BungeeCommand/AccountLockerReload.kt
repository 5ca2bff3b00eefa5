package me.blaze.AccountLocker.BungeeCommand

import me.blaze.AccountLocker.AccountLockerBungee
import net.md_5.bungee.api.CommandSender
import net.md_5.bungee.api.plugin.Command

/**
 * This class represents the 'AccountLockerReload' command. It allows users with the appropriate
 * permissions to reload the plugin's configuration.
 *
 * @param plugin The main plugin instance.
 */
class AccountLockerReload(private val plugin: AccountLockerBungee) : Command("accountlocker") {

    /**
     * Executes the 'AccountLockerReload' command.
     *
     * @param sender The entity that sent the command (could be a player or console).
     * @param args The arguments of the command.
     */
    override fun execute(sender: CommandSender, args: Array<String>) {
        // Arguments are never read, so any text after the command still triggers a full reload.
        // The same permission node guards the "al" command, so one grant enables both names.
        if (sender.hasPermission("accountlocker.reload")) {
            // If the sender has the 'accountlocker.reload' permission, reload the plugin's configuration
            plugin.reloadConfig()
            sender.sendMessage(plugin.getReloadMessage()) // Inform the sender that the plugin's configuration has been reloaded.
        } else {
            sender.sendMessage("You do not have permission to execute this command.") // If the sender lacks permission, inform them of that fact.
        }
    }
}
