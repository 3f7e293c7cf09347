/*
 * Sends every pending transaction in a single JSON request as `{"signals":[...]}`. It then reads
 * `{"results":[...]}` and marks each record sent with its verdict, matching records and results by
 * position.
 */
package app.signals.sync

import api.CoroutineRunner
import app.sms.PaymentApi
import app.sms.TransactionRecord
import com.squareup.moshi.Types
import ir.galsalix.app.data.model.MonitoringLogItem
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException
import retrofit2.Retrofit
import transactions.TransactionSource

/** Reports the queued transactions to the server as payment signals and keeps its verdicts. */
class SignalSyncHelper(retrofit: Retrofit) {
    private val api = retrofit.create(PaymentApi::class.java)
    private val moshi = CoroutineRunner.moshi!!
    /**
     * Both adapters are built once and reused for every sync.
     */
    private val bodyAdapter = moshi.adapter<Map<String, Any?>>(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))
    private val resultsAdapter = moshi.adapter<Map<String, List<MonitoringLogItem>>>(
        Types.newParameterizedType(Map::class.java, String::class.java, Types.newParameterizedType(List::class.java, MonitoringLogItem::class.java)),
    )

    /** Posts every pending transaction once; returns the server's answers, one per transaction. */
    suspend fun sync(queue: TransactionSource): List<MonitoringLogItem> {
        val records = queue.pending()
        // With nothing pending, no request is made.
        if (records.isEmpty()) return emptyList()
        val body = bodyAdapter.toJson(mapOf("signals" to records.map(::signal)))
        val response = api.postPaymentSignals(body.toRequestBody("application/json".toMediaType()))
        // A failed status throws before anything is marked, so all records stay pending for a
        // later retry.
        if (!response.isSuccessful) throw HttpException(response)
        val results = resultsAdapter.fromJson(response.body()!!.string())?.get("results").orEmpty()
        // `zip` stops at the shorter list. With 3 records and 2 results, only the first two are
        // marked and the third stays pending. A missing verdict is stored as "".
        records.zip(results).forEach { (record, item) -> queue.markSent(record.eventId, item.verdict ?: "") }
        return results
    }

    /**
     * Builds one signal map. Example: sourceType SMS gives "sms", while the transaction type keeps
     * its enum name unchanged.
     */
    private fun signal(record: TransactionRecord): Map<String, Any?> {
        val tx = record.transaction
        return mapOf(
            "client_event_id" to record.eventId,
            "source_type" to tx.sourceType.name.lowercase(),
            "source_identity" to tx.sourceIdentity,
            "transaction_type" to tx.transactionType.name,
            "amount" to tx.amount,
            "currency" to tx.currency,
            "reference_number" to tx.referenceNumber,
            "transaction_timestamp" to tx.transactionTimestampIso,
            "parser_name" to tx.parserName,
            "parser_confidence" to tx.parserConfidence,
            "raw_text" to tx.rawText,
        )
    }
}
