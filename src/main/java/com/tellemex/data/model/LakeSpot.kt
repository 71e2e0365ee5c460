/*
 * Record of one lake spot, with coordinates, lists of fish species and amenities, and a day-ticket
 * price kept as text rather than a number.
 */
package com.tellemex.data.model

data class LakeSpot(
    val id: Int,
    val name: String,
    val region: String,
    val address: String,
    val description: String,
    val fishSpecies: List<String>,
    val dayTicketPrice: String,
    val latitude: Double,
    val longitude: Double,
    val rating: Double,
    val amenities: List<String>,
    val imageUrl: String
)
