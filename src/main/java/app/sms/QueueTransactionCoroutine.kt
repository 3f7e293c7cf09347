/*
 * Puts a parsed transaction into the container's queue, logs the capture, then starts a sync of
 * cached transactions, using the listener service's application context for logging and sync.
 */
package app.sms

import android.util.Log
import app.container.AppContainer
import app.logging.CaptureLogger
import app.signals.sync.ResultUnwrapper
import app.sync.TransactionSync
import ir.galsalix.app.monitor.BankNotificationListenerService

internal class QueueTransactionCoroutine(val container: AppContainer, val transaction: ParsedTransaction, val service: BankNotificationListenerService) {
    suspend operator fun invoke() {
        // Any exception is logged as a warning and swallowed, so the caller never sees it; a
        // failed enqueue skips the log and the sync.
        try {
            container.transactionQueue.enqueue(transaction)
            CaptureLogger.log(service.applicationContext, "NOTIF", transaction.sourceIdentity, true, ResultUnwrapper.describe(transaction))
            TransactionSync.syncCachedTransactions(service.applicationContext)
        } catch (e: Exception) {
            Log.w("BankNotifListener", "queue failed", e)
        }
    }
}
