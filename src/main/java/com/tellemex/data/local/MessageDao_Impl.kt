/*
 * Moves direct messages between the messages table and DirectMessage objects. One INSERT OR
 * REPLACE adapter writes single messages or batches inside a write transaction. Two Flow queries
 * read either the whole table or one pair's thread through the shared row reader. Two plain
 * statements mark messages read or empty the table. The nullable listingId and listingTitle map to
 * SQL NULL in both directions, and isRead is stored as 1 or 0.
 */
package com.tellemex.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.tellemex.data.model.DirectMessage
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Runs the MessageDao calls on the `messages` table that FishTokDatabase_Impl creates: sender and
 * receiver are the fromUserId and toUserId columns, and rows are ordered by their AUTOINCREMENT id,
 * which follows insertion order.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class MessageDao_Impl(
  __db: RoomDatabase,
) : MessageDao {
  private val __db: RoomDatabase

  /**
   * Shared by insertMessage and insertMessages, so both follow the same id and null rules.
   */
  private val __insertAdapterOfDirectMessage: EntityInsertAdapter<DirectMessage>
  init {
    this.__db = __db
    this.__insertAdapterOfDirectMessage = object : EntityInsertAdapter<DirectMessage>() {
      // nullif turns an id of 0 into NULL, so the AUTOINCREMENT key hands out a fresh id.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `messages` (`id`,`conversationId`,`fromUserId`,`fromUsername`,`fromAvatar`,`toUserId`,`toUsername`,`message`,`createdAt`,`isRead`,`listingId`,`listingTitle`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DirectMessage) {
        // An id of 0 yields a new row id, while a message that already carries an id replaces the
        // stored row with that id.
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.conversationId)
        statement.bindLong(3, entity.fromUserId.toLong())
        statement.bindText(4, entity.fromUsername)
        statement.bindText(5, entity.fromAvatar)
        statement.bindLong(6, entity.toUserId.toLong())
        statement.bindText(7, entity.toUsername)
        statement.bindText(8, entity.message)
        statement.bindText(9, entity.createdAt)
        // SQLite has no boolean type, so isRead is stored as 1 or 0.
        val _tmp: Int = if (entity.isRead) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        val _tmpListingId: Int? = entity.listingId
        // A missing listing is stored as NULL rather than 0, and the reader turns it back into
        // null.
        if (_tmpListingId == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpListingId.toLong())
        }
        val _tmpListingTitle: String? = entity.listingTitle
        if (_tmpListingTitle == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpListingTitle)
        }
      }
    }
  }

  /**
   * The whole list is written in one transaction, so a failure part way through rolls back every
   * message in the list.
   */
  public override suspend fun insertMessages(messages: List<DirectMessage>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDirectMessage.insert(_connection, messages)
  }

  public override suspend fun insertMessage(message: DirectMessage): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDirectMessage.insert(_connection, message)
  }

  public override fun getAllMessages(): Flow<List<DirectMessage>> {
    // Newest first across every conversation, since higher ids belong to later inserts.
    val _sql: String = "SELECT * FROM messages ORDER BY id DESC"
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readDirectMessages(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getConversation(u1: Int, u2: Int): Flow<List<DirectMessage>> {
    // The two bracketed pairs match both directions of one exchange between the same two users.
    val _sql: String = "SELECT * FROM messages WHERE (fromUserId = ? AND toUserId = ?) OR (fromUserId = ? AND toUserId = ?) ORDER BY id ASC"
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Binds u1, u2, u2, u1. For u1 = 3 and u2 = 7 the query keeps messages from 3 to 7 and
        // from 7 to 3, oldest first, and swapping the arguments returns the same rows.
        _stmt.bindLong(1, u1.toLong())
        _stmt.bindLong(2, u2.toLong())
        _stmt.bindLong(3, u2.toLong())
        _stmt.bindLong(4, u1.toLong())
        __readDirectMessages(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Marks every message addressed to userId as read, whatever its sender or conversation; messages
   * that user sent keep their flag.
   */
  public override suspend fun markAllAsRead(userId: Int): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE messages SET isRead = 1 WHERE toUserId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, userId.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * After this DELETE commits, open getAllMessages and getConversation flows re-emit an empty
   * list.
   */
  public override suspend fun clearAllMessages(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM messages"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Maps every remaining row of a statement the caller has already bound. It does the stepping
   * itself, so callers must not step the statement first.
   */
  private fun __readDirectMessages(_stmt: SQLiteStatement): List<DirectMessage> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
    val _columnIndexOfFromUserId: Int = getColumnIndexOrThrow(_stmt, "fromUserId")
    val _columnIndexOfFromUsername: Int = getColumnIndexOrThrow(_stmt, "fromUsername")
    val _columnIndexOfFromAvatar: Int = getColumnIndexOrThrow(_stmt, "fromAvatar")
    val _columnIndexOfToUserId: Int = getColumnIndexOrThrow(_stmt, "toUserId")
    val _columnIndexOfToUsername: Int = getColumnIndexOrThrow(_stmt, "toUsername")
    val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
    val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
    val _columnIndexOfListingId: Int = getColumnIndexOrThrow(_stmt, "listingId")
    val _columnIndexOfListingTitle: Int = getColumnIndexOrThrow(_stmt, "listingTitle")
    val _result: MutableList<DirectMessage> = mutableListOf()
    while (_stmt.step()) {
      val _tmpListingId: Int?
      if (_stmt.isNull(_columnIndexOfListingId)) {
        _tmpListingId = null
      } else {
        _tmpListingId = _stmt.getLong(_columnIndexOfListingId).toInt()
      }
      val _tmpListingTitle: String?
      if (_stmt.isNull(_columnIndexOfListingTitle)) {
        _tmpListingTitle = null
      } else {
        _tmpListingTitle = _stmt.getText(_columnIndexOfListingTitle)
      }
      // Arguments follow DirectMessage's constructor order, and isRead comes back true for any
      // nonzero stored value.
      _result.add(DirectMessage(_stmt.getLong(_columnIndexOfId).toInt(),
          _stmt.getText(_columnIndexOfConversationId), _stmt.getLong(_columnIndexOfFromUserId).toInt(),
          _stmt.getText(_columnIndexOfFromUsername), _stmt.getText(_columnIndexOfFromAvatar),
          _stmt.getLong(_columnIndexOfToUserId).toInt(), _stmt.getText(_columnIndexOfToUsername),
          _stmt.getText(_columnIndexOfMessage), _stmt.getText(_columnIndexOfCreatedAt),
          _stmt.getLong(_columnIndexOfIsRead).toInt() != 0, _tmpListingId, _tmpListingTitle))
    }
    // The list is empty when no row matches, for example for two users who never exchanged a
    // message.
    return _result
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
