/*
 * Enqueues the parsed transaction on the app container's SMS queue, logs a summary of it whether or not
 * enqueue returned true, and schedules follow-up work only when it did; exceptions are logged as
 * warnings, not rethrown.
 */
package app.sms

import android.content.Context
import android.util.Log
import ir.galsalix.app.GalsalixApp
import app.logging.CaptureLogger
import tasks.WorkScheduler
import app.signals.sync.ResultUnwrapper

class SmsQueueTask(
    private val app: GalsalixApp,
    private val transaction: ParsedTransaction,
    private val context: Context,
    private val message: String
) {
    suspend fun run() {
        try {
            val shouldRun = app.container.transactionQueue
                .enqueue(transaction)
            CaptureLogger.log(
                context,
                "SMS",
                message,
                true,
                ResultUnwrapper.describe(transaction)
            )
            if (shouldRun) {
                WorkScheduler.schedule(context)
            }
        } catch (error: Exception) {
            Log.w("SmsReceiver", "sms queue failed", error)
        }
    }
}
