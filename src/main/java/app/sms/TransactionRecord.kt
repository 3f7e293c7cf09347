package app.sms

/** A queued transaction under the id the server knows it by. */
data class TransactionRecord(val eventId: String, val transaction: ParsedTransaction)
