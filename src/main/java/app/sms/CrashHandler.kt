package app.sms

import app.crash.CrashLogger
import ir.galsalix.app.GalsalixApp

class CrashHandler(private val app: GalsalixApp, private val defaultHandler: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread?, e: Throwable?) {
        // Failures while logging or delegating are swallowed so the handler itself never throws
        kotlin.runCatching { CrashLogger.record(app, e!!) }
        defaultHandler?.let { handler -> kotlin.runCatching { handler.uncaughtException(thread, e) } }
    }
}
