/*
 * Converts EmailLoginRequest to and from a JSON object with Moshi. fromJson reads email and
 * password in any order and skips unknown names. It builds the request only after the object
 * closes and both values have been seen. toJson writes both names with the one shared string
 * adapter.
 */
package ir.galsalix.app.data.model

import com.squareup.moshi.JsonReader
import com.squareup.moshi.Moshi
import com.squareup.moshi.`internal`.Util

class EmailLoginRequestJsonAdapter(moshi: Moshi) : com.squareup.moshi.JsonAdapter<EmailLoginRequest>() {
    private val options: JsonReader.Options = JsonReader.Options.of("email", "password")
    private val stringAdapter: com.squareup.moshi.JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "email")

    override fun fromJson(reader: JsonReader): EmailLoginRequest {
        var email: String? = null
        var password: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName gives 0 for email, 1 for password and -1 for any name not in options.
            when (reader.selectName(this.options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    email = this.stringAdapter.fromJson(reader)
                    if (email == null) {
                        // An explicit JSON null is rejected at once, while an absent field is
                        // reported only after endObject.
                        throw Util.unexpectedNull("email", "email", reader)
                    }
                }
                1 -> {
                    password = this.stringAdapter.fromJson(reader)
                    if (password == null) {
                        throw Util.unexpectedNull("password", "password", reader)
                    }
                }
            }
        }
        reader.endObject()
        // Neither field has a default, so no mask or reflective constructor is needed. A missing
        // field throws, and email is checked before password.
        if (email == null) {
            throw Util.missingProperty("email", "email", reader)
        } else if (password == null) {
            throw Util.missingProperty("password", "password", reader)
        } else {
            return EmailLoginRequest(email, password)
        }
    }

    override fun toJson(writer: com.squareup.moshi.JsonWriter, value_: EmailLoginRequest?) {
        // A null value is refused; nullSafe() is the way to write JSON null for this type.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        } else {
            writer.beginObject()
            writer.name("email")
            this.stringAdapter.toJson(writer, value_.email)
            writer.name("password")
            this.stringAdapter.toJson(writer, value_.password)
            writer.endObject()
        }
    }

    override fun toString(): String {
        // 39 equals the length of the produced string: 21 for the prefix, 17 for the type name and
        // 1 for the parenthesis.
        val sb = StringBuilder(39).also {
            it.append("GeneratedJsonAdapter(")
            it.append("EmailLoginRequest")
            it.append(')')
        }
        val toString = sb.toString()
        return toString
    }
}
