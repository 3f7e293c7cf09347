/*
 * Reads and writes ApiError as a JSON object with one key, "detail". Keys other than "detail" are
 * skipped while reading.
 */
package ir.galsalix.app.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * Reads the server's error body; every key but detail is skipped, and a missing detail is null.
 */
class ApiErrorJsonAdapter(moshi: Moshi) : JsonAdapter<ApiError>() {
    private val options: JsonReader.Options = JsonReader.Options.of("detail")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "detail")

    override fun fromJson(reader: JsonReader): ApiError {
        var detail: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit `"detail": null` and a missing key both leave detail null. An empty
                // object `{}` gives ApiError(null).
                0 -> detail = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Skipping both the name and the value keeps the reader positioned on the next
                    // key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return ApiError(detail)
    }

    override fun toJson(writer: JsonWriter, value_: ApiError?) {
        // A null ApiError throws; wrap with `nullSafe()` to write JSON null.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("detail")
        nullableStringAdapter.toJson(writer, value_.detail)
        writer.endObject()
    }

    /**
     * Sized to the 30 characters of the fixed text.
     */
    override fun toString(): String = buildString(30) { append("GeneratedJsonAdapter(ApiError)") }
}
