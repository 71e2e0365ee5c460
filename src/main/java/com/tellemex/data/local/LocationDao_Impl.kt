/*
 * Backs LocationDao with SQL on the lakes and fish_markets tables. Lakes are written through one
 * INSERT OR REPLACE adapter inside a write transaction, and both tables are read as Flows that
 * re-run their SELECT when that table changes. LakeSpot's two list fields, fishSpecies and
 * amenities, pass through the shared Converters instance: they are stored as JSON array text and
 * parsed back on every read. Each read maps columns by name, so a field added to LakeSpot or
 * FishMarket needs matching bind and read steps.
 */
package com.tellemex.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.tellemex.data.model.FishMarket
import com.tellemex.data.model.LakeSpot
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class LocationDao_Impl(
  __db: RoomDatabase,
) : LocationDao {
  private val __db: RoomDatabase

  /**
   * Converters has no fields, so this one instance serves every bind and every read.
   */
  private val __converters: Converters = Converters()

  private val __insertAdapterOfLakeSpot: EntityInsertAdapter<LakeSpot>
  init {
    this.__db = __db
    this.__insertAdapterOfLakeSpot = object : EntityInsertAdapter<LakeSpot>() {
      // Unlike the comment insert, the id is bound as given, with no nullif. A lake with id 0 is
      // stored under 0, and a second lake with id 0 replaces it.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `lakes` (`id`,`name`,`region`,`address`,`description`,`fishSpecies`,`dayTicketPrice`,`latitude`,`longitude`,`rating`,`amenities`,`imageUrl`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LakeSpot) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.region)
        statement.bindText(4, entity.address)
        statement.bindText(5, entity.description)
        // The list becomes JSON text, so listOf("Carp", "Tench, big") is stored as ["Carp","Tench,
        // big"] and the comma inside the second name survives.
        val _tmp: String = __converters.fromStringList(entity.fishSpecies)
        statement.bindText(6, _tmp)
        statement.bindText(7, entity.dayTicketPrice)
        // Coordinates and rating are bound as REAL values with no range check.
        statement.bindDouble(8, entity.latitude)
        statement.bindDouble(9, entity.longitude)
        statement.bindDouble(10, entity.rating)
        val _tmp_1: String = __converters.fromStringList(entity.amenities)
        statement.bindText(11, _tmp_1)
        statement.bindText(12, entity.imageUrl)
      }
    }
  }

  /**
   * The whole list is written in one transaction. Lakes in the list replace their stored rows by
   * id, and stored lakes whose ids are absent from the list stay in the table.
   */
  public override suspend fun insertLakes(lakes: List<LakeSpot>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLakeSpot.insert(_connection, lakes)
  }

  public override fun getAllLakes(): Flow<List<LakeSpot>> {
    val _sql: String = "SELECT * FROM lakes"
    // Only the lakes table is watched, so changes to fish_markets never re-run this query.
    return createFlow(__db, false, arrayOf("lakes")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfRegion: Int = getColumnIndexOrThrow(_stmt, "region")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfFishSpecies: Int = getColumnIndexOrThrow(_stmt, "fishSpecies")
        val _columnIndexOfDayTicketPrice: Int = getColumnIndexOrThrow(_stmt, "dayTicketPrice")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfAmenities: Int = getColumnIndexOrThrow(_stmt, "amenities")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _result: MutableList<LakeSpot> = mutableListOf()
        while (_stmt.step()) {
          val _item: LakeSpot
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpRegion: String
          _tmpRegion = _stmt.getText(_columnIndexOfRegion)
          val _tmpAddress: String
          _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpFishSpecies: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfFishSpecies)
          // The stored text is parsed back into a list; text that is not a JSON array makes
          // JSONArray throw out of the query.
          _tmpFishSpecies = __converters.toStringList(_tmp)
          val _tmpDayTicketPrice: String
          _tmpDayTicketPrice = _stmt.getText(_columnIndexOfDayTicketPrice)
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpRating: Double
          _tmpRating = _stmt.getDouble(_columnIndexOfRating)
          val _tmpAmenities: List<String>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfAmenities)
          _tmpAmenities = __converters.toStringList(_tmp_1)
          val _tmpImageUrl: String
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          // Arguments follow LakeSpot's constructor order, so two swapped String fields would
          // still compile but fill the wrong properties.
          _item = LakeSpot(_tmpId, _tmpName, _tmpRegion, _tmpAddress, _tmpDescription,
              _tmpFishSpecies, _tmpDayTicketPrice, _tmpLatitude, _tmpLongitude, _tmpRating,
              _tmpAmenities, _tmpImageUrl)
          _result.add(_item)
        }
        // An empty lakes table yields an empty list.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getAllMarkets(): Flow<List<FishMarket>> {
    val _sql: String = "SELECT * FROM fish_markets"
    // This DAO has no write for fish_markets, and this flow re-runs only when the fish_markets
    // table changes.
    return createFlow(__db, false, arrayOf("fish_markets")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfRegion: Int = getColumnIndexOrThrow(_stmt, "region")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfSpecialty: Int = getColumnIndexOrThrow(_stmt, "specialty")
        val _columnIndexOfOpeningHours: Int = getColumnIndexOrThrow(_stmt, "openingHours")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _result: MutableList<FishMarket> = mutableListOf()
        while (_stmt.step()) {
          val _item: FishMarket
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpRegion: String
          _tmpRegion = _stmt.getText(_columnIndexOfRegion)
          val _tmpAddress: String
          _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpSpecialty: String
          _tmpSpecialty = _stmt.getText(_columnIndexOfSpecialty)
          val _tmpOpeningHours: String
          _tmpOpeningHours = _stmt.getText(_columnIndexOfOpeningHours)
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpRating: Double
          _tmpRating = _stmt.getDouble(_columnIndexOfRating)
          val _tmpImageUrl: String
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          // FishMarket has no list fields, so no converter is used for these rows.
          _item = FishMarket(_tmpId, _tmpName, _tmpRegion, _tmpAddress, _tmpDescription,
              _tmpSpecialty, _tmpOpeningHours, _tmpLatitude, _tmpLongitude, _tmpRating,
              _tmpImageUrl)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No converter classes are listed; the Converters instance is created directly in this class.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
