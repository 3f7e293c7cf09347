/*
 * A transaction found in a message, as the parsers build it and the queue sends it.
 */
package app.sms

data class ParsedTransaction(
    val transactionType: TransactionType,
    val amount: Long,
    val currency: String,
    val referenceNumber: String?,
    val transactionTimestampIso: String,
    val sourceType: MessageSource,
    val sourceIdentity: String,
    val parserName: String,
    val parserConfidence: Int,
    val rawText: String,
)
