/*
 * Converts BankAccount objects to and from JSON objects with Moshi, using each snake_case JSON key
 * as the name of the matching property. fromJson reads keys in any order into local nullable slots
 * and rejects an explicit null for any non-null property. It then builds the object with the
 * primary constructor when "sources" was present; otherwise it uses the reflective
 * default-arguments constructor, so the class supplies its own value for sources. toJson writes
 * every property back in a fixed order. The child adapters are resolved once from the Moshi
 * instance at construction and reused, and the constructor cache is the only mutable state.
 */
package ir.galsalix.app.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.lang.reflect.Constructor
import com.squareup.moshi.Types
import com.squareup.moshi.`internal`.Util

class BankAccountJsonAdapter(moshi: Moshi) : JsonAdapter<BankAccount>() {
    /**
     * Holds the default-arguments constructor after its first reflective lookup, so later decodes
     * skip getDeclaredConstructor; volatile makes the cached reference visible across threads.
     */
    @Volatile
    private var constructorRef: Constructor<BankAccount>? = null

    /**
     * The position of each name is the branch number selectName returns in fromJson, so reordering
     * or inserting names must be matched in the when branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id", "shop_id", "bank_name", "label", "card_last4", "is_active", "sms_monitoring_enabled", "notification_monitoring_enabled", "sources"
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")
    /**
     * Same String type as stringAdapter but typed nullable, used where a JSON null is accepted and
     * kept as null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "label")
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "is_active")
    /**
     * Delegates each list element to the adapter Moshi resolves for BankSource.
     */
    private val listOfBankSourceAdapter: JsonAdapter<List<BankSource>> = moshi.adapter(Types.newParameterizedType(List::class.java, BankSource::class.java), emptySet(), "sources")

    override fun fromJson(reader: JsonReader): BankAccount {
        reader.beginObject()
        var id: String? = null
        var shop_id: String? = null
        var bank_name: String? = null
        var label: String? = null
        var card_last4: String? = null
        var is_active: Boolean? = null
        var sms_monitoring_enabled: Boolean? = null
        var notification_monitoring_enabled: Boolean? = null
        var sources: List<BankSource>? = null
        // Bit mask for the default-arguments constructor, where a set bit asks for that
        // parameter's default. -1 sets all 32 bits; reading "sources" clears bit 8 (value 256),
        // which belongs to the ninth parameter, and -1 without 256 is -257.
        var mask = -1

        while (reader.hasNext()) {
            // -1 means a key not in options, and both the name and its whole value, nested or not,
            // are skipped. A key repeated in the object overwrites the earlier value.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    id = stringAdapter.fromJson(reader)
                    // An explicit JSON null for a required string fails here with the JSON path,
                    // which is a different error from the missing-key error raised after the loop.
                    if (id == null) throw Util.unexpectedNull("id", "id", reader)
                }
                1 -> {
                    shop_id = stringAdapter.fromJson(reader)
                    if (shop_id == null) throw Util.unexpectedNull("shop_id", "shop_id", reader)
                }
                2 -> {
                    bank_name = stringAdapter.fromJson(reader)
                    if (bank_name == null) throw Util.unexpectedNull("bank_name", "bank_name", reader)
                }
                // label and card_last4 accept either null or absence, and both cases end up as
                // null.
                3 -> label = nullableStringAdapter.fromJson(reader)
                4 -> card_last4 = nullableStringAdapter.fromJson(reader)
                5 -> {
                    is_active = booleanAdapter.fromJson(reader)
                    if (is_active == null) throw Util.unexpectedNull("is_active", "is_active", reader)
                }
                6 -> {
                    sms_monitoring_enabled = booleanAdapter.fromJson(reader)
                    if (sms_monitoring_enabled == null) throw Util.unexpectedNull("sms_monitoring_enabled", "sms_monitoring_enabled", reader)
                }
                7 -> {
                    notification_monitoring_enabled = booleanAdapter.fromJson(reader)
                    if (notification_monitoring_enabled == null) throw Util.unexpectedNull("notification_monitoring_enabled", "notification_monitoring_enabled", reader)
                }
                8 -> {
                    sources = listOfBankSourceAdapter.fromJson(reader)
                    if (sources == null) throw Util.unexpectedNull("sources", "sources", reader)
                    // Set only after the null check, so mask == -257 implies that sources is
                    // non-null.
                    mask = -257
                }
            }
        }
        reader.endObject()

        // When sources is present no defaults are needed, so the ordinary constructor is called
        // and the cast below cannot fail; missing required keys still throw missingProperty.
        return if (mask == -257) {
            BankAccount(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                shop_id = shop_id ?: throw Util.missingProperty("shop_id", "shop_id", reader),
                bank_name = bank_name ?: throw Util.missingProperty("bank_name", "bank_name", reader),
                label = label,
                card_last4 = card_last4,
                is_active = is_active ?: throw Util.missingProperty("is_active", "is_active", reader),
                sms_monitoring_enabled = sms_monitoring_enabled ?: throw Util.missingProperty("sms_monitoring_enabled", "sms_monitoring_enabled", reader),
                notification_monitoring_enabled = notification_monitoring_enabled ?: throw Util.missingProperty("notification_monitoring_enabled", "notification_monitoring_enabled", reader),
                sources = sources as List<BankSource>
            )
        } else {
            // Parameter types follow the declared property order, followed by the Int mask and the
            // marker class that identifies the Kotlin synthetic default-arguments constructor.
            val localRef = constructorRef ?: BankAccount::class.java.getDeclaredConstructor(
                String::class.java, String::class.java, String::class.java, String::class.java, String::class.java, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { constructorRef = it }
            // sources is passed as null with its mask bit still set, so the class's default takes
            // its place; the trailing null fills the marker parameter.
            localRef.newInstance(
                id ?: throw Util.missingProperty("id", "id", reader),
                shop_id ?: throw Util.missingProperty("shop_id", "shop_id", reader),
                bank_name ?: throw Util.missingProperty("bank_name", "bank_name", reader),
                label,
                card_last4,
                is_active ?: throw Util.missingProperty("is_active", "is_active", reader),
                sms_monitoring_enabled ?: throw Util.missingProperty("sms_monitoring_enabled", "sms_monitoring_enabled", reader),
                notification_monitoring_enabled ?: throw Util.missingProperty("notification_monitoring_enabled", "notification_monitoring_enabled", reader),
                sources,
                mask,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: BankAccount?) {
        // Null input is rejected rather than written as JSON null; callers who need that should
        // wrap the adapter with nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every property is written in the options order, including a null label or card_last4;
        // whether those appear as JSON null or are dropped depends on the writer's serializeNulls
        // setting.
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("shop_id")
        stringAdapter.toJson(writer, value_.shop_id)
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
        writer.name("sources")
        listOfBankSourceAdapter.toJson(writer, value_.sources)
        writer.endObject()
    }

    /**
     * Capacity 33 is the exact length of the text: 21 for "GeneratedJsonAdapter(", 11 for
     * "BankAccount" and 1 for ")".
     */
    override fun toString(): String = buildString(33) { append("GeneratedJsonAdapter(BankAccount)") }
}
