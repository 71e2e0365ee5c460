/*
 * Wraps the authenticated HTTP calls for chat JSON endpoints and voice notes, all run on the IO
 * dispatcher and all reading the bearer token from the shared API client. JSON reads are written
 * to the offline cache keyed by endpoint and token, and are served from it when the network fails.
 * After each response the token is compared with the one sent, so a sign-out or account switch
 * during a call throws instead of returning the other session's data. The rows helper pulls object
 * lists out of the returned JSON.
 */
package com.tellemex.data.api

import com.tellemex.data.local.OfflineChatCache
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object MessengerApi {
    /**
     * Reuses the shared OkHttp configuration but with its interceptor list emptied, so the shared
     * client's application interceptors do not run for these calls.
     */
    private val client = FishTokApiClient.okHttpClient.newBuilder().apply { interceptors().clear() }.build()
    /**
     * Returns null with no signed-in token; otherwise reads the cached copy stored under this
     * endpoint and token.
     */
    suspend fun cached(endpoint: String) = withContext(Dispatchers.IO) { FishTokApiClient.authToken?.let { OfflineChatCache.read(endpoint, it) } }
    /**
     * A null body sends a GET; any body is posted as JSON.
     */
    suspend fun request(endpoint: String, body: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
        val token = FishTokApiClient.authToken ?: throw IllegalStateException("Please sign in again.")
        val builder = Request.Builder().url("https://messenger.example/api/$endpoint").header("Authorization", "Bearer $token")
        body?.let { builder.post(it.toString().toRequestBody("application/json".toMediaType())) }
        try {
            client.newCall(builder.build()).execute().use { response ->
                if (FishTokApiClient.authToken != token) throw IllegalStateException("Your session changed. Please try again.")
                val json = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrNull()
                // 401 also drops the token, while 403 and 404 only clear the cache; all three
                // throw MessengerAccessException rather than falling back to cached data.
                if (response.code in listOf(401, 403, 404)) {
                    if (response.code == 401) FishTokApiClient.authToken = null
                    OfflineChatCache.clear()
                    throw MessengerAccessException(response.code, if (response.code == 401) "Your session expired. Please sign out and sign in again." else "This conversation is no longer available.")
                }
                // Success needs both a 2xx code and "success": true, so a 200 with unparseable
                // JSON still fails, using the server's error text when present.
                if (!response.isSuccessful || json?.optBoolean("success") != true)
                    throw IllegalStateException(json?.optString("error")?.takeIf { it.isNotBlank() } ?: "Unable to reach Messenger (${response.code}). Please try again.")
                // Only successful reads are cached, so the IOException fallback below can serve
                // them later.
                if (body == null) OfflineChatCache.write(endpoint, token, json)
                json
            }
        } catch (e: IOException) {
            // Network failure: fall back to the offline copy of read-only requests
            currentCoroutineContext().ensureActive()
            // Only GET requests fall back to the cache, and only while the same token is still
            // signed in; writes always rethrow the network error. The copy is marked "offline".
            if (body == null && FishTokApiClient.authToken == token) OfflineChatCache.read(endpoint, token)?.let { return@withContext it.put("offline", true) }
            throw e
        }
    }

    suspend fun uploadVoice(file: File, peerId: Int) = withContext(Dispatchers.IO) {
        val token = FishTokApiClient.authToken ?: throw IllegalStateException("Please sign in again.")
        // Client id is derived from the file name so retries of the same recording share it
        val clientId = MessageDigest.getInstance("SHA-256").digest(file.name.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }.take(32)
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("client_id", clientId)
            .addFormDataPart(if (peerId < 0) "group_id" else "to_user_id", abs(peerId).toString())
            .addFormDataPart("voice", "voice.m4a", file.asRequestBody("audio/mp4".toMediaType())).build()
        val request = Request.Builder().url("https://messenger.example/api/voice.php").header("Authorization", "Bearer $token").post(body).build()
        client.newCall(request).execute().use { response ->
            if (FishTokApiClient.authToken != token) throw IllegalStateException("Your session changed.")
            val json = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrNull()
            if (!response.isSuccessful || json?.optBoolean("success") != true) throw IllegalStateException(json?.optString("error")?.takeIf { it.isNotBlank() } ?: "Voice upload failed (HTTP ${response.code}). Please retry.")
        }
    }

    suspend fun downloadVoice(id: String, file: File) = withContext(Dispatchers.IO) {
        // Only 32 lowercase hex characters are accepted, so nothing else reaches the query string;
        // otherwise require throws IllegalArgumentException.
        require(id.matches(Regex("[a-f0-9]{32}")))
        val token = FishTokApiClient.authToken ?: throw IllegalStateException("Please sign in again.")
        val request = Request.Builder().url("https://messenger.example/api/voice.php?id=$id").header("Authorization", "Bearer $token").build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("Voice note unavailable (${response.code}).")
            // The content type is checked before any bytes are written to the file.
            if (response.header("Content-Type")?.startsWith("audio/mp4") != true) throw IllegalStateException("Invalid voice response.")
            var total = 0
            response.body?.byteStream()?.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    // Copies in chunks of up to 8192 bytes, checking cancellation on each pass.
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // The running total caps the download at 5,000,000 bytes; one more byte
                        // throws.
                        if (total > 5_000_000) throw IllegalStateException("Voice note too large.")
                        output.write(buffer, 0, read)
                    }
                }
            } ?: throw IllegalStateException("Empty voice note")
            check(FishTokApiClient.authToken == token) { "Your session changed." }
            // An MP4 container carries the "ftyp" box type at bytes 4..7
            val header = ByteArray(12)
            // One read fills the header; fewer than 12 bytes read counts as invalid.
            val read = file.inputStream().use { it.read(header) }
            val valid = read == 12 && String(header, 4, 4, Charsets.US_ASCII) == "ftyp"
            if (!valid) throw IllegalStateException("The server returned an invalid audio file. Please report this download error.")
        }
    }
}

/**
 * A missing key or non-array value yields an empty list, and non-object elements are skipped, so
 * [{"a":1}, 5] gives one row.
 */
fun JSONObject.rows(key: String): List<JSONObject> {
    val items = optJSONArray(key) ?: JSONArray()
    return (0 until items.length()).mapNotNull { items.optJSONObject(it) }
}
