package app.sms

/** A template the server already holds; the message is for display. */
class DuplicateTemplateException(message: String) : Exception(message)
