/*
 * Treats each posted notification as a possible bank message: title and text are joined, parsed on
 * the IO dispatcher with the posting package as sender, and a credit is handed to
 * QueueTransactionCoroutine while anything else is only logged. The service's scope runs that work
 * until onDestroy cancels it.
 */
package ir.galsalix.app.monitor

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import app.logging.CaptureLogger
import app.sms.MessageSource
import app.sms.QueueTransactionCoroutine
import app.sms.TransactionType
import ir.galsalix.app.GalsalixApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** Reads posted notifications (title and text, the package as sender) as bank messages. */
class BankNotificationListenerService : NotificationListenerService() {
    /**
     * SupervisorJob keeps one failed parse or queue attempt from cancelling the work launched for
     * later notifications.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val extras = sbn.notification.extras
        val text = listOfNotNull(extras.getCharSequence(Notification.EXTRA_TITLE), extras.getCharSequence(Notification.EXTRA_TEXT)).joinToString("\n")
        // A notification with neither title nor text, or only whitespace, is dropped before any
        // coroutine starts.
        if (text.isBlank()) return
        val sender = sbn.packageName
        scope.launch {
            val tx = SmsReceiver.parse(sender, text, sbn.postTime, MessageSource.NOTIFICATION)
            if (tx?.transactionType == TransactionType.CREDIT) {
                QueueTransactionCoroutine((application as GalsalixApp).container, tx, this@BankNotificationListenerService)()
            } else {
                CaptureLogger.log(applicationContext, "NOTIF", sender, false, text.replace('\n', ' '))
            }
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
