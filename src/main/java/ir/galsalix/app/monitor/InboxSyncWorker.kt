package ir.galsalix.app.monitor

import android.content.Context
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import app.sms.MessageSource
import app.sms.SyncStats
import app.sms.TransactionType
import ir.galsalix.app.GalsalixApp
import tasks.WorkScheduler

/**
 * Reads the SMS inbox, parses each message from the monitored sender (any sender when none is
 * chosen) as a received SMS is parsed and queues the deposits; the output holds its SyncStats.
 */
class InboxSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val container = (applicationContext as GalsalixApp).container
        var scanned = 0
        var matched = 0
        var enqueued = 0
        applicationContext.contentResolver.query(Uri.parse("content://sms/inbox"), arrayOf("address", "body", "date", "date_sent"), null, null, null)?.use { c ->
            while (c.moveToNext()) {
                scanned++
                val sender = c.getString(0).orEmpty()
                if (!SmsReceiver.isMonitored(container.preferences, sender)) continue
                // The sent time is the one a received SMS carries, so both paths queue the message once.
                val at = c.getLong(3).takeIf { it > 0 } ?: c.getLong(2)
                val tx = SmsReceiver.parse(sender, c.getString(1).orEmpty(), at, MessageSource.SMS)
                if (tx?.transactionType != TransactionType.CREDIT) continue
                matched++
                if (container.transactionQueue.enqueue(tx)) enqueued++
            }
        }
        if (enqueued > 0) WorkScheduler.schedule(applicationContext)
        val stats = SyncStats(scanned, matched, enqueued)
        return Result.success(workDataOf("scanned" to stats.scanned, "matched" to stats.matched, "enqueued" to stats.enqueued))
    }
}
