/*
 * Immutable record of one fish market, giving its location as latitude and longitude plus a
 * numeric rating.
 */
package com.tellemex.data.model

data class FishMarket(
    val id: Int,
    val name: String,
    val region: String,
    val address: String,
    val description: String,
    val specialty: String,
    val openingHours: String,
    val latitude: Double,
    val longitude: Double,
    val rating: Double,
    val imageUrl: String
)
