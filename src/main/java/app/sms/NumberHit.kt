/*
 * A number found in text, with its value and start and exclusive end offsets.
 */
package app.sms

import java.math.BigDecimal

data class NumberHit(val value: BigDecimal, val start: Int, val end: Int)
