/*
 * Result of a match check: whether it matched, why, and an optional amount.
 */
package app.sms

data class MatchPreview(
    val matched: Boolean,
    val reason: String,
    val amountRials: Long?
)
