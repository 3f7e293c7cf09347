/*
 * Converts GoogleAuthRequest to and from JSON with Moshi, using the names id_token, shop_name and
 * shop_slug. fromJson requires id_token to be present and non-null. It records in a bitmask
 * whether each shop field appeared, so omitted ones fall back to the class defaults through a
 * reflectively found constructor that is cached after first use. toJson writes all three names in
 * that order.
 */
package ir.galsalix.app.data.model

import com.squareup.moshi.JsonReader
import com.squareup.moshi.Moshi
import com.squareup.moshi.`internal`.Util

class GoogleAuthRequestJsonAdapter(moshi: Moshi) : com.squareup.moshi.JsonAdapter<GoogleAuthRequest>() {
    private val options: JsonReader.Options = JsonReader.Options.of("id_token", "shop_name", "shop_slug")
    private val stringAdapter: com.squareup.moshi.JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "idToken")
    private val nullableStringAdapter: com.squareup.moshi.JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "shopName")
    @Volatile
    private var constructorRef: java.lang.reflect.Constructor<GoogleAuthRequest>? = null

    override fun fromJson(reader: JsonReader): GoogleAuthRequest {
        var idToken: String? = null
        var shopName: String? = null
        var shopSlug: String? = null
        // Bit 2 tracks shop_name and bit 4 tracks shop_slug. Each is cleared when its name
        // appears, even with a null value.
        var mask: Int = -1
        return run {
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.selectName(this.options)) {
                    -1 -> {
                        reader.skipName()
                        reader.skipValue()
                    }
                    0 -> {
                        idToken = this.stringAdapter.fromJson(reader)
                        if (idToken == null) {
                            // The error names both the Kotlin property and the JSON name.
                            throw Util.unexpectedNull("idToken", "id_token", reader)
                        }
                    }
                    1 -> {
                        shopName = this.nullableStringAdapter.fromJson(reader)
                        mask = mask and 2.inv()
                    }
                    2 -> {
                        shopSlug = this.nullableStringAdapter.fromJson(reader)
                        mask = mask and 4.inv()
                    }
                }
            }
            reader.endObject()
            // -7 is -1 with bits 2 and 4 cleared, so both shop fields were present and the primary
            // constructor is used directly. If only id_token is sent, mask stays -1 and both shop
            // fields get their null defaults in the else branch.
            if (mask == -7) {
                if (idToken == null) {
                    throw Util.missingProperty("idToken", "id_token", reader)
                }
                GoogleAuthRequest(idToken, shopName, shopSlug)
            } else {
                val localConstructor: java.lang.reflect.Constructor<GoogleAuthRequest>?
                if (this.constructorRef == null) {
                    // Resolves the default-arguments constructor that takes three strings, the int
                    // mask and a marker; later calls reuse the cached reference.
                    localConstructor = GoogleAuthRequest::class.java.getDeclaredConstructor(String::class.java, String::class.java, String::class.java, Integer.TYPE, kotlin.jvm.internal.DefaultConstructorMarker::class.java).also {
                        this.constructorRef = it
                    }
                } else {
                    localConstructor = this.constructorRef
                }
                if (idToken == null) {
                    throw Util.missingProperty("idToken", "id_token", reader)
                }
                // The set bits tell the constructor which shop fields to default. With mask -3,
                // shop_name keeps the parsed value and shop_slug becomes null.
                localConstructor!!.newInstance(idToken, shopName, shopSlug, mask, null)
            }
        }
    }

    override fun toJson(writer: com.squareup.moshi.JsonWriter, value_: GoogleAuthRequest?) {
        if (value_ == null) {
            // A null value is refused; nullSafe() is needed to write JSON null.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        } else {
            writer.beginObject()
            writer.name("id_token")
            this.stringAdapter.toJson(writer, value_.idToken)
            writer.name("shop_name")
            this.nullableStringAdapter.toJson(writer, value_.shopName)
            writer.name("shop_slug")
            this.nullableStringAdapter.toJson(writer, value_.shopSlug)
            writer.endObject()
        }
    }

    override fun toString(): String {
        // 39 is the exact result length: 21 + 17 + 1.
        val sb = StringBuilder(39).also {
            it.append("GeneratedJsonAdapter(")
            it.append("GoogleAuthRequest")
            it.append(')')
        }
        val toString = sb.toString()
        return toString
    }
}
