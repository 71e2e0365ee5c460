/*
 * Backs CommentDao with SQL on the comments table. Writes go through one shared INSERT OR REPLACE
 * adapter inside a write transaction. Reads are Flows that re-run their SELECT whenever the
 * comments table changes. The adapter binds the seven columns in the order listed in its query,
 * and the read loop rebuilds each VideoComment from those same columns by name. A field added to
 * VideoComment therefore needs both a bind step and a read step.
 */
package com.tellemex.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.tellemex.data.model.VideoComment
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class CommentDao_Impl(
  __db: RoomDatabase,
) : CommentDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by both insert methods; its bind positions must match the column
   * order in its query.
   */
  private val __insertAdapterOfVideoComment: EntityInsertAdapter<VideoComment>
  init {
    this.__db = __db
    this.__insertAdapterOfVideoComment = object : EntityInsertAdapter<VideoComment>() {
      // nullif turns an id of 0 into NULL, so the AUTOINCREMENT key hands out a fresh id.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `comments` (`id`,`videoId`,`userId`,`username`,`userAvatar`,`text`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: VideoComment) {
        // Position 1 feeds nullif(?, 0): a comment with id 0 gets a new id, while a comment with
        // id 12 replaces any stored row 12 as a whole.
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.videoId.toLong())
        statement.bindLong(3, entity.userId.toLong())
        statement.bindText(4, entity.username)
        statement.bindText(5, entity.userAvatar)
        statement.bindText(6, entity.text)
        statement.bindText(7, entity.createdAt)
      }
    }
  }

  /**
   * The false, true arguments run the insert as a write inside a transaction; REPLACE deletes a
   * clashing row before inserting, so that row's old values are lost.
   */
  public override suspend fun insertComment(comment: VideoComment): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfVideoComment.insert(_connection, comment)
  }

  /**
   * The whole list is written in one transaction, so an exception part way through rolls back
   * every comment in the list.
   */
  public override suspend fun insertComments(comments: List<VideoComment>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfVideoComment.insert(_connection, comments)
  }

  public override fun getCommentsForVideo(videoId: Int): Flow<List<VideoComment>> {
    val _sql: String = "SELECT * FROM comments WHERE videoId = ? ORDER BY id DESC"
    // The comments table is watched as a whole, so inserting a comment for any video re-runs this
    // query for every open video flow, not only the matching one.
    return createFlow(__db, false, arrayOf("comments")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, videoId.toLong())
        // getColumnIndexOrThrow fails the query when the result lacks a column, instead of reading
        // from a wrong index.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _columnIndexOfUserAvatar: Int = getColumnIndexOrThrow(_stmt, "userAvatar")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<VideoComment> = mutableListOf()
        while (_stmt.step()) {
          val _item: VideoComment
          val _tmpId: Int
          // toInt keeps only the low 32 bits of the stored integer, so a value outside Int range
          // would come back altered.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpVideoId: Int
          _tmpVideoId = _stmt.getLong(_columnIndexOfVideoId).toInt()
          val _tmpUserId: Int
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId).toInt()
          val _tmpUsername: String
          // The text columns are read into non-null Strings, so each is expected to hold a value
          // on every row.
          _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          val _tmpUserAvatar: String
          _tmpUserAvatar = _stmt.getText(_columnIndexOfUserAvatar)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          _item = VideoComment(_tmpId, _tmpVideoId, _tmpUserId, _tmpUsername, _tmpUserAvatar,
              _tmpText, _tmpCreatedAt)
          _result.add(_item)
        }
        // The list is empty when the video has no comments, and the flow then emits an empty list.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearCommentsForVideo(videoId: Int): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM comments WHERE videoId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, videoId.toLong())
      // A single step runs the DELETE, and the change makes open getCommentsForVideo flows
      // re-query.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * No converter classes are listed, since every VideoComment field maps to a plain INTEGER or
     * TEXT column.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
