package app.database

import android.database.sqlite.SQLiteProgram
import v0.d_2

open class SqliteProgramWrapper(@JvmField val delegate: SQLiteProgram) : d_2 {
    final override fun A(index: Int, value: ByteArray) = delegate.bindBlob(index, value)

    final override fun E(index: Int, value: Double) = delegate.bindDouble(index, value)

    final override fun q(index: Int, value: Long) = delegate.bindLong(index, value)

    final override fun B(index: Int) = delegate.bindNull(index)

    /**
     * The parameters are value then index, the reverse of bindString, so callers must pass them in
     * that order.
     */
    final override fun C(value: String, index: Int) = delegate.bindString(index, value)

    final override fun close() = delegate.close()
}
