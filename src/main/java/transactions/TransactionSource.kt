/*
 * Keeps parsed transactions in a SQLite queue table until the server's verdict is recorded.
 * enqueue hashes source, sender identity, timestamp and raw text into the primary key, so the same
 * message arriving by two paths is inserted once; pending reads the rows without a verdict,
 * markSent fills in the verdict, and lastQueuedAt reports the newest queue time. A change of
 * schema version drops the table and its contents.
 */
package transactions

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.sms.MessageSource
import app.sms.ParsedTransaction
import app.sms.TextFormatter
import app.sms.TransactionRecord
import app.sms.TransactionType
import java.security.MessageDigest

/**
 * The phone's queue of parsed transactions, kept in SQLite until the server has answered for
 * them. The same message (source, sender, time and text) is queued only once.
 */
class TransactionSource(context: Context, version: Int) : SQLiteOpenHelper(context, "transactions.db", null, version) {

    override fun onCreate(db: SQLiteDatabase) {
        // verdict stays NULL until markSent sets it; pending relies on that NULL to find the rows
        // still to send.
        db.execSQL(
            "CREATE TABLE queue (event_id TEXT PRIMARY KEY, transaction_type TEXT, amount INTEGER, currency TEXT, " +
                "reference_number TEXT, timestamp TEXT, source_type TEXT, source_identity TEXT, parser_name TEXT, " +
                "confidence INTEGER, raw_text TEXT, queued_at INTEGER, verdict TEXT)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Upgrading discards every queued and answered row; nothing is migrated.
        db.execSQL("DROP TABLE IF EXISTS queue")
        onCreate(db)
    }

    /** Queues the transaction; false when the same message is already queued or was sent. */
    fun enqueue(tx: ParsedTransaction): Boolean {
        val values = ContentValues().apply {
            put("event_id", eventId(tx))
            put("transaction_type", tx.transactionType.name)
            put("amount", tx.amount)
            put("currency", tx.currency)
            put("reference_number", tx.referenceNumber)
            put("timestamp", tx.transactionTimestampIso)
            put("source_type", tx.sourceType.name)
            put("source_identity", tx.sourceIdentity)
            put("parser_name", tx.parserName)
            put("confidence", tx.parserConfidence)
            put("raw_text", tx.rawText)
            // This is the phone's time of queuing, not the message time; pending orders rows by
            // it.
            put("queued_at", System.currentTimeMillis())
        }
        // With CONFLICT_IGNORE a duplicate event_id returns -1 instead of throwing, and that
        // becomes false; an answered row still blocks re-queueing, because markSent only updates
        // the row.
        return writableDatabase.insertWithOnConflict("queue", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1L
    }

    /** The transactions the server has not answered for yet, oldest first. */
    fun pending(): List<TransactionRecord> =
        readableDatabase.rawQuery("SELECT * FROM queue WHERE verdict IS NULL ORDER BY queued_at", null).use { c ->
            fun text(name: String) = c.getString(c.getColumnIndexOrThrow(name))
            val records = ArrayList<TransactionRecord>()
            while (c.moveToNext()) {
                // Columns are read back by name, and the stored enum names go through valueOf, so
                // a name missing from TransactionType or MessageSource throws here.
                records.add(
                    TransactionRecord(
                        text("event_id"),
                        ParsedTransaction(
                            transactionType = TransactionType.valueOf(text("transaction_type")),
                            amount = c.getLong(c.getColumnIndexOrThrow("amount")),
                            currency = text("currency"),
                            referenceNumber = text("reference_number"),
                            transactionTimestampIso = text("timestamp"),
                            sourceType = MessageSource.valueOf(text("source_type")),
                            sourceIdentity = text("source_identity"),
                            parserName = text("parser_name"),
                            parserConfidence = c.getInt(c.getColumnIndexOrThrow("confidence")),
                            rawText = text("raw_text"),
                        ),
                    )
                )
            }
            records
        }

    /** Keeps the server's verdict; the transaction is then no longer pending. */
    fun markSent(eventId: String, verdict: String) {
        // Sets the verdict on the row with this event ID; an unknown ID updates nothing.
        writableDatabase.update("queue", ContentValues().apply { put("verdict", verdict) }, "event_id = ?", arrayOf(eventId))
    }

    /** When the newest transaction was queued, or null with an empty queue. */
    fun lastQueuedAt(): Long? =
        readableDatabase.rawQuery("SELECT MAX(queued_at) FROM queue", null).use { c ->
            if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else null
        }

    companion object {
        /**
         * The digest input joins the four fields with '|' in a fixed order; changing the order or
         * the fields gives every message a new ID and lets already queued messages be queued
         * again.
         */
        fun eventId(tx: ParsedTransaction): String =
            MessageDigest.getInstance("SHA-256")
                .digest("${tx.sourceType}|${tx.sourceIdentity}|${tx.transactionTimestampIso}|${tx.rawText}".toByteArray())
                .joinToString("", transform = TextFormatter(3))
    }
}
