package com.tellemex.data.local

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * The app's Room database; FishTokDatabase_Impl holds the schema and builds the DAOs. One instance
 * is shared by the whole process.
 */
abstract class FishTokDatabase : RoomDatabase() {
    abstract fun videoDao(): VideoDao
    abstract fun commentDao(): CommentDao
    abstract fun marketplaceDao(): MarketplaceDao
    abstract fun locationDao(): LocationDao
    abstract fun messageDao(): MessageDao
    abstract fun notificationDao(): NotificationDao
    abstract fun userDao(): UserDao

    companion object {
        @Volatile
        private var INSTANCE: FishTokDatabase? = null

        /**
         * Uses double-checked locking; the first check skips the lock once the database exists.
         */
        fun getDatabase(context: Context): FishTokDatabase =
            INSTANCE ?: synchronized(this) {
                // The second check, under the lock, stops two threads that both missed the first
                // check from building two databases. applicationContext keeps the singleton from
                // holding an Activity.
                INSTANCE ?: Room.databaseBuilder(context.applicationContext, FishTokDatabase::class.java, "fishtok_database")
                    // No migrations are registered, so a schema version change rebuilds the tables.
                    .fallbackToDestructiveMigration(true)
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
