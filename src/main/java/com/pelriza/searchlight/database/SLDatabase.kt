/*
 * Gives the app one Room database over the Server and Session tables, built on first request by
 * getDatabase; callers reach the tables through serverDao and loginDao.
 */
package com.pelriza.searchlight.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.pelriza.searchlight.dao.ServerDao
import com.pelriza.searchlight.dao.SessionDao
import com.pelriza.searchlight.model.user.Server
import com.pelriza.searchlight.model.user.Session
import com.pelriza.searchlight.type_converters.TypeConverter

/**
 * One instance per process; its callers query it on the main thread as well.
 */
@Database(entities = [Server::class, Session::class], version = 1, exportSchema = false)
@TypeConverters(TypeConverter::class)
abstract class SLDatabase : RoomDatabase() {

    abstract fun serverDao(): ServerDao

    abstract fun loginDao(): SessionDao

    companion object {
        @Volatile
        private var instance: SLDatabase? = null

        fun getDatabase(context: Context): SLDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, SLDatabase::class.java, "sl_database")
                .allowMainThreadQueries()
                .build()
                .also { instance = it }
        }
    }
}
