package app.sms

/** A template the server already holds; the message is for display. */
class RowType(message: String) : Exception(message)
