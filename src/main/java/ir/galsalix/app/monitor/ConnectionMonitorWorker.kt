/*
 * Checks the server's health endpoint and stores the outcome: the connected flag is written on
 * every run, but the last-contact time only on success.
 */
package ir.galsalix.app.monitor

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import ir.galsalix.app.GalsalixApp

/** Asks the server's health endpoint and records whether it answered and, when it did, when. */
class ConnectionMonitorWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val container = (applicationContext as GalsalixApp).container
        val store = container.preferences
        // Any exception, such as having no network, counts as disconnected instead of failing the
        // work.
        val connected = try { container.apiService.health().isSuccessful } catch (e: Exception) { false }
        val edit = store.prefs.edit().putBoolean(store.serverConnectedKey, connected)
        if (connected) edit.putLong(store.lastServerContactKey, System.currentTimeMillis())
        edit.apply()
        return Result.success()
    }
}
