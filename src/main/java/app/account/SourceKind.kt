package app.account

/** The sources whose state the dashboard's rows show. */
enum class SourceKind { PAYMENTS, SMS, NOTIF, SERVER, DEVICE }
