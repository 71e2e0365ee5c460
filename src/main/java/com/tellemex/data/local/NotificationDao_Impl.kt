/*
 * Stores and reads FishTokNotification rows in the notifications table. One INSERT OR REPLACE
 * adapter writes a notification. Reads return the newest-first list and the unread count as Flows,
 * and a single row by id as a one-shot call. Three statements flag all rows read or delete rows.
 * Every read that returns whole rows uses one shared row mapper, while the count reads its single
 * column directly.
 */
package com.tellemex.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.tellemex.data.model.FishTokNotification
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class NotificationDao_Impl(
  __db: RoomDatabase,
) : NotificationDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfFishTokNotification: EntityInsertAdapter<FishTokNotification>
  init {
    this.__db = __db
    this.__insertAdapterOfFishTokNotification = object : EntityInsertAdapter<FishTokNotification>() {
      // nullif turns an id of 0 into NULL, so the AUTOINCREMENT key hands out a fresh id.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `notifications` (`id`,`title`,`message`,`type`,`relatedId`,`timestamp`,`isRead`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FishTokNotification) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.message)
        statement.bindText(4, entity.type)
        // relatedId is optional and is stored as NULL when absent, so a related id of 0 stays
        // distinct from none.
        val _tmpRelatedId: Int? = entity.relatedId
        if (_tmpRelatedId == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpRelatedId.toLong())
        }
        // timestamp is bound as a full Long, and this value sets the order of getAllNotifications.
        statement.bindLong(6, entity.timestamp)
        val _tmp: Int = if (entity.isRead) 1 else 0
        statement.bindLong(7, _tmp.toLong())
      }
    }
  }

  /**
   * Runs as a write inside a transaction; both Flows on notifications re-query after it commits.
   */
  public override suspend fun insertNotification(notification: FishTokNotification): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFishTokNotification.insert(_connection, notification)
  }

  public override fun getAllNotifications(): Flow<List<FishTokNotification>> {
    val _sql: String = "SELECT * FROM notifications ORDER BY timestamp DESC"
    // Only timestamp is sorted on, so rows with equal timestamps come back in an order SQLite
    // chooses.
    return createFlow(__db, false, arrayOf("notifications")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<FishTokNotification> = mutableListOf()
        while (_stmt.step()) {
          // The shared mapper reads the current row, while this loop does the stepping.
          _result.add(__readFishTokNotification(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getUnreadCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM notifications WHERE isRead = 0"
    return createFlow(__db, false, arrayOf("notifications")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always yields one row, so the 0 branch is only a fallback; three unread rows
        // give 3.
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getNotificationById(id: Int): FishTokNotification? {
    val _sql: String = "SELECT * FROM notifications WHERE id = ?"
    // A one-shot lookup, run read-only and outside a transaction rather than as a Flow.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        val _result: FishTokNotification?
        if (_stmt.step()) {
          _result = __readFishTokNotification(_stmt)
        } else {
          // When no row has this id, for example after deleteNotificationById or
          // deleteAllNotifications, the result is null.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Flags every stored notification read, with no filter, so getUnreadCount then emits 0.
   */
  public override suspend fun markAllAsRead(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE notifications SET isRead = 1"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deleteNotificationById(id: Int): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM notifications WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deleteAllNotifications(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM notifications"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Maps the current row of a SELECT * on notifications; the caller steps the statement.
   */
  private fun __readFishTokNotification(_stmt: SQLiteStatement): FishTokNotification {
    // It receives only the statement, so column indexes are looked up again for every row it maps.
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
    val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
    val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
    val _columnIndexOfRelatedId: Int = getColumnIndexOrThrow(_stmt, "relatedId")
    val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
    val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
    val _tmpRelatedId: Int?
    if (_stmt.isNull(_columnIndexOfRelatedId)) {
      _tmpRelatedId = null
    } else {
      _tmpRelatedId = _stmt.getLong(_columnIndexOfRelatedId).toInt()
    }
    // Arguments follow FishTokNotification's constructor order, and isRead is true for any nonzero
    // stored value.
    return FishTokNotification(_stmt.getLong(_columnIndexOfId).toInt(),
        _stmt.getText(_columnIndexOfTitle), _stmt.getText(_columnIndexOfMessage),
        _stmt.getText(_columnIndexOfType), _tmpRelatedId, _stmt.getLong(_columnIndexOfTimestamp),
        _stmt.getLong(_columnIndexOfIsRead).toInt() != 0)
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
