/*
 * Result of matching a message against a Profile, with the amount in rials and the matched text.
 */
package app.sms

data class ProfileMatch(
    val profile: Profile,
    val amountRials: Long,
    val isToman: Boolean,
    val reference: String?,
    val matchedString: String,
)
