package app.sync

import android.content.Context
import android.util.Log
import ir.galsalix.app.GalsalixApp
import tasks.WorkScheduler

/** Sends the queued transactions right away. */
object TransactionSync {
    /** A failure leaves them queued and schedules the background sync, which retries. */
    suspend fun syncCachedTransactions(context: Context) {
        val container = (context.applicationContext as GalsalixApp).container
        try {
            container.signalSync.sync(container.transactionQueue)
        } catch (e: Exception) {
            Log.w("TransactionSync", "sync failed, kept queued", e)
            WorkScheduler.schedule(context)
        }
    }
}
