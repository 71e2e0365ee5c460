/*
 * Maps UserProfile objects to and from rows of the `users` table. The write paths (insert, update)
 * go through two adapters built in init, and both share __bindUserProfile for the twelve columns.
 * Every read prepares a statement, steps it, maps rows with __readUserProfile and closes the
 * statement in a finally block. Suspend calls run through performSuspending, whose two flags mark
 * the block as read-only or as a write inside a transaction. getAllUsers instead returns a Flow
 * that runs its query again whenever the users table is invalidated.
 */
package com.tellemex.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.tellemex.data.model.UserProfile
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Runs the UserDao calls on the `users` table that FishTokDatabase_Impl creates.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class UserDao_Impl(
  __db: RoomDatabase,
) : UserDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfUserProfile: EntityInsertAdapter<UserProfile>

  private val __updateAdapterOfUserProfile: EntityDeleteOrUpdateAdapter<UserProfile>
  init {
    this.__db = __db
    // INSERT OR REPLACE deletes any row that conflicts on the primary key or another unique
    // constraint and writes the new one, so inserting an existing id overwrites it instead of
    // failing.
    this.__insertAdapterOfUserProfile = object : EntityInsertAdapter<UserProfile>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `users` (`id`,`username`,`displayName`,`email`,`avatar`,`coverImage`,`bio`,`followers`,`following`,`verified`,`role`,`token`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: UserProfile) {
        __bindUserProfile(statement, entity)
      }
    }
    // The update binds the twelve SET values, then binds the id a second time at index 13 for the
    // WHERE clause. OR ABORT makes a constraint conflict abort the statement and throw. An id with
    // no row changes nothing.
    this.__updateAdapterOfUserProfile = object : EntityDeleteOrUpdateAdapter<UserProfile>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `users` SET `id` = ?,`username` = ?,`displayName` = ?,`email` = ?,`avatar` = ?,`coverImage` = ?,`bio` = ?,`followers` = ?,`following` = ?,`verified` = ?,`role` = ?,`token` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: UserProfile) {
        __bindUserProfile(statement, entity)
        statement.bindLong(13, entity.id.toLong())
      }
    }
  }

  /**
   * The whole list is written inside one transaction (the third flag is true), so an exception
   * from any row rolls back the rows already written in this call.
   */
  public override suspend fun insertUsers(users: List<UserProfile>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfUserProfile.insert(_connection, users)
  }

  public override suspend fun insertUser(user: UserProfile): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfUserProfile.insert(_connection, user)
  }

  public override suspend fun updateUser(user: UserProfile): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfUserProfile.handle(_connection, user)
  }

  /**
   * The table list given to createFlow ties the flow to `users`. Each insert, update or delete
   * there makes it query again and emit the full list, which is empty for an empty table.
   */
  public override fun getAllUsers(): Flow<List<UserProfile>> {
    val _sql: String = "SELECT * FROM users"
    return createFlow(__db, false, arrayOf("users")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<UserProfile> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__readUserProfile(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Only the first stepped row is mapped. The result is null when no row has this id.
   */
  public override suspend fun getUserById(id: Int): UserProfile? {
    val _sql: String = "SELECT * FROM users WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        if (_stmt.step()) __readUserProfile(_stmt) else null
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * With no ORDER BY, if several rows share a username, which one is returned is up to SQLite.
   */
  public override suspend fun getUserByUsername(username: String): UserProfile? {
    val _sql: String = "SELECT * FROM users WHERE username = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, username)
        if (_stmt.step()) __readUserProfile(_stmt) else null
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deleting an id that has no row steps the statement without error and changes nothing.
   */
  public override suspend fun deleteUser(id: Int): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM users WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * The SQL is built before the transaction because it depends only on the list size. For example,
   * ["a","b"] gives "IN (?,?)" with "a" bound at 1 and "b" at 2.
   */
  public override suspend fun deleteUsersByUsernames(usernames: List<String>): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM users WHERE username IN (")
    appendPlaceholders(_stringBuilder, usernames.size)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in usernames) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearAllUsers(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM users"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Binds the twelve columns in the order of the insert and update statements; a null token is
   * stored as NULL.
   */
  private fun __bindUserProfile(statement: SQLiteStatement, entity: UserProfile) {
    statement.bindLong(1, entity.id.toLong())
    statement.bindText(2, entity.username)
    statement.bindText(3, entity.displayName)
    statement.bindText(4, entity.email)
    statement.bindText(5, entity.avatar)
    statement.bindText(6, entity.coverImage)
    statement.bindText(7, entity.bio)
    statement.bindLong(8, entity.followers.toLong())
    statement.bindLong(9, entity.following.toLong())
    // SQLite has no boolean type, so verified is stored as 1 or 0 and read back as true for any
    // non-zero value.
    val _tmp: Int = if (entity.verified) 1 else 0
    statement.bindLong(10, _tmp.toLong())
    statement.bindText(11, entity.role)
    val _tmpToken: String? = entity.token
    if (_tmpToken == null) {
      statement.bindNull(12)
    } else {
      statement.bindText(12, _tmpToken)
    }
  }

  /**
   * Maps the current row of a SELECT * on users; the caller steps the statement.
   */
  private fun __readUserProfile(_stmt: SQLiteStatement): UserProfile {
    // Indices are looked up by name because SELECT * takes its column order from the table schema.
    // A missing column throws instead of reading the wrong field.
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
    val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
    val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
    val _columnIndexOfAvatar: Int = getColumnIndexOrThrow(_stmt, "avatar")
    val _columnIndexOfCoverImage: Int = getColumnIndexOrThrow(_stmt, "coverImage")
    val _columnIndexOfBio: Int = getColumnIndexOrThrow(_stmt, "bio")
    val _columnIndexOfFollowers: Int = getColumnIndexOrThrow(_stmt, "followers")
    val _columnIndexOfFollowing: Int = getColumnIndexOrThrow(_stmt, "following")
    val _columnIndexOfVerified: Int = getColumnIndexOrThrow(_stmt, "verified")
    val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
    val _columnIndexOfToken: Int = getColumnIndexOrThrow(_stmt, "token")
    val _tmpToken: String?
    if (_stmt.isNull(_columnIndexOfToken)) {
      _tmpToken = null
    } else {
      _tmpToken = _stmt.getText(_columnIndexOfToken)
    }
    // Integer columns are read as 64-bit values and narrowed with toInt, matching the Int fields
    // they were bound from.
    return UserProfile(_stmt.getLong(_columnIndexOfId).toInt(), _stmt.getText(_columnIndexOfUsername),
        _stmt.getText(_columnIndexOfDisplayName), _stmt.getText(_columnIndexOfEmail),
        _stmt.getText(_columnIndexOfAvatar), _stmt.getText(_columnIndexOfCoverImage),
        _stmt.getText(_columnIndexOfBio), _stmt.getLong(_columnIndexOfFollowers).toInt(),
        _stmt.getLong(_columnIndexOfFollowing).toInt(), _stmt.getLong(_columnIndexOfVerified).toInt() != 0,
        _stmt.getText(_columnIndexOfRole), _tmpToken)
  }

  /**
   * No type converters are listed, since every UserProfile column binds directly as a number or
   * text.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
