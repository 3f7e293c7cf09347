/*
 * Converts between JSON objects and SmsTemplate with Moshi, using nine properties, including id
 * and created_at. fromJson reads each value into a local. It throws at once on a null in a
 * non-null field, and reports missing required fields after the object closes. An int mask tracks
 * seven defaulted constructor parameters. When the mask is fully cleared, fromJson calls the
 * constructor directly; otherwise it passes the values and the mask to a reflectively found,
 * cached defaults constructor. toJson writes every property in declaration order.
 */
package ir.galsalix.app.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull
import java.lang.reflect.Constructor

class SmsTemplateJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SmsTemplate>() {
    /**
     * selectName returns the position in this list; that index must match both the when branches
     * and the constructor parameter index used for each mask bit.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "title", "sender_number",
            "example_text", "example_amount", "static_words", "amount_tokens", "is_enabled",
            "created_at")

    /**
     * Shared by id and title, the only properties read as non-null strings.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "id")

    /**
     * Shared by sender_number, example_text and created_at, which all accept JSON null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "sender_number")

    /**
     * The boxed Double type lets example_amount read and write null, unlike the primitive double
     * used by the SmsTemplateIn adapter.
     */
    private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
            emptySet(), "example_amount")

    private val listOfStringAdapter: JsonAdapter<List<String>>

    private val listOfMapOfStringStringAdapter: JsonAdapter<List<Map<String, String>>>

    private val booleanAdapter: JsonAdapter<Boolean>

    @Volatile
    private var constructorRef: Constructor<SmsTemplate>? = null

    init {
        val type_listOfStringAdapter = Types.newParameterizedType(List::class.java, String::class.java)
        listOfStringAdapter = moshi.adapter(type_listOfStringAdapter, emptySet(), "static_words")

        val type_listOfMapOfStringStringAdapter = Types.newParameterizedType(List::class.java,
                Types.newParameterizedType(Map::class.java, String::class.java,
                String::class.java))
        listOfMapOfStringStringAdapter = moshi.adapter(type_listOfMapOfStringStringAdapter,
                emptySet(), "amount_tokens")

        val type_booleanAdapter = Boolean::class.javaPrimitiveType!!
        booleanAdapter = moshi.adapter(type_booleanAdapter, emptySet(), "is_enabled")
    }

    /**
     * The capacity 33 is 21 characters for the prefix, 11 for the class name and 1 for the closing
     * parenthesis.
     */
    override fun toString(): String = buildString(33) {
            append("GeneratedJsonAdapter(").append("SmsTemplate").append(')') }

    override fun fromJson(reader: JsonReader): SmsTemplate {
        var id: String? = null
        var title: String? = null
        var sender_number: String? = null
        var example_text: String? = null
        var example_amount: Double? = null
        var static_words: List<String>? = null
        var amount_tokens: List<Map<String, String>>? = null
        // Starts as false, not null; if is_enabled is absent, bit 7 stays set and the defaults
        // constructor replaces this false with the declared default.
        var is_enabled: Boolean? = false
        var created_at: String? = null
        // Bit n matches constructor parameter n. Bits 2 through 8 are cleared as their properties
        // arrive; id and title have no bit and are checked with missingProperty instead.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // id and title throw unexpectedNull on JSON null; their absence is caught only
                    // after endObject.
                    id = stringAdapter.fromJson(reader) ?: throw unexpectedNull("id", "id", reader)
                }
                1 -> {
                    title = stringAdapter.fromJson(reader) ?: throw unexpectedNull("title", "title",
                            reader)
                }
                2 -> {
                    sender_number = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    // example_text accepts null here, so a JSON null is stored and clears bit 3,
                    // and the constructor then receives null rather than applying its default.
                    example_text = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    // Any value for example_amount, null or numeric, clears bit 4 (value 16).
                    example_amount = nullableDoubleAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    static_words = listOfStringAdapter.fromJson(reader) ?: throw unexpectedNull("static_words",
                            "static_words", reader)
                    // $mask = $mask and (32 inv 0).toInt()
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    amount_tokens = listOfMapOfStringStringAdapter.fromJson(reader) ?: throw unexpectedNull("amount_tokens",
                            "amount_tokens", reader)
                    // $mask = $mask and (64 inv 0).toInt()
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                7 -> {
                    is_enabled = booleanAdapter.fromJson(reader) ?: throw unexpectedNull("is_enabled",
                            "is_enabled", reader)
                    // $mask = $mask and (128 inv 0).toInt()
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
                8 -> {
                    // created_at is parameter 8, so its bit is 256, and 0xfffffeff clears it; it
                    // is the only mask bit above the low byte.
                    created_at = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffeff.toInt()
                }
            }
        }
        reader.endObject()
        // 0xfffffe03 is -1 with 4+8+16+32+64+128+256 = 508 cleared, so all seven defaulted
        // properties were present. Example: a response missing only created_at leaves 0xffffff03,
        // so the reflective path runs and the constructor supplies created_at's default. The casts
        // and is_enabled!! in the direct call hold because each bit is cleared only after a
        // non-null value was stored.
        if (mask0 == 0xfffffe03.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return SmsTemplate(
                id = id ?: throw missingProperty("id", "id", reader),
                title = title ?: throw missingProperty("title", "title", reader),
                example_text = example_text,
                static_words = static_words as List<String>,
                sender_number = sender_number,
                amount_tokens = amount_tokens as List<Map<String, String>>, example_amount = example_amount,
                is_enabled = is_enabled!!,
                created_at = created_at
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor (lazily looked up)
            @Suppress("UNCHECKED_CAST")
            val localConstructor = this.constructorRef ?:
                SmsTemplate::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, String::class.java, String::class.java,
                    Double::class.javaObjectType, List::class.java, List::class.java,
                    Boolean::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Arguments go in declaration order, then mask0, then null for the marker parameter;
            // any parameter whose bit is still set gets its default instead of the null or false
            // passed here. The lookup above must list the same nine types plus int and the marker
            // class, with a boxed Double for example_amount.
            return localConstructor.newInstance(
                id ?: throw missingProperty("id", "id", reader),
                title ?: throw missingProperty("title", "title", reader),
                sender_number,
                example_text,
                example_amount,
                static_words,
                amount_tokens,
                is_enabled,
                created_at,
                mask0,
                null
            )
        }
    }

    /**
     * A null value throws instead of writing JSON null; callers needing null must wrap the adapter
     * with nullSafe().
     */
    override fun toJson(writer: JsonWriter, value_: SmsTemplate?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("title")
        stringAdapter.toJson(writer, value_.title)
        writer.name("sender_number")
        nullableStringAdapter.toJson(writer, value_.sender_number)
        writer.name("example_text")
        nullableStringAdapter.toJson(writer, value_.example_text)
        writer.name("example_amount")
        nullableDoubleAdapter.toJson(writer, value_.example_amount)
        writer.name("static_words")
        listOfStringAdapter.toJson(writer, value_.static_words)
        writer.name("amount_tokens")
        listOfMapOfStringStringAdapter.toJson(writer, value_.amount_tokens)
        writer.name("is_enabled")
        booleanAdapter.toJson(writer, value_.is_enabled)
        writer.name("created_at")
        // created_at is always handed to the writer, even when null; whether a null field name is
        // emitted depends on the writer's serializeNulls setting.
        nullableStringAdapter.toJson(writer, value_.created_at)
        writer.endObject()
    }
}
