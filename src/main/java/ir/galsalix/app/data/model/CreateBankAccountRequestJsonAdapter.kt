/*
 * Moshi adapter that turns a JSON object into a CreateBankAccountRequest and back. fromJson reads
 * keys in any order into local variables and clears a bit in a mask for each defaulted property it
 * sees. After the object ends, it calls the plain constructor if every defaulted key was present,
 * and otherwise calls Kotlin's defaults constructor through reflection so that absent properties
 * get their declared defaults. toJson writes all six properties in a fixed order. The only state
 * kept between calls is the cached reflective constructor.
 */
package ir.galsalix.app.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.`internal`.Util
import java.lang.reflect.Constructor

class CreateBankAccountRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CreateBankAccountRequest>() {
    /**
     * The order here sets the index that selectName returns: 0 for bank_name through 5 for
     * notification_monitoring_enabled, matching the branches in fromJson.
     */
    private val options: JsonReader.Options =
            JsonReader.Options.of("bank_name", "label", "card_last4", "is_active",
        "sms_monitoring_enabled", "notification_monitoring_enabled")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "bank_name")

    /**
     * One adapter per value type is shared by every property of that type, so this one reads and
     * writes both label and card_last4.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "label")

    /**
     * This adapter serves all three flags, not only is_active.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
            emptySet(), "is_active")

    @Volatile
    private var constructorRef: Constructor<CreateBankAccountRequest>? = null

    override fun toString(): String = "GeneratedJsonAdapter(CreateBankAccountRequest)"

    override fun fromJson(reader: JsonReader): CreateBankAccountRequest {
        var bank_name: String? = null
        var label: String? = null
        var card_last4: String? = null
        // These false values are only placeholders: when a flag's key is absent its mask bit stays
        // set, and the defaults constructor substitutes true.
        var is_active: Boolean = false
        var sms_monitoring_enabled: Boolean = false
        var notification_monitoring_enabled: Boolean = false
        // Every bit starts set. Bits 1 to 5 stand for label through
        // notification_monitoring_enabled and are cleared when that key is read, while bit 0
        // (bank_name, which has no default) never changes.
        var mask0: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null for bank_name throws here, while a missing key is only
                    // caught after the object ends.
                    bank_name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bank_name",
                            "bank_name", reader)
                }
                1 -> {
                    // An explicit null still clears the bit, which gives the same null the default
                    // would.
                    label = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    card_last4 = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    // A JSON null for a non-null flag throws instead of falling back to the
                    // default true.
                    is_active = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("is_active",
                            "is_active", reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    sms_monitoring_enabled = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sms_monitoring_enabled",
                            "sms_monitoring_enabled", reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    notification_monitoring_enabled = booleanAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("notification_monitoring_enabled",
                            "notification_monitoring_enabled", reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
            }
        }
        reader.endObject()
        // 0xffffffc1 is -1 with bits 1 to 5 cleared, so it matches only when all five defaulted
        // keys were read.
        if (mask0 == 0xffffffc1.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return CreateBankAccountRequest(
                bank_name = bank_name ?: throw Util.missingProperty("bank_name", "bank_name",
                        reader),
                label = label,
                card_last4 = card_last4,
                is_active = is_active,
                sms_monitoring_enabled = sms_monitoring_enabled,
                notification_monitoring_enabled = notification_monitoring_enabled
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<CreateBankAccountRequest> =
                this.constructorRef ?:
                    CreateBankAccountRequest::class.java.getDeclaredConstructor(
                        String::class.java, String::class.java, String::class.java,
                        Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
                        Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                        // The lookup matches the exact synthetic signature (three Strings, three
                        // primitive booleans, the int mask and the marker type), so reflection
                        // runs once per adapter.
                        this.constructorRef = it
                    }
            // For each parameter whose mask bit is set, the defaults constructor uses the declared
            // default and ignores the argument passed. For example, if only bank_name and
            // is_active arrive, mask0 is 0xfffffff7: label and card_last4 become null and both
            // monitoring flags become true.
            return localConstructor.newInstance(
                bank_name ?: throw Util.missingProperty("bank_name", "bank_name", reader),
                // Default parameter initializers do not run for the synthetic constructor, so explicitly
                //     pass along all other parameters not being provided in this invocation
                label,
                card_last4,
                is_active,
                sms_monitoring_enabled,
                notification_monitoring_enabled,
                mask0,
                null
            )
        }
    }

    /**
     * Rejects a null value outright instead of writing JSON null.
     */
    override fun toJson(writer: JsonWriter, value_: CreateBankAccountRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Writes every property in the declared order using the same shared adapters, so a read of
        // this output takes the plain-constructor path.
        writer.beginObject()
        writer.name("bank_name")
        stringAdapter.toJson(writer, value_.bank_name)
        writer.name("label")
        nullableStringAdapter.toJson(writer, value_.label)
        writer.name("card_last4")
        nullableStringAdapter.toJson(writer, value_.card_last4)
        writer.name("is_active")
        booleanAdapter.toJson(writer, value_.is_active)
        writer.name("sms_monitoring_enabled")
        booleanAdapter.toJson(writer, value_.sms_monitoring_enabled)
        writer.name("notification_monitoring_enabled")
        booleanAdapter.toJson(writer, value_.notification_monitoring_enabled)
        writer.endObject()
    }
}
