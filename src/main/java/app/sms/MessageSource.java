package app.sms;

/**
 * Where a parsed message came from: an SMS or a notification.
 */
public enum MessageSource {
    SMS,
    NOTIFICATION
}
