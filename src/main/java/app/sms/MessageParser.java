package app.sms;

/**
 * Pairs a sender-and-body test with the parse that builds the transaction.
 */
public interface MessageParser {
    boolean matches(String body, String sender);
    ParsedTransaction parse(String body, String sender, String timestamp, MessageSource source);
}
