// Stands for the phone's SMS store (the system's Telephony provider, authority "sms"), which
// Robolectric lacks: only the inbox, in memory, with the columns the app reads.
package stubs.device

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.Telephony.Sms
import org.robolectric.shadows.ShadowContentResolver

class SmsInboxStandIn : ContentProvider() {
    private val rows = mutableListOf<ContentValues>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        rows += ContentValues(values).apply { put(Sms._ID, rows.size + 1L) }
        return ContentUris.withAppendedId(Sms.Inbox.CONTENT_URI, rows.size.toLong())
    }

    /** Every inbox row (newest first for [Sms.DEFAULT_SORT_ORDER]); the selection is not applied. */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
        val columns = projection ?: arrayOf(Sms._ID, Sms.ADDRESS, Sms.BODY, Sms.DATE, Sms.DATE_SENT)
        val sorted = if (sortOrder == Sms.DEFAULT_SORT_ORDER) rows.sortedByDescending { it.getAsLong(Sms.DATE) } else rows
        return MatrixCursor(columns).apply { sorted.forEach { row -> addRow(columns.map(row::get)) } }
    }

    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        @JvmStatic
        fun install() = ShadowContentResolver.registerProviderInternal("sms", SmsInboxStandIn())

        /** Stores an SMS in the inbox: the phone got it at [atMillis], the sender's centre stamped [sentMillis]. */
        @JvmStatic
        fun add(context: Context, sender: String, body: String, atMillis: Long, sentMillis: Long) {
            context.contentResolver.insert(
                Sms.Inbox.CONTENT_URI,
                ContentValues().apply {
                    put(Sms.ADDRESS, sender)
                    put(Sms.BODY, body)
                    put(Sms.DATE, atMillis)
                    put(Sms.DATE_SENT, sentMillis)
                },
            )
        }
    }
}
