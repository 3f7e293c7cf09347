/*
 * Reads and writes DeviceConfirmed, where status is a required string and signing_secret may be
 * null or absent. Two adapters wrap the same String type, so a null status throws while a null
 * secret is accepted. A mask bit records whether signing_secret appeared. If it did not, a cached,
 * reflectively found constructor applies the declared default of null.
 */
package ir.galsalix.app.device

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.`internal`.Util
import java.lang.reflect.Constructor

public class DeviceConfirmedJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<DeviceConfirmed>() {
    @Volatile
    private var constructorRef: Constructor<DeviceConfirmed>? = null

    private val options: JsonReader.Options = JsonReader.Options.of("status", "signing_secret")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "status")

    /**
     * Nullable view of the string adapter; its fromJson passes JSON null through as null instead
     * of rejecting it.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "signingSecret")

    public override fun fromJson(reader: JsonReader): DeviceConfirmed {
        var status: String? = null
        var signingSecret: String? = null
        // Cleared bits mark defaulted parameters that were present in the JSON.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> status = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status", "status",
                        reader)

                // An explicit JSON null still clears the mask bit, because the key was present
                // even though its value is null.
                1 -> {
                    signingSecret = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x2.inv()
                }

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A present signing_secret gives -1 with bit 1 cleared, which equals 0x2.inv(). Either
        // path yields a null secret when none was sent, since the default is also null.
        if (mask0 == 0x2.inv()) {
            return DeviceConfirmed(
                status = status ?: throw Util.missingProperty("status", "status", reader),
                signingSecret = signingSecret,
            )
        }
        // Missing defaulted parameters: use the synthetic constructor that applies the defaults.
        val localConstructor: Constructor<DeviceConfirmed> = this.constructorRef
            ?: DeviceConfirmed::class.java.getDeclaredConstructor(String::class.java, String::class.java,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                .also { this.constructorRef = it }
        // A mask of -1 leaves bit 1 set, so the constructor uses the default null and ignores the
        // signingSecret local passed here.
        return localConstructor.newInstance(
            status ?: throw Util.missingProperty("status", "status", reader),
            signingSecret,
            mask0,
            null,
        )
    }

    public override fun toJson(writer: JsonWriter, value_: DeviceConfirmed?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("status")
        stringAdapter.toJson(writer, value_.status)
        writer.name("signing_secret")
        // A null secret goes to the nullable adapter, which writes JSON null instead of throwing.
        nullableStringAdapter.toJson(writer, value_.signingSecret)
        writer.endObject()
    }

    public override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(").append("DeviceConfirmed").append(')')
    }
}
