package app.crash

import android.content.Context
import ir.galsalix.app.GalsalixApp
import java.io.File
import java.time.Instant

/** Appends crashes and rendering failures to the diagnostics log in the app's files. */
object CrashLogger {
    fun record(app: GalsalixApp, e: Throwable) = log(app, "crash", e.message ?: e.javaClass.simpleName, e.stackTraceToString())

    fun log(context: Context, tag: String, message: String, stackTrace: String) {
        File(context.filesDir, "diagnostics.log").appendText("${Instant.now()} [$tag] $message\n$stackTrace\n")
    }
}
