package app.account

/** A deposit pattern as the patterns list shows it. */
data class PatternRow(val id: String, val name: String)
