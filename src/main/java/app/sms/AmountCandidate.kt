/*
 * An amount found in a message: its value in rials, whether it was given in toman, and the
 * matched text.
 */
package app.sms

data class AmountCandidate(val value: Long, val isToman: Boolean, val text: String)
