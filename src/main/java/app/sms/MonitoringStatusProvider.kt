package app.sms

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import transactions.TransactionSource

/** Figures for the dashboard's status rows. */
class MonitoringStatusProvider(private val queue: TransactionSource) {
    /** When the newest transaction was queued (epoch ms), or null when none was. */
    suspend fun getLastTransactionTime(): Long? = withContext(Dispatchers.IO) { queue.lastQueuedAt() }
}
