/*
 * Holds server settings read from JSON, with each property mapped to a snake_case key through
 * Moshi's @Json annotation.
 */
package com.tellemex.data.model

import com.squareup.moshi.Json

/**
 * Every property has a default, so ServerConfig() can be built with no arguments.
 */
data class ServerConfig(
    @Json(name = "app_name")
    val appName: String = "FishTok",

    @Json(name = "server_status")
    val serverStatus: String = "online",

    @Json(name = "api_version")
    val apiVersion: String = "2.0",

    @Json(name = "environment")
    val environment: String = "production",

    @Json(name = "base_url")
    val baseUrl: String = "https://api-host.example"
)
