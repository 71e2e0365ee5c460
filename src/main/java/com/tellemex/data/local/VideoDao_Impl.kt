/*
 * Stores and reads VideoPost rows in the SQLite table videos through Room, implementing VideoDao.
 * Every write runs inside performSuspending as a read-write transaction. The two one-shot reads
 * use a read-only connection, while getAllVideos returns a Flow that reruns its query whenever the
 * videos table changes. Writes go through two adapters built once in init, and each adapter binds
 * the twenty VideoPost fields in the fixed column order of its SQL. Reads map each row back field
 * by field in that same order. Booleans are stored as 1 or 0, and the tag list passes through one
 * shared Converters instance in both directions.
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
import com.tellemex.data.model.VideoPost
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class VideoDao_Impl(
  __db: RoomDatabase,
) : VideoDao {
  /**
   * Database whose connections every method borrows through performSuspending or createFlow. It is
   * set once in init from the constructor argument of the same name.
   */
  private val __db: RoomDatabase

  /**
   * One converter instance shared by both adapters and by all three readers. Tags are encoded with
   * fromStringList on write and decoded with toStringList on read.
   */
  private val __converters: Converters = Converters()

  /**
   * Built once in init and reused by both insertVideo and insertVideos.
   */
  private val __insertAdapterOfVideoPost: EntityInsertAdapter<VideoPost>

  /**
   * Built once in init and used only by updateVideo.
   */
  private val __updateAdapterOfVideoPost: EntityDeleteOrUpdateAdapter<VideoPost>
  /**
   * Assigns the database and builds both adapters a single time. Their bind methods read
   * __converters only when a statement is actually bound.
   */
  init {
    // The constructor parameter shadows the field, so this. is needed to assign the field rather
    // than the parameter.
    this.__db = __db
    this.__insertAdapterOfVideoPost = object : EntityInsertAdapter<VideoPost>() {
      // With OR REPLACE, a row that breaks a uniqueness constraint replaces the existing row
      // instead of failing the statement.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `videos` (`id`,`userId`,`username`,`userAvatar`,`userVerified`,`title`,`description`,`fishType`,`location`,`tags`,`videoUrl`,`thumbnail`,`views`,`likes`,`commentsCount`,`isLive`,`createdAt`,`isLiked`,`isSaved`,`isFollowing`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter indexes are 1-based and must follow the column list in createQuery exactly:
      // index 10 is tags and 17 is createdAt. A new VideoPost field must be added to both the SQL
      // and this method at matching positions.
      protected override fun bind(statement: SQLiteStatement, entity: VideoPost) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.userId.toLong())
        statement.bindText(3, entity.username)
        statement.bindText(4, entity.userAvatar)
        // SQLite has no boolean type, so each flag is stored as 1 for true and 0 for false. The
        // readers turn any nonzero value back into true.
        val _tmp: Int = if (entity.userVerified) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        statement.bindText(6, entity.title)
        statement.bindText(7, entity.description)
        statement.bindText(8, entity.fishType)
        statement.bindText(9, entity.location)
        // A List<String> cannot be bound directly, so the converter turns it into one text value,
        // which toStringList reverses on read.
        val _tmp_1: String = __converters.fromStringList(entity.tags)
        statement.bindText(10, _tmp_1)
        statement.bindText(11, entity.videoUrl)
        statement.bindText(12, entity.thumbnail)
        statement.bindLong(13, entity.views.toLong())
        statement.bindLong(14, entity.likes.toLong())
        statement.bindLong(15, entity.commentsCount.toLong())
        val _tmp_2: Int = if (entity.isLive) 1 else 0
        statement.bindLong(16, _tmp_2.toLong())
        statement.bindText(17, entity.createdAt)
        val _tmp_3: Int = if (entity.isLiked) 1 else 0
        statement.bindLong(18, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.isSaved) 1 else 0
        statement.bindLong(19, _tmp_4.toLong())
        val _tmp_5: Int = if (entity.isFollowing) 1 else 0
        statement.bindLong(20, _tmp_5.toLong())
      }
    }
    // With UPDATE OR ABORT, a constraint failure aborts the statement and throws instead of
    // replacing rows. The target row is found by id in the WHERE clause, so an entity whose id is
    // not in the table changes nothing and raises no error.
    this.__updateAdapterOfVideoPost = object : EntityDeleteOrUpdateAdapter<VideoPost>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `videos` SET `id` = ?,`userId` = ?,`username` = ?,`userAvatar` = ?,`userVerified` = ?,`title` = ?,`description` = ?,`fishType` = ?,`location` = ?,`tags` = ?,`videoUrl` = ?,`thumbnail` = ?,`views` = ?,`likes` = ?,`commentsCount` = ?,`isLive` = ?,`createdAt` = ?,`isLiked` = ?,`isSaved` = ?,`isFollowing` = ? WHERE `id` = ?"

      // Binds the same twenty SET values as the insert adapter, then one more value for the WHERE
      // clause.
      protected override fun bind(statement: SQLiteStatement, entity: VideoPost) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.userId.toLong())
        statement.bindText(3, entity.username)
        statement.bindText(4, entity.userAvatar)
        val _tmp: Int = if (entity.userVerified) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        statement.bindText(6, entity.title)
        statement.bindText(7, entity.description)
        statement.bindText(8, entity.fishType)
        statement.bindText(9, entity.location)
        val _tmp_1: String = __converters.fromStringList(entity.tags)
        statement.bindText(10, _tmp_1)
        statement.bindText(11, entity.videoUrl)
        statement.bindText(12, entity.thumbnail)
        statement.bindLong(13, entity.views.toLong())
        statement.bindLong(14, entity.likes.toLong())
        statement.bindLong(15, entity.commentsCount.toLong())
        val _tmp_2: Int = if (entity.isLive) 1 else 0
        statement.bindLong(16, _tmp_2.toLong())
        statement.bindText(17, entity.createdAt)
        val _tmp_3: Int = if (entity.isLiked) 1 else 0
        statement.bindLong(18, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.isSaved) 1 else 0
        statement.bindLong(19, _tmp_4.toLong())
        val _tmp_5: Int = if (entity.isFollowing) 1 else 0
        statement.bindLong(20, _tmp_5.toLong())
        // Parameter 21 fills WHERE id = ?. Because it holds the same id as parameter 1, the SET
        // never moves the row to a different id.
        statement.bindLong(21, entity.id.toLong())
      }
    }
  }

  /**
   * Writes the whole list in one performSuspending call, so every row goes in within a single
   * transaction (third argument true) rather than one per video. An exception on any row rolls
   * back the rest. Duplicates inside the list follow OR REPLACE, so the later one wins.
   */
  public override suspend fun insertVideos(videos: List<VideoPost>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfVideoPost.insert(_connection, videos)
  }

  /**
   * Single-row form of insertVideos, with the same replace-on-conflict rule.
   */
  public override suspend fun insertVideo(video: VideoPost): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfVideoPost.insert(_connection, video)
  }

  /**
   * Rewrites every column of the row whose id equals video.id. The affected-row count from handle
   * is dropped, so callers cannot tell a missing row from a successful update.
   */
  public override suspend fun updateVideo(video: VideoPost): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfVideoPost.handle(_connection, video)
  }

  /**
   * Not suspend: it returns a cold Flow at once, and the query runs only when the Flow is
   * collected.
   */
  public override fun getAllVideos(): Flow<List<VideoPost>> {
    // Rows come out by descending id, so rows with ids 3, 7 and 5 are emitted in the order 7, 5,
    // 3.
    val _sql: String = "SELECT * FROM videos ORDER BY id DESC"
    // createFlow watches the table names in the array. Each commit that touches videos reruns the
    // block and emits a freshly built list, so collectors see inserts, updates and deletes made by
    // the methods below. The false argument means the query runs outside a transaction.
    return createFlow(__db, false, arrayOf("videos")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once, before the row loop. A renamed or dropped
        // column throws here, before any row is read, instead of reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _columnIndexOfUserAvatar: Int = getColumnIndexOrThrow(_stmt, "userAvatar")
        val _columnIndexOfUserVerified: Int = getColumnIndexOrThrow(_stmt, "userVerified")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfFishType: Int = getColumnIndexOrThrow(_stmt, "fishType")
        val _columnIndexOfLocation: Int = getColumnIndexOrThrow(_stmt, "location")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfVideoUrl: Int = getColumnIndexOrThrow(_stmt, "videoUrl")
        val _columnIndexOfThumbnail: Int = getColumnIndexOrThrow(_stmt, "thumbnail")
        val _columnIndexOfViews: Int = getColumnIndexOrThrow(_stmt, "views")
        val _columnIndexOfLikes: Int = getColumnIndexOrThrow(_stmt, "likes")
        val _columnIndexOfCommentsCount: Int = getColumnIndexOrThrow(_stmt, "commentsCount")
        val _columnIndexOfIsLive: Int = getColumnIndexOrThrow(_stmt, "isLive")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfIsLiked: Int = getColumnIndexOrThrow(_stmt, "isLiked")
        val _columnIndexOfIsSaved: Int = getColumnIndexOrThrow(_stmt, "isSaved")
        val _columnIndexOfIsFollowing: Int = getColumnIndexOrThrow(_stmt, "isFollowing")
        val _result: MutableList<VideoPost> = mutableListOf()
        // step returns false once the rows run out, so an empty table yields an empty list, never
        // null.
        while (_stmt.step()) {
          val _item: VideoPost
          val _tmpId: Int
          // Integers come back as Long and are narrowed with toInt, which reverses the toLong
          // widening in the adapters.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpUserId: Int
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId).toInt()
          val _tmpUsername: String
          _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          val _tmpUserAvatar: String
          _tmpUserAvatar = _stmt.getText(_columnIndexOfUserAvatar)
          val _tmpUserVerified: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfUserVerified).toInt()
          // Any nonzero stored value reads as true, not only 1.
          _tmpUserVerified = _tmp != 0
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpFishType: String
          _tmpFishType = _stmt.getText(_columnIndexOfFishType)
          val _tmpLocation: String
          _tmpLocation = _stmt.getText(_columnIndexOfLocation)
          val _tmpTags: List<String>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfTags)
          // Decodes the text that fromStringList wrote in the adapters.
          _tmpTags = __converters.toStringList(_tmp_1)
          val _tmpVideoUrl: String
          _tmpVideoUrl = _stmt.getText(_columnIndexOfVideoUrl)
          val _tmpThumbnail: String
          _tmpThumbnail = _stmt.getText(_columnIndexOfThumbnail)
          val _tmpViews: Int
          _tmpViews = _stmt.getLong(_columnIndexOfViews).toInt()
          val _tmpLikes: Int
          _tmpLikes = _stmt.getLong(_columnIndexOfLikes).toInt()
          val _tmpCommentsCount: Int
          _tmpCommentsCount = _stmt.getLong(_columnIndexOfCommentsCount).toInt()
          val _tmpIsLive: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsLive).toInt()
          _tmpIsLive = _tmp_2 != 0
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpIsLiked: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsLiked).toInt()
          _tmpIsLiked = _tmp_3 != 0
          val _tmpIsSaved: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsSaved).toInt()
          _tmpIsSaved = _tmp_4 != 0
          val _tmpIsFollowing: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfIsFollowing).toInt()
          _tmpIsFollowing = _tmp_5 != 0
          // Arguments are positional, so their order must match the VideoPost constructor
          // parameters. A reordering there would silently swap same-typed values such as username
          // and userAvatar.
          _item = VideoPost(_tmpId, _tmpUserId, _tmpUsername, _tmpUserAvatar, _tmpUserVerified,
              _tmpTitle, _tmpDescription, _tmpFishType, _tmpLocation, _tmpTags, _tmpVideoUrl,
              _tmpThumbnail, _tmpViews, _tmpLikes, _tmpCommentsCount, _tmpIsLive, _tmpCreatedAt,
              _tmpIsLiked, _tmpIsSaved, _tmpIsFollowing)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup or
        // conversion throws.
        _stmt.close()
      }
    }
  }

  /**
   * One-shot counterpart of getAllVideos: it uses the same row mapping but returns a single
   * snapshot instead of a Flow.
   */
  public override suspend fun getAllVideosList(): List<VideoPost> {
    // There is no ORDER BY here, so SQLite promises no row order. Callers who need the
    // id-descending order of getAllVideos must sort the result themselves.
    val _sql: String = "SELECT * FROM videos"
    // The arguments true, false request a read-only connection with no transaction, the same
    // pattern getVideoById uses.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _columnIndexOfUserAvatar: Int = getColumnIndexOrThrow(_stmt, "userAvatar")
        val _columnIndexOfUserVerified: Int = getColumnIndexOrThrow(_stmt, "userVerified")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfFishType: Int = getColumnIndexOrThrow(_stmt, "fishType")
        val _columnIndexOfLocation: Int = getColumnIndexOrThrow(_stmt, "location")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfVideoUrl: Int = getColumnIndexOrThrow(_stmt, "videoUrl")
        val _columnIndexOfThumbnail: Int = getColumnIndexOrThrow(_stmt, "thumbnail")
        val _columnIndexOfViews: Int = getColumnIndexOrThrow(_stmt, "views")
        val _columnIndexOfLikes: Int = getColumnIndexOrThrow(_stmt, "likes")
        val _columnIndexOfCommentsCount: Int = getColumnIndexOrThrow(_stmt, "commentsCount")
        val _columnIndexOfIsLive: Int = getColumnIndexOrThrow(_stmt, "isLive")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfIsLiked: Int = getColumnIndexOrThrow(_stmt, "isLiked")
        val _columnIndexOfIsSaved: Int = getColumnIndexOrThrow(_stmt, "isSaved")
        val _columnIndexOfIsFollowing: Int = getColumnIndexOrThrow(_stmt, "isFollowing")
        val _result: MutableList<VideoPost> = mutableListOf()
        while (_stmt.step()) {
          val _item: VideoPost
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpUserId: Int
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId).toInt()
          val _tmpUsername: String
          _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          val _tmpUserAvatar: String
          _tmpUserAvatar = _stmt.getText(_columnIndexOfUserAvatar)
          val _tmpUserVerified: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfUserVerified).toInt()
          _tmpUserVerified = _tmp != 0
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpFishType: String
          _tmpFishType = _stmt.getText(_columnIndexOfFishType)
          val _tmpLocation: String
          _tmpLocation = _stmt.getText(_columnIndexOfLocation)
          val _tmpTags: List<String>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfTags)
          _tmpTags = __converters.toStringList(_tmp_1)
          val _tmpVideoUrl: String
          _tmpVideoUrl = _stmt.getText(_columnIndexOfVideoUrl)
          val _tmpThumbnail: String
          _tmpThumbnail = _stmt.getText(_columnIndexOfThumbnail)
          val _tmpViews: Int
          _tmpViews = _stmt.getLong(_columnIndexOfViews).toInt()
          val _tmpLikes: Int
          _tmpLikes = _stmt.getLong(_columnIndexOfLikes).toInt()
          val _tmpCommentsCount: Int
          _tmpCommentsCount = _stmt.getLong(_columnIndexOfCommentsCount).toInt()
          val _tmpIsLive: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsLive).toInt()
          _tmpIsLive = _tmp_2 != 0
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpIsLiked: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsLiked).toInt()
          _tmpIsLiked = _tmp_3 != 0
          val _tmpIsSaved: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsSaved).toInt()
          _tmpIsSaved = _tmp_4 != 0
          val _tmpIsFollowing: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfIsFollowing).toInt()
          _tmpIsFollowing = _tmp_5 != 0
          _item = VideoPost(_tmpId, _tmpUserId, _tmpUsername, _tmpUserAvatar, _tmpUserVerified,
              _tmpTitle, _tmpDescription, _tmpFishType, _tmpLocation, _tmpTags, _tmpVideoUrl,
              _tmpThumbnail, _tmpViews, _tmpLikes, _tmpCommentsCount, _tmpIsLive, _tmpCreatedAt,
              _tmpIsLiked, _tmpIsSaved, _tmpIsFollowing)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the first row whose id matches, or null when no row does.
   */
  public override suspend fun getVideoById(id: Int): VideoPost? {
    val _sql: String = "SELECT * FROM videos WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is bound as a parameter rather than spliced into the SQL, and it must be bound
        // before the first step.
        _stmt.bindLong(_argIndex, id.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _columnIndexOfUserAvatar: Int = getColumnIndexOrThrow(_stmt, "userAvatar")
        val _columnIndexOfUserVerified: Int = getColumnIndexOrThrow(_stmt, "userVerified")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfFishType: Int = getColumnIndexOrThrow(_stmt, "fishType")
        val _columnIndexOfLocation: Int = getColumnIndexOrThrow(_stmt, "location")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfVideoUrl: Int = getColumnIndexOrThrow(_stmt, "videoUrl")
        val _columnIndexOfThumbnail: Int = getColumnIndexOrThrow(_stmt, "thumbnail")
        val _columnIndexOfViews: Int = getColumnIndexOrThrow(_stmt, "views")
        val _columnIndexOfLikes: Int = getColumnIndexOrThrow(_stmt, "likes")
        val _columnIndexOfCommentsCount: Int = getColumnIndexOrThrow(_stmt, "commentsCount")
        val _columnIndexOfIsLive: Int = getColumnIndexOrThrow(_stmt, "isLive")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfIsLiked: Int = getColumnIndexOrThrow(_stmt, "isLiked")
        val _columnIndexOfIsSaved: Int = getColumnIndexOrThrow(_stmt, "isSaved")
        val _columnIndexOfIsFollowing: Int = getColumnIndexOrThrow(_stmt, "isFollowing")
        // Only one step is taken, so if several rows shared an id, only the first would be
        // returned.
        val _result: VideoPost?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpUserId: Int
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId).toInt()
          val _tmpUsername: String
          _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          val _tmpUserAvatar: String
          _tmpUserAvatar = _stmt.getText(_columnIndexOfUserAvatar)
          val _tmpUserVerified: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfUserVerified).toInt()
          _tmpUserVerified = _tmp != 0
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpFishType: String
          _tmpFishType = _stmt.getText(_columnIndexOfFishType)
          val _tmpLocation: String
          _tmpLocation = _stmt.getText(_columnIndexOfLocation)
          val _tmpTags: List<String>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfTags)
          _tmpTags = __converters.toStringList(_tmp_1)
          val _tmpVideoUrl: String
          _tmpVideoUrl = _stmt.getText(_columnIndexOfVideoUrl)
          val _tmpThumbnail: String
          _tmpThumbnail = _stmt.getText(_columnIndexOfThumbnail)
          val _tmpViews: Int
          _tmpViews = _stmt.getLong(_columnIndexOfViews).toInt()
          val _tmpLikes: Int
          _tmpLikes = _stmt.getLong(_columnIndexOfLikes).toInt()
          val _tmpCommentsCount: Int
          _tmpCommentsCount = _stmt.getLong(_columnIndexOfCommentsCount).toInt()
          val _tmpIsLive: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsLive).toInt()
          _tmpIsLive = _tmp_2 != 0
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpIsLiked: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsLiked).toInt()
          _tmpIsLiked = _tmp_3 != 0
          val _tmpIsSaved: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsSaved).toInt()
          _tmpIsSaved = _tmp_4 != 0
          val _tmpIsFollowing: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfIsFollowing).toInt()
          _tmpIsFollowing = _tmp_5 != 0
          _result = VideoPost(_tmpId, _tmpUserId, _tmpUsername, _tmpUserAvatar, _tmpUserVerified,
              _tmpTitle, _tmpDescription, _tmpFishType, _tmpLocation, _tmpTags, _tmpVideoUrl,
              _tmpThumbnail, _tmpViews, _tmpLikes, _tmpCommentsCount, _tmpIsLive, _tmpCreatedAt,
              _tmpIsLiked, _tmpIsSaved, _tmpIsFollowing)
        } else {
          // When no row matched, the lookup reports null instead of throwing.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes only rows whose id equals the argument. An unknown id deletes nothing and raises no
   * error.
   */
  public override suspend fun deleteVideoById(id: Int): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM videos WHERE id = ?"
    // use closes the statement when the block ends, whether or not step throws.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id.toLong())
      // A DELETE returns no rows, so a single step runs it completely, and its Boolean result is
      // ignored.
      _stmt.step()
    }
  }

  /**
   * Empties the table but keeps it in place. Through createFlow, collectors of getAllVideos then
   * receive an empty list.
   */
  public override suspend fun clearAllVideos(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM videos"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Removes every row whose username appears in the list, using one statement inside one
   * transaction.
   */
  public override suspend fun deleteVideosByUsernames(usernames: List<String>): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM videos WHERE username IN (")
    val _inputSize: Int = usernames.size
    // Adds one comma-separated ? per name, so three names give DELETE FROM videos WHERE username
    // IN (?,?,?). The SQL is fixed here, before a connection is taken, so the list must keep its
    // size until the binding loop below runs.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds names in list order to indexes 1, 2, 3 and so on, one per placeholder. A repeated
        // name just binds the same value twice and matches the same rows.
        for (_item: String in usernames) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // One step executes the whole DELETE.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Names converter classes the database must supply to this DAO. The list is empty, and the
     * only converter used is the Converters instance this class creates itself.
     */
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
