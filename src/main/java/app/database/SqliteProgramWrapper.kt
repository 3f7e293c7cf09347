/*
 * Adapts a platform SQLiteProgram to SupportSQLiteProgram by forwarding every bind, clearBindings
 * and close call unchanged to the delegate. The class is open, but these methods are final, so
 * subclasses cannot change the forwarding.
 */
package app.database

import android.database.sqlite.SQLiteProgram
import androidx.sqlite.db.SupportSQLiteProgram

open class SqliteProgramWrapper(@JvmField val delegate: SQLiteProgram) : SupportSQLiteProgram {
    final override fun bindBlob(index: Int, value: ByteArray) = delegate.bindBlob(index, value)

    final override fun bindDouble(index: Int, value: Double) = delegate.bindDouble(index, value)

    final override fun bindLong(index: Int, value: Long) = delegate.bindLong(index, value)

    final override fun bindNull(index: Int) = delegate.bindNull(index)

    final override fun bindString(index: Int, value: String) = delegate.bindString(index, value)

    final override fun clearBindings() = delegate.clearBindings()

    final override fun close() = delegate.close()
}
