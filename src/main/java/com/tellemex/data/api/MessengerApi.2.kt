package com.tellemex.data.api

import org.json.JSONArray
import org.json.JSONObject

/**
 * Missing key yields an empty list; non-object array entries are skipped.
 */
fun JSONObject.rows(key: String): List<JSONObject> {
    val items = optJSONArray(key) ?: JSONArray()
    return (0 until items.length()).mapNotNull { items.optJSONObject(it) }
}
