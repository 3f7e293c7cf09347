/*
 * A bank as the registry knows it: display name, parser id, SMS sender numbers and the words that
 * name it in a message.
 */
package app.sms

data class BankEntry(
    @JvmField val name: String,
    @JvmField val parserName: String,
    @JvmField val senders: List<String>,
    @JvmField val keywords: List<String>,
)
