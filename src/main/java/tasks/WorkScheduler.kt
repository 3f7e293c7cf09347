package tasks

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import ir.galsalix.app.monitor.ConnectionMonitorWorker
import ir.galsalix.app.monitor.MonitoringSyncWorker
import java.util.concurrent.TimeUnit

/** Background work of the intake. */
object WorkScheduler {
    const val SYNC_WORK = "monitoring_sync"
    const val CONNECTION_WORK = "connection_monitor"

    /**
     * Enqueues a sync of the queue once the network is up (after a sync already enqueued) and
     * keeps the periodic server check running.
     */
    fun schedule(context: Context) {
        val workManager = WorkManager.getInstance(context)
        val sync = OneTimeWorkRequestBuilder<MonitoringSyncWorker>()
            .setConstraints(Constraints(requiredNetworkType = NetworkType.CONNECTED))
            .build()
        workManager.enqueueUniqueWork(SYNC_WORK, ExistingWorkPolicy.APPEND_OR_REPLACE, sync)
        workManager.enqueueUniquePeriodicWork(
            CONNECTION_WORK,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<ConnectionMonitorWorker>(15, TimeUnit.MINUTES).build(),
        )
    }
}
