/*
 * Converts RegisterDeviceRequest to and from JSON with Moshi, mapping the snake_case keys to the
 * Kotlin properties. fromJson matches each key by index against options and records in a bitmask
 * whether the defaulted platform field was present. It then picks either the plain constructor or
 * a cached synthetic defaults constructor. toJson writes all four keys in a fixed order through
 * one shared string adapter.
 */
package ir.galsalix.app.device

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.lang.reflect.Constructor
import kotlin.jvm.internal.DefaultConstructorMarker
import com.squareup.moshi.`internal`.Util

internal class RegisterDeviceRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<RegisterDeviceRequest>() {
    /**
     * The order of these names sets the indexes that selectName returns: 0 for device_name through
     * 3 for app_version.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("device_name",
	        "public_key_pem", "platform", "app_version")

    /**
     * One String adapter serves all four fields.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "deviceName")

    /**
     * Caches the reflective constructor after the first lookup, so later reads skip
     * getDeclaredConstructor.
     */
    @Volatile
    private var constructorRef: Constructor<RegisterDeviceRequest>? = null

    override fun fromJson(reader: JsonReader): RegisterDeviceRequest {
        var deviceName: String? = null
        var publicKeyPem: String? = null
        var platform: String? = null
        var appVersion: String? = null
        // All bits start set, which marks every defaulted parameter as "use default". Bit 2 (0x4)
        // belongs to platform, the third constructor parameter.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns -1 for a key not in options. That key and its value are skipped,
            // so extra fields are ignored.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip
                    reader.skipName()
                    reader.skipValue()
                }
                // A JSON null fails at once with unexpectedNull. A missing key is only caught
                // after endObject, by missingProperty.
                0 -> deviceName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceName",
		                    "device_name", reader)
                1 -> publicKeyPem = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("publicKeyPem",
		                    "public_key_pem", reader)
                2 -> {
                    platform = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("platform", "platform", reader)
                    // Clears bit 2, meaning platform came from the JSON. For example, -1 and
                    // 0xfffffffb gives 0xfffffffb.
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> appVersion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appVersion", "app_version",
		                    reader)
            }
        }
        reader.endObject()
        // Equal only when platform was read. If the key is absent, mask0 stays -1 and the
        // reflective path runs.
        if (mask0 == 0xfffffffb.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return RegisterDeviceRequest(
                deviceName = deviceName ?: throw Util.missingProperty("deviceName",
		                    "device_name", reader),
                publicKeyPem = publicKeyPem ?: throw Util.missingProperty("publicKeyPem",
		                    "public_key_pem", reader),
                platform = platform as String,
                appVersion = appVersion ?: throw Util.missingProperty("appVersion",
		                    "app_version", reader)
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor = this.constructorRef ?: RegisterDeviceRequest::class.java.getDeclaredConstructor(
                    String::class.java, String::class.java, String::class.java, String::class.java,
                    Int::class.javaPrimitiveType,
		        DefaultConstructorMarker::class.java).also {
                    this.constructorRef = it
                }
            // With bit 2 still set, the synthetic constructor ignores the null platform passed
            // here and uses "android". The trailing null fills the DefaultConstructorMarker slot.
            return localConstructor.newInstance(
                deviceName ?: throw Util.missingProperty("deviceName",
		                "device_name", reader),
                publicKeyPem ?: throw Util.missingProperty("publicKeyPem",
		                "public_key_pem", reader),
                platform,
                appVersion ?: throw Util.missingProperty("appVersion",
		                "app_version", reader),
                mask0,
            null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: RegisterDeviceRequest?) {
        if (value_ == null) {
            // Non-null by contract; nullSafe() wraps the adapter to write JSON null instead.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("device_name")
        stringAdapter.toJson(writer, value_.deviceName)
        writer.name("public_key_pem")
        stringAdapter.toJson(writer, value_.publicKeyPem)
        writer.name("platform")
        stringAdapter.toJson(writer, value_.platform)
        writer.name("app_version")
        stringAdapter.toJson(writer, value_.appVersion)
        writer.endObject()
    }

    /**
     * 43 is the exact length of the resulting string, so the builder never grows.
     */
    override fun toString(): String = buildString(43) {
	        append("GeneratedJsonAdapter(").append("RegisterDeviceRequest").append(')') }
}
