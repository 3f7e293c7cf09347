package app.signals.sync

import app.sms.ParsedTransaction

/** One-line summaries of parsed transactions for the capture log. */
object ResultUnwrapper {
    fun describe(tx: ParsedTransaction): String =
        "${tx.transactionType} ${tx.amount} ${tx.currency} ref ${tx.referenceNumber ?: "-"} (${tx.parserName})"
}
