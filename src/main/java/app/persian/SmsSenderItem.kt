package app.persian

/** A sender found in the phone's SMS inbox. */
data class SmsSenderItem(val address: String)
