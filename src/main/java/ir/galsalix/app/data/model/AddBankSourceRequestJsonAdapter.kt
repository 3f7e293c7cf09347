/*
 * Reads and writes AddBankSourceRequest as a JSON object. `fromJson` walks the keys and matches
 * each against [options] by index. Unknown keys are skipped, and a later duplicate key overwrites
 * an earlier one. `toJson` writes the three fields in a fixed order.
 */
package ir.galsalix.app.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.`internal`.Util

/**
 * Maps AddBankSourceRequest to and from JSON; source_type is required, the other two may be null.
 */
class AddBankSourceRequestJsonAdapter(moshi: Moshi) : JsonAdapter<AddBankSourceRequest>() {
    /**
     * The name order defines the indexes that `selectName` returns below: 0, 1, 2.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("source_type", "sender_number", "package_name")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "source_type")
    /**
     * One nullable adapter serves both optional fields.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "sender_number")

    override fun fromJson(reader: JsonReader): AddBankSourceRequest {
        var sourceType: String? = null
        var senderNumber: String? = null
        var packageName: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit `"source_type": null` fails here, while an absent key fails later
                // with missingProperty.
                0 -> sourceType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("source_type", "source_type", reader)
                1 -> senderNumber = nullableStringAdapter.fromJson(reader)
                2 -> packageName = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // -1 means a name outside [options]; both the name and its value must be
                    // consumed to keep the reader in step.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: `{"source_type":"sms"}` gives AddBankSourceRequest("sms", null, null).
        return AddBankSourceRequest(
            sourceType ?: throw Util.missingProperty("source_type", "source_type", reader),
            senderNumber,
            packageName,
        )
    }

    override fun toJson(writer: JsonWriter, value_: AddBankSourceRequest?) {
        // Null objects are rejected; wrapping with `nullSafe()` writes JSON null instead.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("source_type")
        stringAdapter.toJson(writer, value_.source_type)
        writer.name("sender_number")
        nullableStringAdapter.toJson(writer, value_.sender_number)
        writer.name("package_name")
        nullableStringAdapter.toJson(writer, value_.package_name)
        writer.endObject()
    }

    /**
     * The buffer size equals the length of the fixed text.
     */
    override fun toString(): String = buildString(42) { append("GeneratedJsonAdapter(AddBankSourceRequest)") }
}
