/*
 * Declares the Room database over session and page entities with the enum converters, and shares
 * one instance through getDatabase.
 */
package com.lanvovia.scanner.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(
    entities = [DocumentSessionEntity::class, DocumentPageEntity::class],
    version = 1,
    exportSchema = false
)
@TypeConverters(Converters::class)
abstract class DocumentDatabase : RoomDatabase() {
    abstract fun documentDao(): DocumentDao

    companion object {
        @Volatile
        private var INSTANCE: DocumentDatabase? = null

        fun getDatabase(context: Context): DocumentDatabase {
            // The volatile field is rechecked under the lock, so concurrent first calls build only
            // one database.
            return INSTANCE ?: synchronized(this) {
                // Mismatched schema versions without a migration make Room recreate tables,
                // discarding stored rows.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    DocumentDatabase::class.java,
                    "cleanroom_scanner.db"
                )
                .fallbackToDestructiveMigration()
                .build().also { INSTANCE = it }
            }
        }
    }
}
