/*
 * Room data-access interface for the servers table, with single and bulk inserts, updates and
 * deletes, plus lookups by current flag or IP address.
 */
package com.pelriza.searchlight.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

import com.pelriza.searchlight.model.user.Server

@Dao
interface ServerDao {

    @Query("SELECT * FROM servers")
    fun getAllServers(): Array<Server>

    @Insert
    fun insertServer(server: Server): Long

    /**
     * Returns one generated row id per server, in argument order.
     */
    @Insert
    fun insertServers(vararg servers: Server): Array<Long>

    @Update
    fun updateServer(server: Server): Int

    @Update
    fun updateServers(vararg servers: Server): Int

    @Delete
    fun deleteServer(currentServer: Server?): Int

    @Query("DELETE FROM servers")
    fun deleteALl() : Int

    /**
     * Returns one row whose isCurrent equals the argument, or null when no row matches.
     */
    @Query("SELECT * FROM servers WHERE isCurrent=:isSelected")
    fun getCurrentServer(isSelected: Boolean): Server?

    @Query("SELECT * FROM servers WHERE ip_address=:ipAddress")
    fun getServerByAddress(ipAddress: String): Server?

}
