/*
 * Converts between JSON objects and SmsTemplateIn with Moshi, using one child adapter per property
 * type, all built when the adapter is created. Reading matches each name against a fixed option
 * list and stores the value in a local. It also clears a bit in an int mask for each property that
 * has a Kotlin default. After the object closes, a fully cleared mask leads to an ordinary
 * constructor call. If any defaulted property was absent, the values and mask go to Kotlin's
 * synthetic defaults constructor, found by reflection and cached. Writing emits all seven names in
 * declaration order.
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

class SmsTemplateInJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SmsTemplateIn>() {
    /**
     * selectName returns the position of a name in this list, so the when branches in fromJson and
     * the mask bits depend on this order; adding or reordering a name means changing both.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("title",
            "sender_number", "example_text", "example_amount", "static_words", "amount_tokens",
            "is_enabled")

    /**
     * One String adapter serves both title and example_text; the last argument only names the
     * property in Moshi's error messages.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "title")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "sender_number")

    private val doubleAdapter: JsonAdapter<Double>

    private val listOfStringAdapter: JsonAdapter<List<String>>

    private val listOfMapOfStringStringAdapter: JsonAdapter<List<Map<String, String>>>

    private val booleanAdapter: JsonAdapter<Boolean>

    @Volatile
    private var constructorRef: Constructor<SmsTemplateIn>? = null

    init {
        // The primitive double class is requested, so example_amount is read and written unboxed
        // and has no null form.
        val type_doubleAdapter = Double::class.javaPrimitiveType!!
        doubleAdapter = moshi.adapter(type_doubleAdapter, emptySet(), "example_amount")

        val type_listOfStringAdapter = Types.newParameterizedType(List::class.java, String::class.java)
        listOfStringAdapter = moshi.adapter(type_listOfStringAdapter, emptySet(), "static_words")

        // Builds List<Map<String, String>> as nested parameterized types so Moshi composes list,
        // map and string adapters.
        val type_listOfMapOfStringStringAdapter = Types.newParameterizedType(List::class.java,
                Types.newParameterizedType(Map::class.java, String::class.java,
                String::class.java))
        listOfMapOfStringStringAdapter = moshi.adapter(type_listOfMapOfStringStringAdapter,
                emptySet(), "amount_tokens")

        val type_booleanAdapter = Boolean::class.javaPrimitiveType!!
        booleanAdapter = moshi.adapter(type_booleanAdapter, emptySet(), "is_enabled")
    }

    /**
     * The capacity 35 is the exact length of the result: 21 characters for the prefix, 13 for the
     * class name and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(35) {
            append("GeneratedJsonAdapter(").append("SmsTemplateIn").append(')') }

    override fun fromJson(reader: JsonReader): SmsTemplateIn {
        var title: String? = null
        var sender_number: String? = null
        var example_text: String? = null
        var example_amount: Double? = null
        var static_words: List<String>? = null
        var amount_tokens: List<Map<String, String>>? = null
        // Starts as false, not null; when the name is absent its mask bit stays set, so on the
        // reflective path the constructor ignores this false and uses the declared default.
        var is_enabled: Boolean? = false
        // Every bit starts at one, and bit n stands for constructor parameter n; only bits 1, 4, 5
        // and 6 are ever cleared, one for each defaulted property found in the input.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // Index -1 means a name outside options; skipping both name and value keeps the reader
            // aligned on the next name.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null in a non-null property throws at once, while a property that
                    // never appears is reported only after the object closes.
                    title = stringAdapter.fromJson(reader) ?: throw unexpectedNull("title", "title",
                            reader)
                }
                1 -> {
                    sender_number = nullableStringAdapter.fromJson(reader)
                    // sender_number is parameter 1, so bit 1 (value 2) is cleared; an explicit
                    // JSON null is kept and still counts as supplied.
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    example_text = stringAdapter.fromJson(reader) ?: throw unexpectedNull("example_text",
                            "example_text", reader)
                }
                3 -> {
                    example_amount = doubleAdapter.fromJson(reader) ?: throw unexpectedNull("example_amount",
                            "example_amount", reader)
                }
                4 -> {
                    static_words = listOfStringAdapter.fromJson(reader) ?: throw unexpectedNull("static_words",
                            "static_words", reader)
                    // $mask = $mask and (16 inv 0).toInt()
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    amount_tokens = listOfMapOfStringStringAdapter.fromJson(reader) ?: throw unexpectedNull("amount_tokens",
                            "amount_tokens", reader)
                    // $mask = $mask and (32 inv 0).toInt()
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    is_enabled = booleanAdapter.fromJson(reader) ?: throw unexpectedNull("is_enabled",
                            "is_enabled", reader)
                    // $mask = $mask and (64 inv 0).toInt()
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
            }
        }
        reader.endObject()
        // 0xffffff8d is all ones minus 2, 16, 32 and 64, so every defaulted property was present.
        // Example: input with only title, example_text, example_amount and static_words leaves the
        // mask at 0xffffffef, so the else branch runs and the defaults constructor fills
        // sender_number, amount_tokens and is_enabled. The casts and is_enabled!! below hold
        // because each bit is cleared only after a non-null value was stored.
        if (mask0 == 0xffffff8d.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return SmsTemplateIn(
                title = title ?: throw missingProperty("title", "title", reader),
                example_text = example_text ?: throw missingProperty("example_text",
                        "example_text", reader),
                example_amount = example_amount ?: throw missingProperty("example_amount",
                        "example_amount", reader),
                static_words = static_words as List<String>,
                amount_tokens = amount_tokens as List<Map<String, String>>, sender_number = sender_number,
                is_enabled = is_enabled!!
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor (lazily looked up)
            @Suppress("UNCHECKED_CAST")
            val localConstructor = this.constructorRef ?:
                SmsTemplateIn::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, String::class.java, Double::class.javaPrimitiveType,
                    List::class.java, List::class.java, Boolean::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                    this.constructorRef = it }

            // Arguments follow declaration order, then the mask, then null for the marker
            // parameter; any bit still set makes Kotlin replace the null or false passed for that
            // parameter with its default. Required properties are still checked here with
            // missingProperty.
            return localConstructor.newInstance(
                title ?: throw missingProperty("title", "title", reader),
                sender_number,
                example_text ?: throw missingProperty("example_text", "example_text", reader),
                example_amount ?: throw missingProperty("example_amount", "example_amount",
                        reader),
                static_words,
                amount_tokens, 
                is_enabled,
                mask0,
                null
            )
        }
    }

    /**
     * A null value throws instead of writing JSON null; wrapping the adapter with nullSafe() is
     * the way to handle nullable values.
     */
    override fun toJson(writer: JsonWriter, value_: SmsTemplateIn?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("title")
        stringAdapter.toJson(writer, value_.title)
        writer.name("sender_number")
        // A null sender_number goes to the writer as a null value; whether the name then appears
        // depends on the writer's serializeNulls setting.
        nullableStringAdapter.toJson(writer, value_.sender_number)
        writer.name("example_text")
        stringAdapter.toJson(writer, value_.example_text)
        writer.name("example_amount")
        doubleAdapter.toJson(writer, value_.example_amount)
        writer.name("static_words")
        listOfStringAdapter.toJson(writer, value_.static_words)
        writer.name("amount_tokens")
        listOfMapOfStringStringAdapter.toJson(writer, value_.amount_tokens)
        writer.name("is_enabled")
        booleanAdapter.toJson(writer, value_.is_enabled)
        writer.endObject()
    }
}
