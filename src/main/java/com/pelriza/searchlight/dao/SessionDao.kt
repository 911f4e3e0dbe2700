/*
 * Room data-access interface for the sessions table, where getSession reads the table into a
 * single nullable Session.
 */
package com.pelriza.searchlight.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

import com.pelriza.searchlight.model.user.Session

@Dao
interface SessionDao {

    @Query("SELECT * FROM sessions")
    fun getSession(): Session?

    @Insert
    fun insertSession(session: Session): Long

    @Update
    fun updateSession(session: Session): Int

    @Delete
    fun wipeSession(session: Session)

}
