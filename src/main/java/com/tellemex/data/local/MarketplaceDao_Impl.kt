package com.tellemex.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.tellemex.data.model.MarketplaceListing

import javax.`annotation`.processing.Generated

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress("ktlint:standard:max-line-length", "ktlint:standard:filename")
@Generated(value = ["androidx.room.RoomProcessor"])
@SuppressWarnings(value = ["unchecked", "deprecation", "removal"])
public class MarketplaceDao_Impl(
    __db: RoomDatabase,
) : MarketplaceDao {
    private val __db: RoomDatabase

    private val __converters: Converters = Converters()

    private val __insertAdapterOfMarketplaceListing: EntityInsertAdapter<MarketplaceListing>

    private val __updateAdapterOfMarketplaceListing: EntityDeleteOrUpdateAdapter<MarketplaceListing>
    init {
        this.__db = __db
        this.__insertAdapterOfMarketplaceListing = object : EntityInsertAdapter<MarketplaceListing>() {
            protected override fun createQuery(): String = "INSERT OR REPLACE INTO `marketplace_listings` (`id`,`userId`,`seller`,`location`,`title`,`price`,`category`,`description`,`image`,`additionalImages`,`buyNowUrl`,`status`,`date`,`isSaved`,`rating`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: MarketplaceListing) {
                statement.bindLong(1, entity.id.toLong())
                statement.bindLong(2, entity.userId.toLong())
                statement.bindText(3, entity.seller)
                statement.bindText(4, entity.location)
                statement.bindText(5, entity.title)
                statement.bindDouble(6, entity.price)
                statement.bindText(7, entity.category)
                statement.bindText(8, entity.description)
                statement.bindText(9, entity.image)
                val _tmp: String = __converters.fromStringList(entity.additionalImages)
                statement.bindText(10, _tmp)
                statement.bindText(11, entity.buyNowUrl)
                statement.bindText(12, entity.status)
                statement.bindText(13, entity.date)
                val _tmp_1: Int = if (entity.isSaved) 1 else 0
                statement.bindLong(14, _tmp_1.toLong())
                statement.bindDouble(15, entity.rating)
            }
        }
        this.__updateAdapterOfMarketplaceListing = object : EntityDeleteOrUpdateAdapter<MarketplaceListing>() {
            protected override fun createQuery(): String = "UPDATE OR ABORT `marketplace_listings` SET `id` = ?,`userId` = ?,`seller` = ?,`location` = ?,`title` = ?,`price` = ?,`category` = ?,`description` = ?,`image` = ?,`additionalImages` = ?,`buyNowUrl` = ?,`status` = ?,`date` = ?,`isSaved` = ?,`rating` = ? WHERE `id` = ?"

            protected override fun bind(statement: SQLiteStatement, entity: MarketplaceListing) {
                statement.bindLong(1, entity.id.toLong())
                statement.bindLong(2, entity.userId.toLong())
                statement.bindText(3, entity.seller)
                statement.bindText(4, entity.location)
                statement.bindText(5, entity.title)
                statement.bindDouble(6, entity.price)
                statement.bindText(7, entity.category)
                statement.bindText(8, entity.description)
                statement.bindText(9, entity.image)
                val _tmp: String = __converters.fromStringList(entity.additionalImages)
                statement.bindText(10, _tmp)
                statement.bindText(11, entity.buyNowUrl)
                statement.bindText(12, entity.status)
                statement.bindText(13, entity.date)
                val _tmp_1: Int = if (entity.isSaved) 1 else 0
                statement.bindLong(14, _tmp_1.toLong())
                statement.bindDouble(15, entity.rating)
                statement.bindLong(16, entity.id.toLong())
            }
        }
    }

    public override suspend fun insertListings(listings: List<MarketplaceListing>): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfMarketplaceListing.insert(_connection, listings)
    }

    public override suspend fun insertListing(listing: MarketplaceListing): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfMarketplaceListing.insert(_connection, listing)
    }

    public override suspend fun updateListing(listing: MarketplaceListing): Unit = performSuspending(__db, false, true) { _connection ->
        __updateAdapterOfMarketplaceListing.handle(_connection, listing)
    }

    public override fun getAllListings(): Flow<List<MarketplaceListing>> {
        val _sql: String = "SELECT * FROM marketplace_listings ORDER BY id DESC"
        return createFlow(__db, false, arrayOf("marketplace_listings")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
                val _columnIndexOfSeller: Int = getColumnIndexOrThrow(_stmt, "seller")
                val _columnIndexOfLocation: Int = getColumnIndexOrThrow(_stmt, "location")
                val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
                val _columnIndexOfPrice: Int = getColumnIndexOrThrow(_stmt, "price")
                val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
                val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
                val _columnIndexOfImage: Int = getColumnIndexOrThrow(_stmt, "image")
                val _columnIndexOfAdditionalImages: Int = getColumnIndexOrThrow(_stmt, "additionalImages")
                val _columnIndexOfBuyNowUrl: Int = getColumnIndexOrThrow(_stmt, "buyNowUrl")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
                val _columnIndexOfIsSaved: Int = getColumnIndexOrThrow(_stmt, "isSaved")
                val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
                val _result: MutableList<MarketplaceListing> = mutableListOf()
                while (_stmt.step()) {
                    val _item: MarketplaceListing
                    val _tmpId: Int
                    _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
                    val _tmpUserId: Int
                    _tmpUserId = _stmt.getLong(_columnIndexOfUserId).toInt()
                    val _tmpSeller: String
                    _tmpSeller = _stmt.getText(_columnIndexOfSeller)
                    val _tmpLocation: String
                    _tmpLocation = _stmt.getText(_columnIndexOfLocation)
                    val _tmpTitle: String
                    _tmpTitle = _stmt.getText(_columnIndexOfTitle)
                    val _tmpPrice: Double
                    _tmpPrice = _stmt.getDouble(_columnIndexOfPrice)
                    val _tmpCategory: String
                    _tmpCategory = _stmt.getText(_columnIndexOfCategory)
                    val _tmpDescription: String
                    _tmpDescription = _stmt.getText(_columnIndexOfDescription)
                    val _tmpImage: String
                    _tmpImage = _stmt.getText(_columnIndexOfImage)
                    val _tmpAdditionalImages: List<String>
                    val _tmp: String
                    _tmp = _stmt.getText(_columnIndexOfAdditionalImages)
                    _tmpAdditionalImages = __converters.toStringList(_tmp)
                    val _tmpBuyNowUrl: String
                    _tmpBuyNowUrl = _stmt.getText(_columnIndexOfBuyNowUrl)
                    val _tmpStatus: String
                    _tmpStatus = _stmt.getText(_columnIndexOfStatus)
                    val _tmpDate: String
                    _tmpDate = _stmt.getText(_columnIndexOfDate)
                    val _tmpIsSaved: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfIsSaved).toInt()
                    _tmpIsSaved = _tmp_1 != 0
                    val _tmpRating: Double
                    _tmpRating = _stmt.getDouble(_columnIndexOfRating)
                    _item = MarketplaceListing(_tmpId,_tmpUserId,_tmpSeller,_tmpLocation,_tmpTitle,_tmpPrice,_tmpCategory,_tmpDescription,_tmpImage,_tmpAdditionalImages,_tmpBuyNowUrl,_tmpStatus,_tmpDate,_tmpIsSaved,_tmpRating)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    public override suspend fun deleteListingById(id: Int): Unit = performSuspending(__db, false, true) { _connection ->
        val _sql: String = "DELETE FROM marketplace_listings WHERE id = ?"
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
            val _argIndex: Int = 1
            _stmt.bindLong(_argIndex, id.toLong())
            _stmt.step()
        } finally {
            _stmt.close()
        }
    }

    public override suspend fun clearAllListings(): Unit = performSuspending(__db, false, true) { _connection ->
        val _sql: String = "DELETE FROM marketplace_listings"
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
            _stmt.step()
        } finally {
            _stmt.close()
        }
    }

    public companion object {
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
