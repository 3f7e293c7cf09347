package app.sms;

/**
 * Pairs a sender-and-body test with the parse that builds the transaction.
 */
public interface MessageParser {
    boolean matches(String sender, String body);
    ParsedTransaction parse(String sender, String body, String origin, MessageSource messageSource);
}
