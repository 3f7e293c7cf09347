/*
 * Converts BankSource objects to and from JSON objects with Moshi, using the JSON key names as
 * property names. fromJson reads keys in any order into local nullable slots and skips unknown
 * keys. It then calls the constructor directly with every argument, so there is no reflective
 * default-arguments path. Four properties are required and non-null, while the six nullable
 * strings may be null or absent. toJson writes all ten properties in a fixed order, using the same
 * three child adapters.
 */
package ir.galsalix.app.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.`internal`.Util

class BankSourceJsonAdapter(moshi: Moshi) : JsonAdapter<BankSource>() {
    /**
     * The position of each name is the index selectName returns in fromJson, and the when branches
     * depend on this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id", "merchant_bank_account_id", "source_type", "sender_number", "sender_name", "package_name", "app_name", "notification_channel", "notification_title", "is_enabled"
    )
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")
    /**
     * Used for the six optional strings; a JSON null is stored as null instead of failing.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "sender_number")
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "is_enabled")

    override fun fromJson(reader: JsonReader): BankSource {
        reader.beginObject()
        var id: String? = null
        var merchant_bank_account_id: String? = null
        var source_type: String? = null
        var sender_number: String? = null
        var sender_name: String? = null
        var package_name: String? = null
        var app_name: String? = null
        var notification_channel: String? = null
        var notification_title: String? = null
        // No mask is kept because the constructor always receives every argument, and an absent
        // optional key passes null.
        var is_enabled: Boolean? = null

        while (reader.hasNext()) {
            // Unknown keys return -1 and are skipped together with their value, so extra keys in
            // the payload do not fail decoding; a duplicate key keeps its last value.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    id = stringAdapter.fromJson(reader)
                    // An explicit null for a required property throws unexpectedNull here; a key
                    // that never appears is reported instead by missingProperty when the object is
                    // built.
                    if (id == null) throw Util.unexpectedNull("id", "id", reader)
                }
                1 -> {
                    merchant_bank_account_id = stringAdapter.fromJson(reader)
                    if (merchant_bank_account_id == null) throw Util.unexpectedNull("merchant_bank_account_id", "merchant_bank_account_id", reader)
                }
                2 -> {
                    source_type = stringAdapter.fromJson(reader)
                    if (source_type == null) throw Util.unexpectedNull("source_type", "source_type", reader)
                }
                // Branches 3 to 8 store null or a string without any check, which matches the
                // nullable properties.
                3 -> sender_number = nullableStringAdapter.fromJson(reader)
                4 -> sender_name = nullableStringAdapter.fromJson(reader)
                5 -> package_name = nullableStringAdapter.fromJson(reader)
                6 -> app_name = nullableStringAdapter.fromJson(reader)
                7 -> notification_channel = nullableStringAdapter.fromJson(reader)
                8 -> notification_title = nullableStringAdapter.fromJson(reader)
                9 -> {
                    is_enabled = booleanAdapter.fromJson(reader)
                    if (is_enabled == null) throw Util.unexpectedNull("is_enabled", "is_enabled", reader)
                }
            }
        }
        reader.endObject()
        // For example, {"id":"a","merchant_bank_account_id":"b","is_enabled":true} fails at
        // source_type with missingProperty, while adding "source_type":"sms" yields an object
        // whose six optional strings are all null.
        return BankSource(
            id = id ?: throw Util.missingProperty("id", "id", reader),
            merchant_bank_account_id = merchant_bank_account_id ?: throw Util.missingProperty("merchant_bank_account_id", "merchant_bank_account_id", reader),
            source_type = source_type ?: throw Util.missingProperty("source_type", "source_type", reader),
            sender_number = sender_number,
            sender_name = sender_name,
            package_name = package_name,
            app_name = app_name,
            notification_channel = notification_channel,
            notification_title = notification_title,
            is_enabled = is_enabled ?: throw Util.missingProperty("is_enabled", "is_enabled", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: BankSource?) {
        // Null input throws rather than writing JSON null; wrap the adapter with nullSafe() to
        // accept it.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Nullable properties are still named and passed to nullableStringAdapter, so the writer's
        // serializeNulls setting decides whether a null is emitted or dropped.
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("merchant_bank_account_id")
        stringAdapter.toJson(writer, value_.merchant_bank_account_id)
        writer.name("source_type")
        stringAdapter.toJson(writer, value_.source_type)
        writer.name("sender_number")
        nullableStringAdapter.toJson(writer, value_.sender_number)
        writer.name("sender_name")
        nullableStringAdapter.toJson(writer, value_.sender_name)
        writer.name("package_name")
        nullableStringAdapter.toJson(writer, value_.package_name)
        writer.name("app_name")
        nullableStringAdapter.toJson(writer, value_.app_name)
        writer.name("notification_channel")
        nullableStringAdapter.toJson(writer, value_.notification_channel)
        writer.name("notification_title")
        nullableStringAdapter.toJson(writer, value_.notification_title)
        writer.name("is_enabled")
        booleanAdapter.toJson(writer, value_.is_enabled)
        writer.endObject()
    }

    /**
     * Capacity 32 equals the text's length: 21 for "GeneratedJsonAdapter(", 10 for "BankSource"
     * and 1 for ")".
     */
    override fun toString(): String = buildString(32) { append("GeneratedJsonAdapter(BankSource)") }
}
