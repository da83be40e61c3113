package app.sql

import androidx.room.RoomSQLiteQuery
import androidx.sqlite.db.SupportSQLiteProgram
import androidx.sqlite.db.SupportSQLiteQuery

/**
 * A query with its bound values, taken from Room's shared pool of queries.
 */
class QueryStatement private constructor(
    private val query: RoomSQLiteQuery,
) : SupportSQLiteQuery by query, SupportSQLiteProgram by query {

    /** Returns the query to Room's pool; it mustn't be used after. */
    fun release() {
        query.release()
    }

    companion object {
        fun acquire(argCount: Int, sql: String): QueryStatement = QueryStatement(RoomSQLiteQuery.acquire(sql, argCount))
    }
}
