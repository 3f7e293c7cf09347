/*
 * Converts WhitelistCandidate to and from JSON objects whose keys equal the property names.
 * fromJson reads each recognized key into a nullable local and skips unknown keys. After the
 * object ends, it calls the constructor once and throws for any absent required property. toJson
 * writes all five keys in declaration order through per-type adapters.
 */
package ir.galsalix.app.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.`internal`.Util

class WhitelistCandidateJsonAdapter(moshi: Moshi) : JsonAdapter<WhitelistCandidate>() {
    /**
     * The when branches below rely on these positions: index 0 is source_identity and 4 is
     * already_whitelisted.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("source_identity", "source_type", "hits", "last_seen", "already_whitelisted")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "source_identity")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "source_type")

    /**
     * Reading a number that is fractional or beyond Int range, such as 3000000000, fails inside
     * this adapter rather than being truncated.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "hits")

    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.java, emptySet(), "already_whitelisted")

    override fun fromJson(reader: JsonReader): WhitelistCandidate {
        var sourceIdentity: String? = null
        var sourceType: String? = null
        var hits: Int? = null
        var lastSeen: String? = null
        var alreadyWhitelisted: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Repeated keys overwrite earlier values; required keys holding JSON null throw
            // immediately, while absent ones are caught after endObject.
            when (reader.selectName(options)) {
                0 -> {
                    sourceIdentity = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("source_identity", "source_identity", reader)
                }
                // Absent or null source_type both leave null, since no default is supplied to the
                // constructor.
                1 -> sourceType = nullableStringAdapter.fromJson(reader)
                2 -> {
                    hits = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("hits", "hits", reader)
                }
                3 -> lastSeen = nullableStringAdapter.fromJson(reader)
                4 -> {
                    alreadyWhitelisted = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "already_whitelisted", "already_whitelisted", reader
                    )
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // No mask or reflective path is needed: absent optional keys simply pass null, so the
        // plain constructor always suffices.
        return WhitelistCandidate(
            source_identity = sourceIdentity ?: throw Util.missingProperty("source_identity", "source_identity", reader),
            source_type = sourceType, hits = hits ?: throw Util.missingProperty("hits", "hits", reader),
            last_seen = lastSeen, already_whitelisted = alreadyWhitelisted
                ?: throw Util.missingProperty("already_whitelisted", "already_whitelisted", reader)
        )
    }

    /**
     * A null candidate throws before anything is written, so the writer is left untouched.
     */
    override fun toJson(writer: JsonWriter, value_: WhitelistCandidate?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("source_identity")
        stringAdapter.toJson(writer, value_.source_identity)
        writer.name("source_type")
        nullableStringAdapter.toJson(writer, value_.source_type)
        writer.name("hits")
        intAdapter.toJson(writer, value_.hits)
        writer.name("last_seen")
        nullableStringAdapter.toJson(writer, value_.last_seen)
        writer.name("already_whitelisted")
        // Booleans are written as JSON true or false, never quoted.
        booleanAdapter.toJson(writer, value_.already_whitelisted)
        writer.endObject()
    }

    override fun toString(): String = buildString(40) { append("GeneratedJsonAdapter(WhitelistCandidate)") }
}
