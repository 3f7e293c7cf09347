/*
 * Reads and writes ConfirmDeviceRequest as a JSON object with snake_case keys. One string adapter
 * serves all three text fields, and a boolean adapter serves supports_signing. fromJson collects
 * fields into locals in any key order and skips unknown names. It builds the object only after the
 * JSON object closes, so missing-field errors come after the whole object is read. A bit mask
 * records whether the defaulted flag appeared; if it did not, a cached, reflectively found
 * constructor applies the declared default.
 */
package ir.galsalix.app.device

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.`internal`.Util
import java.lang.reflect.Constructor

public class ConfirmDeviceRequestJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<ConfirmDeviceRequest>() {
    /**
     * Cached after the first lookup; two threads racing here only repeat the reflective lookup and
     * store an equal constructor.
     */
    @Volatile
    private var constructorRef: Constructor<ConfirmDeviceRequest>? = null

    /**
     * selectName returns indexes in this order, so the when branches 0 to 3 must follow it.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("device_id", "challenge",
            "signed_challenge", "supports_signing")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "deviceId")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
            emptySet(), "supportsSigning")

    public override fun fromJson(reader: JsonReader): ConfirmDeviceRequest {
        var deviceId: String? = null
        var challenge: String? = null
        var signedChallenge: String? = null
        // Placeholder only: if the key is absent, bit 3 stays set and the constructor substitutes
        // the declared default true instead of this false.
        var supportsSigning: Boolean = false
        // Cleared bits mark defaulted parameters that were present in the JSON.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for a required string throws at once, while an absent key is caught
                // only after the loop; a repeated key keeps its last value.
                0 -> deviceId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceId",
                        "device_id", reader)

                1 -> challenge = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("challenge",
                        "challenge", reader)

                2 -> signedChallenge = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("signedChallenge", "signed_challenge", reader)

                3 -> {
                    supportsSigning = booleanAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("supportsSigning", "supports_signing", reader)
                    // Bit 3 stands for the fourth constructor parameter; clearing it says the
                    // value came from the JSON.
                    mask0 = mask0 and 0x8.inv()
                }

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // With supports_signing present, mask0 is -1 with 0x8 cleared, which equals 0x8.inv(), so
        // the plain constructor runs; with it absent, mask0 stays -1 and falls through.
        if (mask0 == 0x8.inv()) {
            return ConfirmDeviceRequest(
                deviceId = deviceId ?: throw Util.missingProperty("deviceId", "device_id", reader),
                challenge = challenge ?: throw Util.missingProperty("challenge", "challenge", reader),
                signedChallenge = signedChallenge ?: throw Util.missingProperty("signedChallenge",
                        "signed_challenge", reader),
                supportsSigning = supportsSigning,
            )
        }
        // Missing defaulted parameters: use the synthetic constructor that applies the defaults.
        val localConstructor: Constructor<ConfirmDeviceRequest> = this.constructorRef
            ?: ConfirmDeviceRequest::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, String::class.java, Boolean::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                .also { this.constructorRef = it }
        // The trailing null fills the marker parameter; a mask0 of -1 makes the constructor
        // default supportsSigning to true.
        return localConstructor.newInstance(
            deviceId ?: throw Util.missingProperty("deviceId", "device_id", reader),
            challenge ?: throw Util.missingProperty("challenge", "challenge", reader),
            signedChallenge ?: throw Util.missingProperty("signedChallenge", "signed_challenge", reader),
            supportsSigning,
            mask0,
            null,
        )
    }

    /**
     * All four names are always written, including supports_signing when it equals its default.
     */
    public override fun toJson(writer: JsonWriter, value_: ConfirmDeviceRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("device_id")
        stringAdapter.toJson(writer, value_.deviceId)
        writer.name("challenge")
        stringAdapter.toJson(writer, value_.challenge)
        writer.name("signed_challenge")
        stringAdapter.toJson(writer, value_.signedChallenge)
        writer.name("supports_signing")
        booleanAdapter.toJson(writer, value_.supportsSigning)
        writer.endObject()
    }

    public override fun toString(): String = buildString(42) {
        append("GeneratedJsonAdapter(").append("ConfirmDeviceRequest").append(')')
    }
}
