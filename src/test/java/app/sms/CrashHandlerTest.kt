/*
 * Checks that the handler GalsalixApp.onCreate installs for uncaught exceptions writes the crash
 * to diagnostics.log and then passes the same throwable to the default handler that was set before
 * it. The test installs a recording handler first so that onCreate chains to it. It puts the
 * original handler back in finally, so later tests run with their usual handler.
 */
package app.sms

import ir.galsalix.app.GalsalixApp
import java.io.File
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CrashHandlerTest {
    @Test
    fun uncaughtExceptionIsLoggedThenHandedToThePreviousHandler() {
        val handedOn = mutableListOf<Throwable>()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn += e }
        try {
            // The app puts its handler in front of the one it finds when it starts.
            val app = RuntimeEnvironment.getApplication() as GalsalixApp
            // onCreate is called again here so it picks up the recording handler that was just set
            // as the one to chain to.
            app.onCreate()
            val crash = IllegalStateException("boom in a worker")
            // join waits for the thread to die, so the handler has finished logging before the
            // asserts read the file.
            Thread { throw crash }.apply { start(); join() }
            assertTrue(File(app.filesDir, "diagnostics.log").readText().contains("[crash] boom in a worker"))
            assertSame(crash, handedOn.single())
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }
}
