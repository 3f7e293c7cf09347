package ir.galsalix.app.monitor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import app.logging.CaptureLogger
import app.sms.LazyProvider
import app.sms.MessageSource
import app.sms.ParsedTransaction
import app.sms.SmsQueueTask
import app.sms.SmsTemplateParser
import app.sms.SmsTextParser
import app.sms.TemplateRef
import app.sms.TransactionSmsParser
import app.sms.TransactionType
import ir.galsalix.app.GalsalixApp
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import preferences.PreferenceStore

/** Receives incoming SMS: the parts of each sender's message are joined and handed to [process]. */
class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val app = context.applicationContext as GalsalixApp
        val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent).orEmpty().groupBy { it.originatingAddress.orEmpty() }
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                for ((sender, parts) in messages) {
                    if (!isMonitored(app.container.preferences, sender)) continue
                    process(app, sender, parts.joinToString("") { it.messageBody.orEmpty() }, parts.first().timestampMillis)
                }
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        /** True when no monitored sender is chosen or the sender is that one (phone-normalized). */
        fun isMonitored(store: PreferenceStore, sender: String): Boolean {
            val chosen = store.prefs.getString(store.monitoredSenderKey, null)
            return chosen.isNullOrBlank() || SmsTextParser.normalizePhone(chosen) == SmsTextParser.normalizePhone(sender)
        }

        /** Learned templates first, then the bank rules and the keyword fallback. */
        @Suppress("UNCHECKED_CAST")
        fun parse(sender: String, body: String, atMillis: Long, source: MessageSource): ParsedTransaction? {
            val timestamp = Instant.ofEpochMilli(atMillis).toString()
            return SmsTemplateParser(LazyProvider(0) as () -> List<TemplateRef>).parse(body, sender, timestamp, source)
                ?: TransactionSmsParser(source.name.lowercase(), 1).parse(body, sender, timestamp, source)
        }

        /**
         * Handles one SMS: a deposit is queued, logged and its sync scheduled, and returned; anything
         * else is logged as unparsed, queues nothing and gives null.
         */
        suspend fun process(context: Context, sender: String, body: String, atMillis: Long): ParsedTransaction? {
            val tx = parse(sender, body, atMillis, MessageSource.SMS)
            if (tx?.transactionType != TransactionType.CREDIT) {
                CaptureLogger.log(context, "SMS", sender, false, body.replace('\n', ' '))
                return null
            }
            SmsQueueTask(context.applicationContext as GalsalixApp, tx, context, sender).run()
            return tx
        }
    }
}
