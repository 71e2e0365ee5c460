/*
 * Defines the concrete SQLite-backed FishTokDatabase on Room. It creates, drops, validates and
 * clears eight tables: videos, comments, marketplace_listings, lakes, fish_markets, messages,
 * notifications and users. It also hands out one lazily built instance per DAO type. When Room
 * opens the file, a fresh database gets createAllTables, an existing one has its schema compared
 * by onValidateSchema, and onOpen then starts the invalidation tracker. The table names are
 * repeated in the DDL, the validation, the tracker and the clear call, and the identity hash
 * appears twice, so a schema change must update every copy together or opening or observing will
 * break.
 */
package com.tellemex.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class FishTokDatabase_Impl : FishTokDatabase() {
  /**
   * Kotlin's lazy uses synchronized initialization by default, so the DAO is built once, on the
   * first videoDao() call, and the same instance goes to every later caller on any thread; the six
   * fields below follow the same pattern.
   */
  private val _videoDao: Lazy<VideoDao> = lazy {
    VideoDao_Impl(this)
  }

  private val _commentDao: Lazy<CommentDao> = lazy {
    CommentDao_Impl(this)
  }

  private val _marketplaceDao: Lazy<MarketplaceDao> = lazy {
    MarketplaceDao_Impl(this)
  }

  private val _locationDao: Lazy<LocationDao> = lazy {
    LocationDao_Impl(this)
  }

  private val _messageDao: Lazy<MessageDao> = lazy {
    MessageDao_Impl(this)
  }

  private val _notificationDao: Lazy<NotificationDao> = lazy {
    NotificationDao_Impl(this)
  }

  private val _userDao: Lazy<UserDao> = lazy {
    UserDao_Impl(this)
  }

  /**
   * Room calls this while opening the database to get the delegate that creates, drops, validates
   * and opens the schema.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The arguments are schema version 3, the identity hash and a legacy hash. Room compares the
    // hash stored in room_master_table with the identity hash on open, so the first string must
    // stay equal to the literal written by createAllTables.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3,
        "888b531ea640b3f07eb4d67c5dd6d664", "b9beb8cb98b19f97db8288d7c9ac67b0") {
      // Room runs this when it creates the database, or rebuilds it after dropAllTables; IF NOT
      // EXISTS keeps a repeated call from failing on tables that already exist. Each statement
      // must agree with its map in onValidateSchema, including NOT NULL and the primary key, or
      // the next open fails validation.
      public override fun createAllTables(connection: SQLiteConnection) {
        // videos, marketplace_listings, lakes, fish_markets and users declare id as a plain
        // INTEGER primary key without AUTOINCREMENT, so their ids normally come from the rows
        // written in; flags such as isLiked, isSaved and isFollowing are INTEGER columns.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `videos` (`id` INTEGER NOT NULL, `userId` INTEGER NOT NULL, `username` TEXT NOT NULL, `userAvatar` TEXT NOT NULL, `userVerified` INTEGER NOT NULL, `title` TEXT NOT NULL, `description` TEXT NOT NULL, `fishType` TEXT NOT NULL, `location` TEXT NOT NULL, `tags` TEXT NOT NULL, `videoUrl` TEXT NOT NULL, `thumbnail` TEXT NOT NULL, `views` INTEGER NOT NULL, `likes` INTEGER NOT NULL, `commentsCount` INTEGER NOT NULL, `isLive` INTEGER NOT NULL, `createdAt` TEXT NOT NULL, `isLiked` INTEGER NOT NULL, `isSaved` INTEGER NOT NULL, `isFollowing` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // comments, messages and notifications use AUTOINCREMENT, so SQLite assigns ids that are
        // never reused after deletes. For example, after ids 1 to 5 exist and id 5 is deleted, the
        // next insert still gets 6.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `comments` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `videoId` INTEGER NOT NULL, `userId` INTEGER NOT NULL, `username` TEXT NOT NULL, `userAvatar` TEXT NOT NULL, `text` TEXT NOT NULL, `createdAt` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `marketplace_listings` (`id` INTEGER NOT NULL, `userId` INTEGER NOT NULL, `seller` TEXT NOT NULL, `location` TEXT NOT NULL, `title` TEXT NOT NULL, `price` REAL NOT NULL, `category` TEXT NOT NULL, `description` TEXT NOT NULL, `image` TEXT NOT NULL, `additionalImages` TEXT NOT NULL, `buyNowUrl` TEXT NOT NULL, `status` TEXT NOT NULL, `date` TEXT NOT NULL, `isSaved` INTEGER NOT NULL, `rating` REAL NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `lakes` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `region` TEXT NOT NULL, `address` TEXT NOT NULL, `description` TEXT NOT NULL, `fishSpecies` TEXT NOT NULL, `dayTicketPrice` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `rating` REAL NOT NULL, `amenities` TEXT NOT NULL, `imageUrl` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `fish_markets` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `region` TEXT NOT NULL, `address` TEXT NOT NULL, `description` TEXT NOT NULL, `specialty` TEXT NOT NULL, `openingHours` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `rating` REAL NOT NULL, `imageUrl` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // listingId and listingTitle are the only columns in this table without NOT NULL, so a
        // message row can exist with no listing attached.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `conversationId` TEXT NOT NULL, `fromUserId` INTEGER NOT NULL, `fromUsername` TEXT NOT NULL, `fromAvatar` TEXT NOT NULL, `toUserId` INTEGER NOT NULL, `toUsername` TEXT NOT NULL, `message` TEXT NOT NULL, `createdAt` TEXT NOT NULL, `isRead` INTEGER NOT NULL, `listingId` INTEGER, `listingTitle` TEXT)")
        // timestamp is stored as INTEGER here, while videos, comments and messages keep their
        // createdAt values as TEXT.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `notifications` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `message` TEXT NOT NULL, `type` TEXT NOT NULL, `relatedId` INTEGER, `timestamp` INTEGER NOT NULL, `isRead` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `users` (`id` INTEGER NOT NULL, `username` TEXT NOT NULL, `displayName` TEXT NOT NULL, `email` TEXT NOT NULL, `avatar` TEXT NOT NULL, `coverImage` TEXT NOT NULL, `bio` TEXT NOT NULL, `followers` INTEGER NOT NULL, `following` INTEGER NOT NULL, `verified` INTEGER NOT NULL, `role` TEXT NOT NULL, `token` TEXT, PRIMARY KEY(`id`))")
        // Room's bookkeeping table holds the identity hash that Room reads back on later opens to
        // detect a changed schema.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on a fixed id keeps a single row, so re-running creation overwrites
        // the stored hash instead of adding a second one.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '888b531ea640b3f07eb4d67c5dd6d664')")
      }

      // Room uses this for destructive rebuilds. It drops every entity table but leaves
      // room_master_table, which createAllTables then overwrites. A table added to createAllTables
      // must also be added here; otherwise IF NOT EXISTS would keep the old table and its rows
      // through the rebuild.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `videos`")
        connection.execSQL("DROP TABLE IF EXISTS `comments`")
        connection.execSQL("DROP TABLE IF EXISTS `marketplace_listings`")
        connection.execSQL("DROP TABLE IF EXISTS `lakes`")
        connection.execSQL("DROP TABLE IF EXISTS `fish_markets`")
        connection.execSQL("DROP TABLE IF EXISTS `messages`")
        connection.execSQL("DROP TABLE IF EXISTS `notifications`")
        connection.execSQL("DROP TABLE IF EXISTS `users`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Starts the invalidation tracker on this connection at every open; without it, writes would
      // not reach observers of the tables listed in createInvalidationTracker.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration and removes FTS sync triggers through Room's helper; no table
      // created in this file is an FTS table.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the on-disk schema table by table in a fixed order and returns on the first
      // mismatch, so a broken later table is only reported once the earlier ones pass. Each block
      // builds the expected TableInfo, reads the actual one with read, and compares them. A failed
      // result names the table, the entity class and both descriptions, and Room treats it as a
      // failed open.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        // The map is keyed by column name, and TableInfo equality compares these maps, so
        // insertion order does not matter but every name and attribute must match.
        val _columnsVideos: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The Column arguments are name, declared type, notNull, position in the primary key and
        // default value, followed by a source flag. id has position 1 and every other column has
        // 0, so id is the sole key column in each of the eight tables.
        _columnsVideos.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsVideos.put("userId", TableInfo.Column("userId", "INTEGER", true, 0, null, 1))
        _columnsVideos.put("username", TableInfo.Column("username", "TEXT", true, 0, null, 1))
        _columnsVideos.put("userAvatar", TableInfo.Column("userAvatar", "TEXT", true, 0, null, 1))
        _columnsVideos.put("userVerified", TableInfo.Column("userVerified", "INTEGER", true, 0,
            null, 1))
        _columnsVideos.put("title", TableInfo.Column("title", "TEXT", true, 0, null, 1))
        _columnsVideos.put("description", TableInfo.Column("description", "TEXT", true, 0, null, 1))
        _columnsVideos.put("fishType", TableInfo.Column("fishType", "TEXT", true, 0, null, 1))
        _columnsVideos.put("location", TableInfo.Column("location", "TEXT", true, 0, null, 1))
        _columnsVideos.put("tags", TableInfo.Column("tags", "TEXT", true, 0, null, 1))
        _columnsVideos.put("videoUrl", TableInfo.Column("videoUrl", "TEXT", true, 0, null, 1))
        _columnsVideos.put("thumbnail", TableInfo.Column("thumbnail", "TEXT", true, 0, null, 1))
        _columnsVideos.put("views", TableInfo.Column("views", "INTEGER", true, 0, null, 1))
        _columnsVideos.put("likes", TableInfo.Column("likes", "INTEGER", true, 0, null, 1))
        _columnsVideos.put("commentsCount", TableInfo.Column("commentsCount", "INTEGER", true, 0,
            null, 1))
        _columnsVideos.put("isLive", TableInfo.Column("isLive", "INTEGER", true, 0, null, 1))
        _columnsVideos.put("createdAt", TableInfo.Column("createdAt", "TEXT", true, 0, null, 1))
        _columnsVideos.put("isLiked", TableInfo.Column("isLiked", "INTEGER", true, 0, null, 1))
        _columnsVideos.put("isSaved", TableInfo.Column("isSaved", "INTEGER", true, 0, null, 1))
        _columnsVideos.put("isFollowing", TableInfo.Column("isFollowing", "INTEGER", true, 0, null,
            1))
        // Both sets are empty, so the table is expected to have no foreign keys and no indices,
        // matching its DDL, which declares neither.
        val _foreignKeysVideos: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVideos: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoVideos: TableInfo = TableInfo("videos", _columnsVideos, _foreignKeysVideos,
            _indicesVideos)
        // Reads the table as it exists on disk; a table that is missing reads back with no columns
        // and so fails the comparison.
        val _existingVideos: TableInfo = read(connection, "videos")
        if (!_infoVideos.equals(_existingVideos)) {
          // The message is "videos(com.tellemex.data.model.VideoPost)." followed by " Expected:"
          // with the expected TableInfo, then " Found:" with the disk version; trimMargin strips
          // everything up to each leading '|'.
          return RoomOpenDelegate.ValidationResult(false,
              """
              |videos(com.tellemex.data.model.VideoPost).
              | Expected:
              |""".trimMargin() + _infoVideos + """
              |
              | Found:
              |""".trimMargin() + _existingVideos)
        }
        // The same check runs for comments; its seven columns must match the AUTOINCREMENT table
        // created above, with id as the only key column.
        val _columnsComments: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsComments.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsComments.put("videoId", TableInfo.Column("videoId", "INTEGER", true, 0, null, 1))
        _columnsComments.put("userId", TableInfo.Column("userId", "INTEGER", true, 0, null, 1))
        _columnsComments.put("username", TableInfo.Column("username", "TEXT", true, 0, null, 1))
        _columnsComments.put("userAvatar", TableInfo.Column("userAvatar", "TEXT", true, 0, null, 1))
        _columnsComments.put("text", TableInfo.Column("text", "TEXT", true, 0, null, 1))
        _columnsComments.put("createdAt", TableInfo.Column("createdAt", "TEXT", true, 0, null, 1))
        val _foreignKeysComments: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesComments: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoComments: TableInfo = TableInfo("comments", _columnsComments, _foreignKeysComments,
            _indicesComments)
        val _existingComments: TableInfo = read(connection, "comments")
        if (!_infoComments.equals(_existingComments)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |comments(com.tellemex.data.model.VideoComment).
              | Expected:
              |""".trimMargin() + _infoComments + """
              |
              | Found:
              |""".trimMargin() + _existingComments)
        }
        // In marketplace_listings, price and rating are REAL, so declaring either as INTEGER in
        // the DDL would make this comparison fail.
        val _columnsMarketplaceListings: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMarketplaceListings.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsMarketplaceListings.put("userId", TableInfo.Column("userId", "INTEGER", true, 0,
            null, 1))
        _columnsMarketplaceListings.put("seller", TableInfo.Column("seller", "TEXT", true, 0, null,
            1))
        _columnsMarketplaceListings.put("location", TableInfo.Column("location", "TEXT", true, 0,
            null, 1))
        _columnsMarketplaceListings.put("title", TableInfo.Column("title", "TEXT", true, 0, null, 1))
        _columnsMarketplaceListings.put("price", TableInfo.Column("price", "REAL", true, 0, null, 1))
        _columnsMarketplaceListings.put("category", TableInfo.Column("category", "TEXT", true, 0,
            null, 1))
        _columnsMarketplaceListings.put("description", TableInfo.Column("description", "TEXT", true,
            0, null, 1))
        _columnsMarketplaceListings.put("image", TableInfo.Column("image", "TEXT", true, 0, null, 1))
        _columnsMarketplaceListings.put("additionalImages",
            TableInfo.Column("additionalImages", "TEXT", true, 0, null, 1))
        _columnsMarketplaceListings.put("buyNowUrl", TableInfo.Column("buyNowUrl", "TEXT", true, 0,
            null, 1))
        _columnsMarketplaceListings.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            1))
        _columnsMarketplaceListings.put("date", TableInfo.Column("date", "TEXT", true, 0, null, 1))
        _columnsMarketplaceListings.put("isSaved", TableInfo.Column("isSaved", "INTEGER", true, 0,
            null, 1))
        _columnsMarketplaceListings.put("rating", TableInfo.Column("rating", "REAL", true, 0, null,
            1))
        val _foreignKeysMarketplaceListings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMarketplaceListings: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMarketplaceListings: TableInfo = TableInfo("marketplace_listings",
            _columnsMarketplaceListings, _foreignKeysMarketplaceListings,
            _indicesMarketplaceListings)
        val _existingMarketplaceListings: TableInfo = read(connection, "marketplace_listings")
        if (!_infoMarketplaceListings.equals(_existingMarketplaceListings)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |marketplace_listings(com.tellemex.data.model.MarketplaceListing).
              | Expected:
              |""".trimMargin() + _infoMarketplaceListings + """
              |
              | Found:
              |""".trimMargin() + _existingMarketplaceListings)
        }
        val _columnsLakes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLakes.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsLakes.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsLakes.put("region", TableInfo.Column("region", "TEXT", true, 0, null, 1))
        _columnsLakes.put("address", TableInfo.Column("address", "TEXT", true, 0, null, 1))
        _columnsLakes.put("description", TableInfo.Column("description", "TEXT", true, 0, null, 1))
        _columnsLakes.put("fishSpecies", TableInfo.Column("fishSpecies", "TEXT", true, 0, null, 1))
        _columnsLakes.put("dayTicketPrice", TableInfo.Column("dayTicketPrice", "TEXT", true, 0, null,
            1))
        _columnsLakes.put("latitude", TableInfo.Column("latitude", "REAL", true, 0, null, 1))
        _columnsLakes.put("longitude", TableInfo.Column("longitude", "REAL", true, 0, null, 1))
        _columnsLakes.put("rating", TableInfo.Column("rating", "REAL", true, 0, null, 1))
        _columnsLakes.put("amenities", TableInfo.Column("amenities", "TEXT", true, 0, null, 1))
        _columnsLakes.put("imageUrl", TableInfo.Column("imageUrl", "TEXT", true, 0, null, 1))
        val _foreignKeysLakes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLakes: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLakes: TableInfo = TableInfo("lakes", _columnsLakes, _foreignKeysLakes, _indicesLakes)
        val _existingLakes: TableInfo = read(connection, "lakes")
        if (!_infoLakes.equals(_existingLakes)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |lakes(com.tellemex.data.model.LakeSpot).
              | Expected:
              |""".trimMargin() + _infoLakes + """
              |
              | Found:
              |""".trimMargin() + _existingLakes)
        }
        // fish_markets shares most columns with lakes but has specialty and openingHours instead
        // of fishSpecies, dayTicketPrice and amenities; the two tables are validated separately
        // and must not be merged.
        val _columnsFishMarkets: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFishMarkets.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsFishMarkets.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsFishMarkets.put("region", TableInfo.Column("region", "TEXT", true, 0, null, 1))
        _columnsFishMarkets.put("address", TableInfo.Column("address", "TEXT", true, 0, null, 1))
        _columnsFishMarkets.put("description", TableInfo.Column("description", "TEXT", true, 0, null,
            1))
        _columnsFishMarkets.put("specialty", TableInfo.Column("specialty", "TEXT", true, 0, null, 1))
        _columnsFishMarkets.put("openingHours", TableInfo.Column("openingHours", "TEXT", true, 0,
            null, 1))
        _columnsFishMarkets.put("latitude", TableInfo.Column("latitude", "REAL", true, 0, null, 1))
        _columnsFishMarkets.put("longitude", TableInfo.Column("longitude", "REAL", true, 0, null, 1))
        _columnsFishMarkets.put("rating", TableInfo.Column("rating", "REAL", true, 0, null, 1))
        _columnsFishMarkets.put("imageUrl", TableInfo.Column("imageUrl", "TEXT", true, 0, null, 1))
        val _foreignKeysFishMarkets: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFishMarkets: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFishMarkets: TableInfo = TableInfo("fish_markets", _columnsFishMarkets,
            _foreignKeysFishMarkets, _indicesFishMarkets)
        val _existingFishMarkets: TableInfo = read(connection, "fish_markets")
        if (!_infoFishMarkets.equals(_existingFishMarkets)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |fish_markets(com.tellemex.data.model.FishMarket).
              | Expected:
              |""".trimMargin() + _infoFishMarkets + """
              |
              | Found:
              |""".trimMargin() + _existingFishMarkets)
        }
        val _columnsMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMessages.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsMessages.put("conversationId", TableInfo.Column("conversationId", "TEXT", true, 0,
            null, 1))
        _columnsMessages.put("fromUserId", TableInfo.Column("fromUserId", "INTEGER", true, 0, null,
            1))
        _columnsMessages.put("fromUsername", TableInfo.Column("fromUsername", "TEXT", true, 0, null,
            1))
        _columnsMessages.put("fromAvatar", TableInfo.Column("fromAvatar", "TEXT", true, 0, null, 1))
        _columnsMessages.put("toUserId", TableInfo.Column("toUserId", "INTEGER", true, 0, null, 1))
        _columnsMessages.put("toUsername", TableInfo.Column("toUsername", "TEXT", true, 0, null, 1))
        _columnsMessages.put("message", TableInfo.Column("message", "TEXT", true, 0, null, 1))
        _columnsMessages.put("createdAt", TableInfo.Column("createdAt", "TEXT", true, 0, null, 1))
        _columnsMessages.put("isRead", TableInfo.Column("isRead", "INTEGER", true, 0, null, 1))
        // notNull is false for listingId and listingTitle, matching their nullable DDL; setting
        // either to true here without changing the table would make every existing database fail
        // validation.
        _columnsMessages.put("listingId", TableInfo.Column("listingId", "INTEGER", false, 0, null,
            1))
        _columnsMessages.put("listingTitle", TableInfo.Column("listingTitle", "TEXT", false, 0, null,
            1))
        val _foreignKeysMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMessages: TableInfo = TableInfo("messages", _columnsMessages, _foreignKeysMessages,
            _indicesMessages)
        val _existingMessages: TableInfo = read(connection, "messages")
        if (!_infoMessages.equals(_existingMessages)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |messages(com.tellemex.data.model.DirectMessage).
              | Expected:
              |""".trimMargin() + _infoMessages + """
              |
              | Found:
              |""".trimMargin() + _existingMessages)
        }
        // The notifications check follows the same pattern; its id is the AUTOINCREMENT key from
        // the DDL.
        val _columnsNotifications: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsNotifications.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsNotifications.put("title", TableInfo.Column("title", "TEXT", true, 0, null, 1))
        _columnsNotifications.put("message", TableInfo.Column("message", "TEXT", true, 0, null, 1))
        _columnsNotifications.put("type", TableInfo.Column("type", "TEXT", true, 0, null, 1))
        // relatedId is the only nullable column in notifications, so a notification row can be
        // stored without a related id.
        _columnsNotifications.put("relatedId", TableInfo.Column("relatedId", "INTEGER", false, 0,
            null, 1))
        _columnsNotifications.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null,
            1))
        _columnsNotifications.put("isRead", TableInfo.Column("isRead", "INTEGER", true, 0, null, 1))
        val _foreignKeysNotifications: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesNotifications: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoNotifications: TableInfo = TableInfo("notifications", _columnsNotifications,
            _foreignKeysNotifications, _indicesNotifications)
        val _existingNotifications: TableInfo = read(connection, "notifications")
        if (!_infoNotifications.equals(_existingNotifications)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |notifications(com.tellemex.data.model.FishTokNotification).
              | Expected:
              |""".trimMargin() + _infoNotifications + """
              |
              | Found:
              |""".trimMargin() + _existingNotifications)
        }
        // The users check is the last one; a mismatch here is reported only after all seven
        // earlier tables have matched.
        val _columnsUsers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsUsers.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsUsers.put("username", TableInfo.Column("username", "TEXT", true, 0, null, 1))
        _columnsUsers.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0, null, 1))
        _columnsUsers.put("email", TableInfo.Column("email", "TEXT", true, 0, null, 1))
        _columnsUsers.put("avatar", TableInfo.Column("avatar", "TEXT", true, 0, null, 1))
        _columnsUsers.put("coverImage", TableInfo.Column("coverImage", "TEXT", true, 0, null, 1))
        _columnsUsers.put("bio", TableInfo.Column("bio", "TEXT", true, 0, null, 1))
        _columnsUsers.put("followers", TableInfo.Column("followers", "INTEGER", true, 0, null, 1))
        _columnsUsers.put("following", TableInfo.Column("following", "INTEGER", true, 0, null, 1))
        _columnsUsers.put("verified", TableInfo.Column("verified", "INTEGER", true, 0, null, 1))
        _columnsUsers.put("role", TableInfo.Column("role", "TEXT", true, 0, null, 1))
        // token is nullable, with notNull false, matching the DDL, so a user row can be stored
        // without a token.
        _columnsUsers.put("token", TableInfo.Column("token", "TEXT", false, 0, null, 1))
        val _foreignKeysUsers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUsers: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoUsers: TableInfo = TableInfo("users", _columnsUsers, _foreignKeysUsers, _indicesUsers)
        val _existingUsers: TableInfo = read(connection, "users")
        if (!_infoUsers.equals(_existingUsers)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |users(com.tellemex.data.model.UserProfile).
              | Expected:
              |""".trimMargin() + _infoUsers + """
              |
              | Found:
              |""".trimMargin() + _existingUsers)
        }
        // This is reached only when all eight tables matched their expected descriptions.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }


  /**
   * There are no FTS shadow tables and no views, so both maps stay empty. The tracker watches the
   * eight listed tables, and a table left out of this list would never notify observers after
   * writes.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "videos", "comments",
        "marketplace_listings", "lakes", "fish_markets", "messages", "notifications", "users")
  }

  /**
   * Deletes all rows in the eight tables while keeping their schema and room_master_table. Passing
   * false tells performClear that the tables have no foreign keys, which matches the empty foreign
   * key sets validated above.
   */
  public override fun clearAllTables() {
    super.performClear(false, "videos", "comments", "marketplace_listings", "lakes", "fish_markets",
        "messages", "notifications", "users")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports; Room uses this
   * map to check that every required converter was supplied to the database builder.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(VideoDao::class, VideoDao_Impl.requiredConverters)
    _typeConvertersMap.put(CommentDao::class, CommentDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MarketplaceDao::class, MarketplaceDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(LocationDao::class, LocationDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MessageDao::class, MessageDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(NotificationDao::class, NotificationDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(UserDao::class, UserDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, so Room needs no spec instances from the builder.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so upgrades past version 3 get no automatic migrations from here and
   * rely on whatever migrations or fallback are set on the builder.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor reads its lazy field, so the first call constructs the DAO and later calls
   * return the same instance.
   */
  public override fun videoDao(): VideoDao = _videoDao.value

  public override fun commentDao(): CommentDao = _commentDao.value

  public override fun marketplaceDao(): MarketplaceDao = _marketplaceDao.value

  public override fun locationDao(): LocationDao = _locationDao.value

  public override fun messageDao(): MessageDao = _messageDao.value

  public override fun notificationDao(): NotificationDao = _notificationDao.value

  public override fun userDao(): UserDao = _userDao.value
}
