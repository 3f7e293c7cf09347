/*
 * Moshi adapter that turns a JSON object into a DepositPatternIn and back. fromJson collects
 * values by key into local variables and tracks which of the three defaulted properties appeared
 * in a bit mask. When the object closes, a full set of keys goes to the plain constructor, and any
 * gap sends the call to the reflective defaults constructor, which fills in the declared defaults.
 * toJson always writes the four properties in the same order.
 */
package ir.galsalix.app.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.`internal`.Util
import java.lang.reflect.Constructor

class DepositPatternInJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DepositPatternIn>() {
    /**
     * The positions give the selectName results 0 to 3 that fromJson branches on.
     */
    private val options: JsonReader.Options =
            JsonReader.Options.of("bank_name", "sender_number", "amount", "is_enabled")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "bank_name")

    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "sender_number")

    /**
     * The boxed Double type lets a JSON null amount be read and written as null.
     */
    private val nullableDoubleAdapter: JsonAdapter<Double?> =
            moshi.adapter(Double::class.javaObjectType, emptySet(), "amount")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
            emptySet(), "is_enabled")

    @Volatile
    private var constructorRef: Constructor<DepositPatternIn>? = null

    override fun toString(): String = "GeneratedJsonAdapter(DepositPatternIn)"

    override fun fromJson(reader: JsonReader): DepositPatternIn {
        var bank_name: String? = null
        var sender_number: String? = null
        var amount: Double? = null
        // Placeholder only: if is_enabled is absent, the defaults constructor replaces it with
        // true.
        var isEnabled: Boolean = false
        // Bits 1 to 3 map to sender_number, amount and is_enabled and are cleared when each key is
        // read; bit 0 stays set.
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
                    // An explicit null for bank_name throws at once; an absent key throws
                    // missingProperty after endObject.
                    bank_name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bank_name",
                            "bank_name", reader)
                }
                1 -> {
                    sender_number = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    // A null amount is kept and still clears the bit, which matches the default.
                    amount = nullableDoubleAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    // A null flag is an error here, not a request for the default.
                    isEnabled = booleanAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("is_enabled", "is_enabled", reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
            }
        }
        reader.endObject()
        // 0xfffffff1 is -1 with bits 1 to 3 cleared, which happens only when all three defaulted
        // keys were read.
        if (mask0 == 0xfffffff1.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return DepositPatternIn(
                bank_name = bank_name ?: throw Util.missingProperty("bank_name", "bank_name",
                        reader),
                sender_number = sender_number,
                amount = amount,
                is_enabled = isEnabled
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<DepositPatternIn> =
                this.constructorRef ?:
                    DepositPatternIn::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, Double::class.javaObjectType, Boolean::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                        // Double's object type matches the nullable amount parameter, while the
                        // primitive boolean matches non-null is_enabled; a mismatch would make the
                        // lookup fail.
                        this.constructorRef = it
                    }
            // For a body of just {"bank_name":"X"}, mask0 stays -1, so sender_number and amount
            // become null and is_enabled becomes true, whatever placeholders are passed.
            return localConstructor.newInstance(
                bank_name ?: throw Util.missingProperty("bank_name", "bank_name", reader),
                // Default parameter initializers do not run for the synthetic constructor, so explicitly
                //     pass along all other parameters not being provided in this invocation
                sender_number,
                amount,
                isEnabled,
                mask0,
                null
            )
        }
    }

    /**
     * A null value throws instead of being written as JSON null.
     */
    override fun toJson(writer: JsonWriter, value_: DepositPatternIn?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("bank_name")
        stringAdapter.toJson(writer, value_.bank_name)
        writer.name("sender_number")
        nullableStringAdapter.toJson(writer, value_.sender_number)
        writer.name("amount")
        nullableDoubleAdapter.toJson(writer, value_.amount)
        writer.name("is_enabled")
        booleanAdapter.toJson(writer, value_.is_enabled)
        writer.endObject()
    }
}
