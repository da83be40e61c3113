package app.database

import android.database.Cursor
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteQuery

/**
 * Runs queries through a Room database.
 */
object QueryRunner {
    fun query(database: RoomDatabase, statement: SupportSQLiteQuery): Cursor = database.query(statement)
}
