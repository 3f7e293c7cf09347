/*
 * Pushes the transaction queue to the server through signalSync and then records the last server
 * contact time; any exception is logged and turned into a retry, so WorkManager runs the sync
 * again later.
 */
package ir.galsalix.app.monitor

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import ir.galsalix.app.GalsalixApp

/** Sends the queued transactions; the queue keeps the server's verdicts. A failure is retried. */
class MonitoringSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val container = (applicationContext as GalsalixApp).container
        val settings = container.preferences
        return try {
            container.signalSync.sync(container.transactionQueue)
            // Reached only when sync returns without throwing, so a failed run leaves the previous
            // contact time in place.
            settings.prefs.edit().putLong(settings.lastServerContactKey, System.currentTimeMillis()).apply()
            Result.success()
        } catch (e: Exception) {
            Log.w("MonitoringSyncWorker", "sync failed", e)
            Result.retry()
        }
    }
}
