package me.blaze.AccountLocker

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.io.TempDir
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.EnumSource
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** Each test runs the built jar in a proxy stand-in, as its own process, through the stand-in's console. */
class AccountLockerIT {
    enum class Proxy(val jar: String, val dataFolder: String, val refusal: String) {
        VELOCITY("stubs/velocity-proxy/target/velocity-proxy-1.0.jar", "accountlocker", "You do not have permission to reload the configuration."),
        BUNGEECORD("stubs/bungee-proxy/target/bungee-proxy-1.0.jar", "AccountLocker", "You do not have permission to execute this command.")
    }

    @TempDir
    lateinit var server: File

    private fun config(proxy: Proxy, name: String) = File(server, "plugins/${proxy.dataFolder}/$name")

    private fun writeConfig(proxy: Proxy, debug: Boolean, vararg users: String) = config(proxy, "config.yml").run {
        parentFile.mkdirs()
        // Each user becomes an indented "name: address" line under users:, and with no users the
        // key is left with nothing under it.
        writeText("file-version: 1\ndebug mode: $debug\nLanguage: us\nusers:\n" + users.joinToString("") { "  $it\n" })
    }

    /** Starts the stand-in on the built jar; run() gives what one console line printed. */
    private inner class StandIn(proxy: Proxy) : AutoCloseable {
        private val output = StringBuffer()
        /**
         * The mark number grows with each call, so each run() waits for its own marker and not for
         * an earlier one still in the buffer.
         */
        private var marks = 0
        private val process = run {
            File(server, "plugins").mkdirs()
            File("target/AccountLocker-1.0-Alpha.jar").copyTo(File(server, "plugins/AccountLocker-1.0-Alpha.jar"), true)
            ProcessBuilder("java", "-jar", File(proxy.jar).absolutePath).directory(server).redirectErrorStream(true).start()
        }

        init {
            // Reads the output on its own thread so an unread pipe does not stall the child, and
            // StringBuffer is synchronized because the test thread reads it too.
            thread(isDaemon = true) { process.inputStream.bufferedReader().forEachLine { output.appendLine(it) } }
        }

        /**
         * The console drops an empty line, so this waits only for the first marker and returns
         * everything printed while the plugins loaded.
         */
        val started: String get() = run("")

        fun run(line: String): String {
            val from = output.length
            val mark = "Unknown command: mark${++marks}"
            process.outputStream.write("$line\nmark$marks\n".toByteArray())
            process.outputStream.flush()
            val end = System.currentTimeMillis() + 30_000
            while (mark !in output) {
                // Fails after 30 seconds, or as soon as the process has exited, and puts
                // everything printed so far in the message.
                check(System.currentTimeMillis() < end && process.isAlive) { "No reply to '$line':\n$output" }
                Thread.sleep(20)
            }
            // The reply starts at the length from before writing, so output of earlier calls is
            // left out.
            return output.substring(from, output.indexOf(mark))
        }

        override fun close() {
            process.outputStream.close()
            if (!process.waitFor(30, TimeUnit.SECONDS)) process.destroyForcibly()
        }
    }

    @ParameterizedTest
    @EnumSource(Proxy::class)
    fun `a first start creates the files from the defaults and a restart keeps the users`(proxy: Proxy) {
        StandIn(proxy).use {
            assertTrue("AccountLocker loaded made by" in it.started)
            // With debug mode off, attempts are not logged.
            assertFalse("Login attempt" in it.run("login Alex 127.0.0.2"))
        }
        // The first start found no files, so both of these come from the plugin's defaults.
        assertTrue("reload-message: Configuration reloaded correctly." in config(proxy, "messages_us.yml").readText())
        assertTrue("users: {}" in config(proxy, "config.yml").readText())

        // Written while stopped, and the next start must keep this user rather than write the
        // defaults over it.
        writeConfig(proxy, false, "Steve: 127.0.0.1")
        StandIn(proxy).use { assertTrue("AccountLocker loaded made by" in it.started) }
        assertTrue("Steve: 127.0.0.1" in config(proxy, "config.yml").readText())
    }

    @ParameterizedTest
    @EnumSource(Proxy::class)
    fun `a listed user is refused from another address and others are let in`(proxy: Proxy) {
        writeConfig(proxy, true, "Steve: 127.0.0.1")
        StandIn(proxy).use {
            val denied = it.run("login Steve 127.0.0.2")
            assertTrue("Login of Steve denied: [AccountLocker] Account Locked" in denied)
            assertTrue("Access denied for user: Steve. IP does not match: 127.0.0.2 (expected: 127.0.0.1)" in denied)
            assertTrue("Login attempt - Username: Steve, IP: 127.0.0.2" in denied)
            assertTrue("Login of Steve allowed" in it.run("login Steve 127.0.0.1"))
            assertTrue("Login of Alex allowed" in it.run("login Alex 127.0.0.2"))
        }
    }

    @ParameterizedTest
    @EnumSource(Proxy::class)
    fun `al and accountlocker reload the files for holders of the permission`(proxy: Proxy) {
        writeConfig(proxy, false, "Steve: 127.0.0.1")
        config(proxy, "messages_us.yml").writeText("file-version: 1\nreload-message: Reloaded.\n")
        StandIn(proxy).use {
            it.started
            // These changes are made while running, so they must not apply until a reload, and
            // Alex is still let in below.
            writeConfig(proxy, false, "Steve: 127.0.0.1", "Alex: 127.0.0.9")
            config(proxy, "messages_us.yml").appendText("blocked-connection-message: Locked out\n")
            // A player without the permission is refused, and nothing is reloaded.
            assertTrue(proxy.refusal in it.run("player al"))
            assertTrue("Login of Alex allowed" in it.run("login Alex 127.0.0.2"))

            assertTrue("Reloaded." in it.run("al"))
            assertTrue("Login of Alex denied: Locked out" in it.run("login Alex 127.0.0.2"))
            writeConfig(proxy, false, "Steve: 127.0.0.1")
            config(proxy, "messages_us.yml").writeText("file-version: 1\nreload-message: Reloaded again.\n")
            // The long alias reloads as well, and Alex, now removed from users, is let in again.
            assertTrue("Reloaded again." in it.run("accountlocker"))
            assertTrue("Login of Alex allowed" in it.run("login Alex 127.0.0.2"))
        }
    }
}
