package com.tellemex.data.local

import androidx.room.TypeConverter
import org.json.JSONArray

/**
 * Stores a list of strings in one TEXT column as a JSON array, so items may hold commas.
 */
class Converters {
    /**
     * An empty list is stored as "[]", not as an empty string.
     */
    @TypeConverter
    fun fromStringList(value: List<String>): String = JSONArray(value).toString()

    @TypeConverter
    fun toStringList(value: String): List<String> {
        // Throws JSONException when the stored text is not a JSON array.
        val array = JSONArray(value)
        return (0 until array.length()).map { array.getString(it) }
    }
}
