// The app's host: starts MainActivity under Robolectric with the device stand-ins, points it at
// the shop server stand-in and executes a script of user actions, one per line. Surefire does not
// pick this class up by itself; start it with
//   mvn -q test -Dtest=DeviceHost -Dhost.script=FILE [-Dgalsalix.server=URL] [-Dhost.google=EMAIL] [-Dhost.access=off]
package stubs.device

import config.ApiConfig
import ir.galsalix.app.GalsalixApp
import ir.galsalix.app.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DeviceHost {
    /** The script's commands by name; a new command (receive an SMS, post a notification, ...) is one more entry. */
    private fun commands(device: Device): Map<String, (String) -> Unit> = mapOf(
        "type" to { arg -> arg.split(' ', limit = 2).let { device.type(it[0], it.getOrElse(1) { "" }) } },
        "tap" to device::tap,
        "dialog" to device::dialog,
        "swipe" to device::swipe,
        "back" to { _ -> device.back() },
        "grant" to { _ -> device.grant() },
        "sms" to { arg -> arg.split(' ', limit = 2).let { device.sms(it[0], it.getOrElse(1) { "" }) } },
        "inbox" to { arg -> arg.split(' ', limit = 2).let { device.inbox(it[0], it.getOrElse(1) { "" }) } },
        "notify" to { arg -> arg.split(' ', limit = 2).let { (pkg, rest) -> rest.split('|', limit = 2).let { device.notification(pkg, it[0].trim(), it.getOrElse(1) { "" }.trim()) } } },
        "work" to { _ -> device.work() },
        "wait" to { _ -> device.waitQuiet() },
        "print" to { _ -> device.screenText().forEach(::println) },
        "screenshot" to { arg -> device.screenshot(File(arg)).also { println("saved $arg") } },
    )

    @Test
    fun run() {
        val script = File(System.getProperty("host.script") ?: error("name the script: -Dhost.script=FILE"))
        val server = System.getProperty("galsalix.server") ?: ApiConfig.baseUrl
        Device.prepare(RuntimeEnvironment.getApplication() as GalsalixApp, server, System.getProperty("host.google") ?: "shop@example.com", System.getProperty("host.access") != "off")
        val device = Device(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        val commands = commands(device)
        device.waitQuiet()
        for (line in script.readLines().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            val parts = line.split(' ', limit = 2)
            val command = commands[parts[0]] ?: error("unknown command '${parts[0]}' (known: ${commands.keys.joinToString()})")
            command(parts.getOrElse(1) { "" }.trim().replace("\\n", "\n"))
        }
    }
}
