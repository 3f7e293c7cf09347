/*
 * Checks that each bind call on SqliteProgramWrapper reaches the compiled statement it wraps. One
 * row is inserted through the wrapper's delegate and read back, so the long, string, real, blob
 * and null values must each land at their 1-based column positions.
 */
package app.database

import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SqliteProgramWrapperTest {
    @Test
    fun boundValuesReachSqlite() {
        // A null path gives an in-memory database.
        val db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE t (l INTEGER, s TEXT, d REAL, b BLOB, n TEXT)")
        SqliteProgramWrapper(db.compileStatement("INSERT INTO t VALUES (?, ?, ?, ?, ?)")).run {
            bindLong(1, 7)
            bindString(2, "x")
            bindDouble(3, 1.5)
            bindBlob(4, byteArrayOf(1, 2))
            bindNull(5)
            (delegate as android.database.sqlite.SQLiteStatement).executeInsert()
        }
        // hex(b) and "n IS NULL" turn the blob and the null into text, so all five columns can be
        // compared as strings: the blob reads "0102" and the null check reads "1".
        db.rawQuery("SELECT l, s, d, hex(b), n IS NULL FROM t", null).use {
            it.moveToFirst()
            assertEquals(listOf("7", "x", "1.5", "0102", "1"), (0..4).map(it::getString))
        }
    }
}
