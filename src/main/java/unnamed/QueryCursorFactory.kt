/*
 * Creates SQLite cursors in one of two ways, chosen by kind. Kind 0 binds the arguments of a
 * SupportSQLiteQuery to the compiled query and returns a plain SQLiteCursor, while any other value
 * passes all four inputs to a function held in argument.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package unnamed

import android.database.Cursor
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteCursorDriver
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQuery
import androidx.sqlite.db.SupportSQLiteQuery
import androidx.sqlite.db.framework.FrameworkSQLiteProgram

class QueryCursorFactory(
    val argument: Any?,
    val kind: Int
) : SQLiteDatabase.CursorFactory {

    override fun newCursor(
        db: SQLiteDatabase?,
        masterQuery: SQLiteCursorDriver?,
        editTable: String?,
        query: SQLiteQuery?
    ): Cursor {
        if (kind == 0) {
            (argument as SupportSQLiteQuery).bindTo(FrameworkSQLiteProgram(query!!))
            return SQLiteCursor(masterQuery, editTable, query)
        } else {
            return (argument as (SQLiteDatabase?, SQLiteCursorDriver?, String?, SQLiteQuery?) -> Cursor)(
                db, masterQuery,
                editTable, query
            )
        }
    }
}
