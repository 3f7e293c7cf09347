package app.sms;

public enum TransactionType {
    CREDIT,
    DEBIT,
    /**
     * The third value, for when neither CREDIT nor DEBIT is set.
     */
    UNKNOWN
}
