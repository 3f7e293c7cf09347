/*
 * Converts PendingDeposit values to and from JSON objects keyed by the snake_case property names.
 * fromJson matches each key by its index in the options list and decodes the value with a delegate
 * adapter obtained from Moshi. It requires order_id, order_number, total_amount, status and
 * created_at, and only then calls the constructor. toJson writes the eight keys in the same order
 * as the options list.
 */
package ir.galsalix.app.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.`internal`.Util

class PendingDepositJsonAdapter(moshi: Moshi) : JsonAdapter<PendingDeposit>() {
    /**
     * Index order here decides which when branch in fromJson handles a key: 0 is order_id, 7 is
     * reservation_expires_in_sec.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("order_id", "order_number", "payable_amount", "total_amount", "status", "customer_name", "created_at", "reservation_expires_in_sec")
    /**
     * Shared by all four required string fields: order_id, order_number, status and created_at.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "order_id")
    private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType, emptySet(), "payable_amount")
    /**
     * total_amount uses the primitive Double, so a JSON null for it is rejected, while
     * payable_amount above accepts null.
     */
    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType!!, emptySet(), "total_amount")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "customer_name")
    /**
     * Boxed Long, so a null or absent reservation_expires_in_sec becomes null.
     */
    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType, emptySet(), "reservation_expires_in_sec")
    
    override fun fromJson(reader: JsonReader): PendingDeposit? {
        reader.beginObject()
        // Locals stay null until their key is read, so null after the loop marks a missing key.
        var orderId: String? = null; var orderNumber: String? = null; var payableAmount: Double? = null; var totalAmount: Double? = null
        var status: String? = null; var customerName: String? = null; var createdAt: String? = null; var expiresIn: Long? = null
        
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                // unknown name: skip it together with its value
                -1 -> { reader.skipName(); reader.skipValue() }
                0 -> orderId = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("order_id", "order_id", reader)
                1 -> orderNumber = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("order_number", "order_number", reader)
                2 -> payableAmount = this.nullableDoubleAdapter.fromJson(reader)
                // For {"total_amount": null} the error is unexpectedNull here; if the key is left
                // out entirely, missingProperty is thrown below instead.
                3 -> totalAmount = this.doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("total_amount", "total_amount", reader)
                4 -> status = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status", "status", reader)
                5 -> customerName = this.nullableStringAdapter.fromJson(reader)
                6 -> createdAt = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("created_at", "created_at", reader)
                7 -> expiresIn = this.nullableLongAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        // These checks run after endObject, so any missing required key is reported only once the
        // whole object has been read.
        if (orderId == null) throw Util.missingProperty("order_id", "order_id", reader)
        if (orderNumber == null) throw Util.missingProperty("order_number", "order_number", reader)
        if (totalAmount == null) throw Util.missingProperty("total_amount", "total_amount", reader)
        if (status == null) throw Util.missingProperty("status", "status", reader)
        if (createdAt == null) throw Util.missingProperty("created_at", "created_at", reader)
        // Arguments are positional, so their order must match the PendingDeposit constructor
        // exactly.
        return PendingDeposit(orderId, orderNumber, payableAmount, totalAmount, status, customerName, createdAt, expiresIn)
    }
    
    override fun toJson(writer: JsonWriter, value_: PendingDeposit?) {
        // Writing a null top-level value throws; nullSafe() is needed for nullable values.
        if (value_ == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("order_id"); this.stringAdapter.toJson(writer, value_.order_id)
        writer.name("order_number"); this.stringAdapter.toJson(writer, value_.order_number)
        writer.name("payable_amount"); this.nullableDoubleAdapter.toJson(writer, value_.payable_amount)
        writer.name("total_amount"); this.doubleAdapter.toJson(writer, value_.total_amount)
        writer.name("status"); this.stringAdapter.toJson(writer, value_.status)
        writer.name("customer_name"); this.nullableStringAdapter.toJson(writer, value_.customer_name)
        writer.name("created_at"); this.stringAdapter.toJson(writer, value_.created_at)
        writer.name("reservation_expires_in_sec"); this.nullableLongAdapter.toJson(writer, value_.reservation_expires_in_sec)
        writer.endObject()
    }
    
    /**
     * 36 is exactly the length of the appended text.
     */
    override fun toString(): String = buildString(36) { append("GeneratedJsonAdapter(PendingDeposit)") }
}
