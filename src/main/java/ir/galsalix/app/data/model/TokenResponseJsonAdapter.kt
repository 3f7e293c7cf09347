/*
 * Converts TokenResponse to and from JSON objects with the keys access_token, token_type, user_id,
 * shop_id and shop_slug. fromJson gathers recognized values into locals and skips unknown keys.
 * When both optional keys appeared, it calls the constructor directly; otherwise it uses a cached
 * reflective constructor that lets absent ones take their defaults. toJson writes all five keys in
 * a fixed order.
 */
package ir.galsalix.app.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.lang.reflect.Constructor
import com.squareup.moshi.`internal`.Util

class TokenResponseJsonAdapter(moshi: Moshi) : JsonAdapter<TokenResponse>() {
    /**
     * Key order fixes the indexes selectName returns, which the when branches below match, so
     * reordering keys means renumbering branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("access_token", "token_type", "user_id", "shop_id", "shop_slug")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "accessToken")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "shopId")

    /**
     * Caches the defaults constructor after the first reflective lookup; two threads racing here
     * only repeat the lookup and store an equivalent constructor.
     */
    @Volatile
    private var constructorRef: Constructor<TokenResponse>? = null

    override fun fromJson(reader: JsonReader): TokenResponse {
        var accessToken: String? = null
        var tokenType: String? = null
        var userId: String? = null
        var shopId: String? = null
        var shopSlug: String? = null
        // Bits are cleared for each optional property that was read; -25 means both were present
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // A duplicate key overwrites the earlier value, and a key matching none of the options
            // yields -1.
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null fails here, while a key that never appears is only
                    // reported after the object ends.
                    accessToken = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("accessToken", "access_token", reader)
                }
                1 -> {
                    tokenType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tokenType", "token_type", reader)
                }
                2 -> {
                    userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId", "user_id", reader)
                }
                3 -> {
                    shopId = nullableStringAdapter.fromJson(reader)
                    // Clearing bit 3 marks shop_id as read even when its value was null, so an
                    // explicit null is kept instead of the default.
                    mask0 = mask0 and 8.inv()
                }
                4 -> {
                    shopSlug = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x10.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // From -1, clearing bits 3 and 4 subtracts 8 and 16, giving -25; only then is reflection
        // avoided.
        if (mask0 == -25) {
            return TokenResponse(
                accessToken = accessToken ?: throw Util.missingProperty("accessToken", "access_token", reader),
                tokenType = tokenType ?: throw Util.missingProperty("tokenType", "token_type", reader),
                userId = userId ?: throw Util.missingProperty("userId", "user_id", reader), shopId = shopId, shopSlug = shopSlug
            )
        }
        // Missing optional properties: use the synthetic defaults constructor
        val localConstructor: Constructor<TokenResponse> = this.constructorRef
            ?: TokenResponse::class.java.getDeclaredConstructor(
                String::class.java, String::class.java, String::class.java, String::class.java, String::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        // If only shop_id was read, mask0 is -9 with bit 4 still set, so the fifth parameter takes
        // its declared default; the trailing null fills the marker parameter.
        return localConstructor.newInstance(
            accessToken ?: throw Util.missingProperty("accessToken", "access_token", reader),
            tokenType ?: throw Util.missingProperty("tokenType", "token_type", reader),
            userId ?: throw Util.missingProperty("userId", "user_id", reader),
            shopId, shopSlug, mask0, null
        )
    }

    override fun toJson(writer: JsonWriter, value_: TokenResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("access_token")
        stringAdapter.toJson(writer, value_.accessToken)
        writer.name("token_type")
        stringAdapter.toJson(writer, value_.tokenType)
        writer.name("user_id")
        stringAdapter.toJson(writer, value_.userId)
        writer.name("shop_id")
        nullableStringAdapter.toJson(writer, value_.shopId)
        writer.name("shop_slug")
        nullableStringAdapter.toJson(writer, value_.shopSlug)
        writer.endObject()
    }

    override fun toString(): String = buildString(35) { append("GeneratedJsonAdapter(TokenResponse)") }
}
