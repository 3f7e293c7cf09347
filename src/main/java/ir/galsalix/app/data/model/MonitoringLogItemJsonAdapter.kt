/*
 * Converts MonitoringLogItem values to and from JSON objects whose keys are the snake_case field
 * names. Reading matches each key by index against a fixed options list and decodes its value into
 * a local variable through one of four delegate adapters fetched from Moshi at construction. It
 * then checks that signal_id, accepted and created_at were present before building the item.
 * Writing emits all twelve keys in one fixed order.
 */
package ir.galsalix.app.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.`internal`.Util

class MonitoringLogItemJsonAdapter(moshi: Moshi) : JsonAdapter<MonitoringLogItem>() {
    /**
     * The position of each name is the index selectName returns, so 0 is signal_id and 11 is
     * created_at; the when branches in fromJson must change with this list.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("signal_id", "client_event_id", "source_type", "source_identity", "transaction_type", "amount", "currency", "accepted", "verdict", "reason", "order_number", "created_at")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "signal_id")
    /**
     * Reused for every optional string field, not only client_event_id.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "client_event_id")
    /**
     * javaObjectType gives the boxed Double, so a JSON null amount decodes to null instead of
     * failing.
     */
    private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType, emptySet(), "amount")
    /**
     * Primitive boolean adapter; fromJson turns a null result for accepted into an unexpectedNull
     * error.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType!!, emptySet(), "accepted")
    
    /**
     * Every local starts as null, so after the loop null means the key never appeared; if a key
     * repeats, its later value overwrites the earlier one.
     */
    override fun fromJson(reader: JsonReader): MonitoringLogItem? {
        reader.beginObject()
        var signalId: String? = null; var clientEventId: String? = null; var sourceType: String? = null; var sourceIdentity: String? = null
        var transactionType: String? = null; var amount: Double? = null; var currency: String? = null; var accepted: Boolean? = null
        var verdict: String? = null; var reason: String? = null; var orderNumber: String? = null; var createdAt: String? = null
        
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                // unknown name: skip it together with its value
                -1 -> { reader.skipName(); reader.skipValue() }
                // A key present with a null value fails here at once, so {"signal_id": null}
                // throws unexpectedNull, while an object with no signal_id key gets through the
                // loop and fails in the check after endObject.
                0 -> signalId = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("signal_id", "signal_id", reader)
                1 -> clientEventId = this.nullableStringAdapter.fromJson(reader)
                2 -> sourceType = this.nullableStringAdapter.fromJson(reader)
                3 -> sourceIdentity = this.nullableStringAdapter.fromJson(reader)
                4 -> transactionType = this.nullableStringAdapter.fromJson(reader)
                5 -> amount = this.nullableDoubleAdapter.fromJson(reader)
                6 -> currency = this.nullableStringAdapter.fromJson(reader)
                7 -> accepted = this.booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("accepted", "accepted", reader)
                8 -> verdict = this.nullableStringAdapter.fromJson(reader)
                9 -> reason = this.nullableStringAdapter.fromJson(reader)
                10 -> orderNumber = this.nullableStringAdapter.fromJson(reader)
                11 -> createdAt = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("created_at", "created_at", reader)
            }
        }
        reader.endObject()
        
        // Only the three required fields are checked; absent optional fields reach the constructor
        // as null.
        if (signalId == null) throw Util.missingProperty("signal_id", "signal_id", reader)
        if (accepted == null) throw Util.missingProperty("accepted", "accepted", reader)
        if (createdAt == null) throw Util.missingProperty("created_at", "created_at", reader)
        return MonitoringLogItem(
            signal_id = signalId,
            client_event_id = clientEventId,
            source_type = sourceType,
            source_identity = sourceIdentity,
            transaction_type = transactionType,
            amount = amount,
            currency = currency,
            accepted = accepted,
            verdict = verdict,
            reason = reason,
            order_number = orderNumber,
            created_at = createdAt
        )
    }
    
    override fun toJson(writer: JsonWriter, value_: MonitoringLogItem?) {
        // A null top-level value is rejected here rather than written, so callers that may hold
        // null must wrap this adapter with nullSafe().
        if (value_ == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("signal_id"); this.stringAdapter.toJson(writer, value_.signal_id)
        writer.name("client_event_id"); this.nullableStringAdapter.toJson(writer, value_.client_event_id)
        writer.name("source_type"); this.nullableStringAdapter.toJson(writer, value_.source_type)
        writer.name("source_identity"); this.nullableStringAdapter.toJson(writer, value_.source_identity)
        writer.name("transaction_type"); this.nullableStringAdapter.toJson(writer, value_.transaction_type)
        writer.name("amount"); this.nullableDoubleAdapter.toJson(writer, value_.amount)
        writer.name("currency"); this.nullableStringAdapter.toJson(writer, value_.currency)
        writer.name("accepted"); this.booleanAdapter.toJson(writer, value_.accepted)
        writer.name("verdict"); this.nullableStringAdapter.toJson(writer, value_.verdict)
        writer.name("reason"); this.nullableStringAdapter.toJson(writer, value_.reason)
        writer.name("order_number"); this.nullableStringAdapter.toJson(writer, value_.order_number)
        writer.name("created_at"); this.stringAdapter.toJson(writer, value_.created_at)
        writer.endObject()
    }
    
    /**
     * 39 is the exact length of the appended text, so the builder never grows.
     */
    override fun toString(): String = buildString(39) { append("GeneratedJsonAdapter(MonitoringLogItem)") }
}
