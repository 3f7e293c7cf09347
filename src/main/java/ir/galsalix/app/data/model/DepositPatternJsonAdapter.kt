/*
 * Converts DepositPattern objects to and from JSON objects with Moshi, using six known names and
 * skipping any others when reading. fromJson gathers values into locals and fails when id or
 * bank_name is absent or null, or when is_enabled is null. It also tracks in a bitmask which
 * optional fields appeared, and that mask chooses between the plain constructor and a cached
 * default-arguments constructor. toJson writes the six names in a fixed order through the same
 * delegate adapters.
 */
package ir.galsalix.app.data.model

import com.squareup.moshi.JsonReader
import com.squareup.moshi.Moshi
import com.squareup.moshi.`internal`.Util

class DepositPatternJsonAdapter(moshi: Moshi) : com.squareup.moshi.JsonAdapter<DepositPattern>() {
    /**
     * selectName returns the index of the matched name in this list, so this order must match the
     * branch numbers in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "bank_name", "sender_number", "amount", "is_enabled", "created_at")
    private val stringAdapter: com.squareup.moshi.JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")
    private val nullableStringAdapter: com.squareup.moshi.JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "sender_number")
    /**
     * Uses the boxed Double type so that a JSON null can come back as null.
     */
    private val nullableDoubleAdapter: com.squareup.moshi.JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType, emptySet(), "amount")
    private val booleanAdapter: com.squareup.moshi.JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "is_enabled")
    /**
     * Caches the reflective constructor lookup across calls, and volatile makes a stored reference
     * visible to other threads using this adapter.
     */
    @Volatile
    private var constructorRef: java.lang.reflect.Constructor<DepositPattern>? = null

    override fun fromJson(reader: JsonReader): DepositPattern {
        var id: String? = null
        var bankName: String? = null
        var senderNumber: String? = null
        var amount: Double? = null
        // Starts as false so that, when is_enabled is absent, a non-null value reaches the
        // primitive boolean parameter of the reflective constructor, which ignores it because its
        // mask bit is still set.
        var isEnabled: Boolean? = false
        var createdAt: String? = null
        // All bits set means no field has been seen yet. Each optional field clears its own bit
        // (sender_number 4, amount 8, is_enabled 16, created_at 32). id and bank_name have no bit
        // because they must be present.
        var mask: Int = -1
        return run {
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.selectName(this.options)) {
                    -1 -> {
                        // An unrecognized name and its whole value, nested objects and arrays
                        // included, are skipped rather than rejected.
                        reader.skipName()
                        reader.skipValue()
                    }
                    0 -> {
                        id = this.stringAdapter.fromJson(reader)
                        if (id == null) {
                            // A present but null id fails here, which is reported separately from
                            // the missing-field check after the loop.
                            throw Util.unexpectedNull("id", "id", reader)
                        }
                    }
                    1 -> {
                        bankName = this.stringAdapter.fromJson(reader)
                        if (bankName == null) {
                            throw Util.unexpectedNull("bank_name", "bank_name", reader)
                        }
                    }
                    2 -> {
                        senderNumber = this.nullableStringAdapter.fromJson(reader)
                        // Clears the bit even when the value read is null, because an explicit
                        // null counts as supplied.
                        mask = mask and 4.inv()
                    }
                    3 -> {
                        amount = this.nullableDoubleAdapter.fromJson(reader)
                        mask = mask and 8.inv()
                    }
                    4 -> {
                        isEnabled = this.booleanAdapter.fromJson(reader)
                        if (isEnabled == null) {
                            throw Util.unexpectedNull("is_enabled", "is_enabled", reader)
                        }
                        mask = mask and 16.inv()
                    }
                    5 -> {
                        createdAt = this.nullableStringAdapter.fromJson(reader)
                        mask = mask and 32.inv()
                    }
                }
            }
            reader.endObject()
            // -61 is -1 with bits 4, 8, 16 and 32 cleared, so all four optional fields appeared
            // and no defaults are needed. For example, JSON with only id, bank_name and amount
            // leaves mask at -9, which sends control to the else branch.
            if (mask == -61) {
                if (id == null) {
                    throw Util.missingProperty("id", "id", reader)
                }
                if (bankName == null) {
                    throw Util.missingProperty("bank_name", "bank_name", reader)
                }
                // isEnabled is non-null here because bit 16 is cleared only after the is_enabled
                // branch has rejected null.
                DepositPattern(id, bankName, senderNumber, amount, isEnabled!!, createdAt)
            } else {
                val localConstructor: java.lang.reflect.Constructor<DepositPattern>?
                if (this.constructorRef == null) {
                    // Looks up the Kotlin default-arguments constructor, which takes the six
                    // fields plus the int mask and a marker, and stores it for later calls.
                    localConstructor = DepositPattern::class.java.getDeclaredConstructor(String::class.java, String::class.java, String::class.java, Double::class.javaObjectType, Boolean::class.javaPrimitiveType, String::class.java, Integer.TYPE, kotlin.jvm.internal.DefaultConstructorMarker::class.java).also {
                        this.constructorRef = it
                    }
                } else {
                    localConstructor = this.constructorRef
                }
                if (id == null) {
                    throw Util.missingProperty("id", "id", reader)
                }
                if (bankName == null) {
                    throw Util.missingProperty("bank_name", "bank_name", reader)
                }
                // The set bits in mask tell the constructor which parameters take their declared
                // defaults. With mask -9, sender_number, is_enabled and created_at use defaults
                // while amount keeps the parsed value.
                localConstructor!!.newInstance(id, bankName, senderNumber, amount, isEnabled, createdAt, mask, null)
            }
        }
    }

    override fun toJson(writer: com.squareup.moshi.JsonWriter, value_: DepositPattern?) {
        if (value_ == null) {
            // A null top-level value is rejected here; wrapping the adapter with nullSafe() writes
            // a JSON null instead.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        } else {
            writer.beginObject()
            writer.name("id")
            this.stringAdapter.toJson(writer, value_.id)
            writer.name("bank_name")
            this.stringAdapter.toJson(writer, value_.bank_name)
            writer.name("sender_number")
            // Null values pass through the nullable adapters, and the writer's null-serialization
            // setting decides whether the name is emitted.
            this.nullableStringAdapter.toJson(writer, value_.sender_number)
            writer.name("amount")
            this.nullableDoubleAdapter.toJson(writer, value_.amount)
            writer.name("is_enabled")
            this.booleanAdapter.toJson(writer, value_.is_enabled)
            writer.name("created_at")
            this.nullableStringAdapter.toJson(writer, value_.created_at)
            writer.endObject()
        }
    }

    override fun toString(): String {
        // 36 is the exact length of the result: 21 for the prefix, 14 for the type name and 1 for
        // the closing parenthesis.
        val sb = StringBuilder(36).also {
            it.append("GeneratedJsonAdapter(")
            it.append("DepositPattern")
            it.append(')')
        }
        val toString = sb.toString()
        return toString
    }
}
