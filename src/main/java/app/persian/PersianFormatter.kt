package app.persian

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.Instant
import java.time.ZoneId
import java.util.Locale

/** Persian digits, grouped amounts and Jalali (Solar Hijri) dates for display. */
object PersianFormatter {
    const val PERSIAN_DIGITS = "۰۱۲۳۴۵۶۷۸۹"

    /** ASCII digits with thousands separators: 1250000 gives "1,250,000". */
    fun formatGroupedNumber(value: Number): String = DecimalFormat("#,##0.##", DecimalFormatSymbols(Locale.US)).format(value)

    fun toPersianDigits(text: String): String = text.map { if (it in '0'..'9') PERSIAN_DIGITS[it - '0'] else it }.joinToString("")

    /** An ISO-8601 instant from the server as a Jalali date and time of this device's zone, e.g. "۱۴۰۵/۰۹/۲۵ ۱۳:۳۰". */
    fun formatJalaliDateTime(iso: String): String {
        val t = Instant.parse(iso).atZone(ZoneId.systemDefault())
        val gy = t.year
        val gy2 = if (t.monthValue > 2) gy + 1 else gy
        var days = 355666 + 365 * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + t.dayOfMonth +
            intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)[t.monthValue - 1]
        var jy = -1595 + 33 * (days / 12053)
        days %= 12053
        jy += 4 * (days / 1461)
        days %= 1461
        if (days > 365) {
            jy += (days - 1) / 365
            days = (days - 1) % 365
        }
        val jm = if (days < 186) 1 + days / 31 else 7 + (days - 186) / 30
        val jd = 1 + if (days < 186) days % 31 else (days - 186) % 30
        return toPersianDigits("%04d/%02d/%02d %02d:%02d".format(jy, jm, jd, t.hour, t.minute))
    }
}
