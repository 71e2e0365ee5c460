/*
 * Room data-access interface for the fishermen table. Reads come either as a Flow that re-emits
 * the whole list on each table change or as suspend lookups that return null when no row matches.
 * Writes can insert, update, or delete by id, by username set, or all at once.
 */
package com.tellemex.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.tellemex.data.model.UserProfile
import kotlinx.coroutines.flow.Flow

@Dao
interface UserDao {
    @Query("SELECT * FROM fishermen")
    fun getAllUsers(): Flow<List<UserProfile>>

    @Query("SELECT * FROM fishermen WHERE id = :id")
    suspend fun getUserById(id: Int): UserProfile?

    @Query("SELECT * FROM fishermen WHERE username = :username")
    suspend fun getUserByUsername(username: String): UserProfile?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertUsers(users: List<UserProfile>)

    /**
     * On a primary-key clash, Room removes the old row and inserts this one in its place, so this
     * also acts as an upsert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertUser(user: UserProfile)

    @Update
    suspend fun updateUser(user: UserProfile)

    @Query("DELETE FROM fishermen WHERE id = :id")
    suspend fun deleteUser(id: Int)

    @Query("DELETE FROM fishermen WHERE username IN (:usernames)")
    suspend fun deleteUsersByUsernames(usernames: List<String>)

    @Query("DELETE FROM fishermen")
    suspend fun clearAllUsers()
}
