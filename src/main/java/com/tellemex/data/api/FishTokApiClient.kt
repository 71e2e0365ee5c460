package com.tellemex.data.api

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.tellemex.data.model.LakeSpot
import com.tellemex.data.model.MarketplaceListing
import com.tellemex.data.model.UserProfile
import com.tellemex.data.model.VideoComment
import com.tellemex.data.model.VideoPost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * The shared client of the FishTok API at [FishTokUrlHelper.BASE_API_URL]: Retrofit with Moshi for
 * [apiService], and plain OkHttp requests parsed by [FishTokRawJsonParser] for the direct calls.
 * Every request carries the signed-in session's bearer token.
 */
object FishTokApiClient {

    @Volatile
    @JvmField
    var authToken: String? = null

    /**
     * The one client behind both apiService and the direct calls, so both paths share the auth
     * header, connection pool and dispatcher.
     */
    val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val token = authToken
            // A null or blank token sends the request with no Authorization header, so calls made
            // before sign-in still go out.
            val request = if (token.isNullOrBlank()) chain.request()
            else chain.request().newBuilder().header("Authorization", "Bearer $token").build()
            chain.proceed(request)
        }
        .build()

    /**
     * KotlinJsonAdapterFactory builds adapters for Kotlin classes by reflection, honouring their
     * nullability and default values.
     */
    private val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    /**
     * Built on okHttpClient, so Retrofit calls pass through the same token interceptor.
     */
    val apiService: FishTokApiService = Retrofit.Builder()
        .baseUrl(FishTokUrlHelper.BASE_API_URL)
        .client(okHttpClient)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()
        .create(FishTokApiService::class.java)

    /** GET videos.php?action=list&limit=50, as [FishTokApiService.getVideos]. */
    suspend fun fetchVideosDirect(): List<VideoPost> =
        FishTokRawJsonParser.parseVideos(get("videos.php?action=list&limit=50"))

    /** GET videos.php?action=comments&id=[videoId], as [FishTokApiService.getComments]. */
    suspend fun fetchCommentsDirect(videoId: Int): List<VideoComment> =
        FishTokRawJsonParser.parseComments(get("videos.php?action=comments&id=$videoId"), videoId)

    /** GET marketplace.php?action=get-listings&category=all, as [FishTokApiService.getMarketplaceListings]. */
    suspend fun fetchMarketplaceDirect(): List<MarketplaceListing> =
        FishTokRawJsonParser.parseMarketplace(get("marketplace.php?action=get-listings&category=all"))

    /** GET lakes.php?action=list (FishTokApiService has no lakes call). */
    suspend fun fetchLakesDirect(): List<LakeSpot> =
        FishTokRawJsonParser.parseLakes(get("lakes.php?action=list"))

    /** GET users.php?action=top&limit=30, as [FishTokApiService.getTopCreators]. */
    suspend fun fetchUsersDirect(): List<UserProfile> =
        FishTokRawJsonParser.parseUsers(get("users.php?action=top&limit=30"))

    /**
     * POST auth.php?action=login with the fields of [FishTokApiService.loginForm] as JSON, the
     * identifier standing for both username and email; null when the login is refused.
     */
    suspend fun loginDirect(identifier: String, password: String): UserProfile? {
        // The server receives the same value under both "username" and "email".
        val body = JSONObject().put("username", identifier).put("email", identifier).put("password", password)
        // A network failure or a non-2xx status is treated the same as a refused login.
        val response = post("auth.php?action=login", body) ?: return null
        if (!isAccepted(response)) return null
        return FishTokRawJsonParser.parseAuthResponse(response)
    }

    /**
     * POST messages.php?action=send with the payload of [FishTokApiService.sendMessage]; true when
     * the server accepted the message.
     */
    suspend fun sendMessageDirect(
        fromUserId: Int,
        toUserId: Int,
        text: String,
        listingId: Int?,
        listingTitle: String?
    ): Boolean {
        // A missing listing is sent as id 0 and an empty title, never as JSON null.
        val body = JSONObject()
            .put("from_user_id", fromUserId)
            .put("to_user_id", toUserId)
            .put("message", text)
            .put("listing_id", listingId ?: 0)
            .put("listing_title", listingTitle ?: "")
        // A network failure or a non-2xx status counts as not sent.
        val response = post("messages.php?action=send", body) ?: return false
        return isAccepted(response)
    }

    /**
     * A body without a "success" flag counts as accepted; only an explicit false refuses it.
     */
    private fun isAccepted(body: String): Boolean =
        runCatching { JSONObject(body).optBoolean("success", true) }.getOrDefault(false)

    /**
     * The endpoint, query string included, is appended to BASE_API_URL verbatim, with no encoding.
     */
    private suspend fun get(endpoint: String): String? =
        execute(Request.Builder().url(FishTokUrlHelper.BASE_API_URL + endpoint).build())

    private suspend fun post(endpoint: String, body: JSONObject): String? =
        execute(
            Request.Builder().url(FishTokUrlHelper.BASE_API_URL + endpoint)
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
        )

    /**
     * The body of a 2xx response; null for any other status or a network failure.
     */
    private suspend fun execute(request: Request): String? = withContext(Dispatchers.IO) {
        // Runs on Dispatchers.IO because execute() blocks the calling thread until the response
        // arrives.
        try {
            // use closes the response, which releases its connection, after the body has been read
            // into a String.
            okHttpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) response.body?.string() else null
            }
        } catch (e: Exception) {
            // Every exception, including an unreadable body, ends as null, so callers cannot tell
            // a failure from a non-2xx reply.
            null
        }
    }
}
