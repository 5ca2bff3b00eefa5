/*
 * Handles the proxy command "al": senders holding accountlocker.reload get the config reloaded and
 * a reload message, and all others get a refusal.
 */
package me.blaze.AccountLocker.BungeeCommand

import me.blaze.AccountLocker.AccountLockerBungee
import net.md_5.bungee.api.CommandSender
import net.md_5.bungee.api.plugin.Command

class ALreload(private val plugin: AccountLockerBungee) : Command("al") {
    override fun execute(sender: CommandSender, args: Array<String>) {
        if (sender.hasPermission("accountlocker.reload")) {
            // The reload runs first, so the reply is sent only after it finishes.
            plugin.reloadConfig()
            sender.sendMessage(plugin.getReloadMessage())
        } else {
            sender.sendMessage("You do not have permission to execute this command.")
        }
    }
}
