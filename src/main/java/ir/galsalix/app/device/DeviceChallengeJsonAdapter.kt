/*
 * Reads and writes DeviceChallenge as a JSON object with device_id and challenge strings through
 * one shared string adapter. Parsing accepts keys in any order and skips unknown names. It builds
 * the object only after the JSON object closes, because both fields are required and have no
 * defaults.
 */
package ir.galsalix.app.device

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.`internal`.Util

public class DeviceChallengeJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<DeviceChallenge>() {
    private val options: JsonReader.Options = JsonReader.Options.of("device_id", "challenge")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "deviceId")

    public override fun fromJson(reader: JsonReader): DeviceChallenge {
        var deviceId: String? = null
        var challenge: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // A key given twice keeps its last value; a JSON null for either field throws
            // immediately.
            when (reader.selectName(options)) {
                0 -> deviceId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceId",
                        "device_id", reader)

                1 -> challenge = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("challenge",
                        "challenge", reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Both fields are checked only here, so an object lacking device_id fails only after the
        // whole object has been consumed.
        return DeviceChallenge(
            deviceId = deviceId ?: throw Util.missingProperty("deviceId", "device_id", reader),
            challenge = challenge ?: throw Util.missingProperty("challenge", "challenge", reader),
        )
    }

    /**
     * Writes device_id and then challenge, matching the constructor's field order.
     */
    public override fun toJson(writer: JsonWriter, value_: DeviceChallenge?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("device_id")
        stringAdapter.toJson(writer, value_.deviceId)
        writer.name("challenge")
        stringAdapter.toJson(writer, value_.challenge)
        writer.endObject()
    }

    public override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(").append("DeviceChallenge").append(')')
    }
}
