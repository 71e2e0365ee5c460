/*
 * Declares the Retrofit contract for the app's PHP backend. Each suspend method is one HTTP call
 * to a script path resolved against the client's base URL. It returns the raw Response, so callers
 * check the status and a possibly null body themselves. Many methods share a script and differ
 * only in the action query value, which is either fixed in the path string or given as a defaulted
 * parameter. Payloads go out as converter-serialized maps or objects, as URL-encoded form fields,
 * or as a multipart part, depending on what each script reads.
 */
package com.tellemex.data.api

import com.tellemex.data.model.CallSession
import com.tellemex.data.model.MarketplaceListing
import com.tellemex.data.model.ServerConfig
import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Retrofit builds the implementation at runtime from these annotations. Non-2xx statuses come back
 * inside Response instead of as exceptions, but network failures can still throw from the suspend
 * call.
 */
interface FishTokApiService {

    // ── Config ──────────────────────────────────────────────────────────────

    @GET("config.php")
    suspend fun getServerConfig(): Response<ServerConfig>

    /**
     * The reply is an untyped map, so callers cast each value by key according to what the
     * converter produced for it.
     */
    @GET("config.env.php")
    suspend fun getEnvConfig(): Response<Map<String, Any>>

    // ── Auth ─────────────────────────────────────────────────────────────────

    @POST("auth.php?action=login")
    suspend fun login(@Body credentials: Map<String, String>): Response<AuthResponse>

    @POST("auth.php?action=register")
    suspend fun register(@Body registerData: Map<String, String>): Response<AuthResponse>

    /**
     * Hits the same login action as login, but as form fields instead of a converted body. Both
     * username and email are non-null and always sent, so a caller holding only one must still
     * pass a string for the other.
     */
    @FormUrlEncoded
    @POST("auth.php?action=login")
    suspend fun loginForm(
        @Field("username") username: String,
        @Field("email") email: String,
        @Field("password") password: String
    ): Response<AuthResponse>

    /**
     * Form-encoded counterpart of register that adds display_name. All four fields are non-null,
     * so every one is always sent.
     */
    @FormUrlEncoded
    @POST("auth.php?action=register")
    suspend fun registerForm(
        @Field("username") username: String,
        @Field("email") email: String,
        @Field("password") password: String,
        @Field("display_name") displayName: String
    ): Response<AuthResponse>

    /**
     * Has no user argument, so the server must identify the caller from request data outside this
     * method's parameters.
     */
    @GET("auth.php?action=me")
    suspend fun getCurrentUser(): Response<AuthResponse>

    @POST("auth.php?action=update_profile")
    suspend fun updateProfile(@Body profileData: Map<String, String>): Response<AuthResponse>

    // ── Videos ────────────────────────────────────────────────────────────────

    @GET("videos.php")
    suspend fun getVideos(
        @Query("action") action: String = "list",
        @Query("limit") limit: Int = 30,
        @Query("tag") tag: String? = null,
        @Query("fish_type") fishType: String? = null,
        @Query("search") search: String? = null
    ): Response<VideosResponse>

    /**
     * Like the other videos.php methods, the action default selects the server branch. Passing
     * another value would call a different action while still parsing the reply as this method's
     * response type.
     */
    @GET("videos.php")
    suspend fun getComments(
        @Query("action") action: String = "comments",
        @Query("id") videoId: Int
    ): Response<CommentsResponse>

    /**
     * Returns only ids, not full video objects, and takes no user argument.
     */
    @GET("videos.php")
    suspend fun getSavedVideoIds(
        @Query("action") action: String = "saved"
    ): Response<VideoIdsResponse>

    @GET("videos.php")
    suspend fun getLikedVideoIds(
        @Query("action") action: String = "liked"
    ): Response<VideoIdsResponse>

    @GET("videos.php")
    suspend fun getCategories(
        @Query("action") action: String = "categories"
    ): Response<CategoriesResponse>

    /**
     * The limit is always sent, as 10 unless the caller overrides it.
     */
    @GET("videos.php")
    suspend fun getTrendingTags(
        @Query("action") action: String = "tags",
        @Query("limit") limit: Int = 10
    ): Response<TagsResponse>

    /**
     * Has no body: both the action and the video id travel in the query string.
     */
    @POST("videos.php")
    suspend fun likeVideo(
        @Query("action") action: String = "like",
        @Query("id") videoId: Int
    ): Response<GenericApiResponse>

    /**
     * The id goes in the query string while the comment content goes in the converted body map.
     */
    @POST("videos.php")
    suspend fun postComment(
        @Query("action") action: String = "comment",
        @Query("id") videoId: Int,
        @Body body: Map<String, String>
    ): Response<GenericApiResponse>

    @POST("videos.php")
    suspend fun toggleBookmark(
        @Query("action") action: String = "bookmark",
        @Query("id") videoId: Int
    ): Response<GenericApiResponse>

    @POST("videos.php")
    suspend fun createVideo(
        @Query("action") action: String = "create",
        @Body videoPayload: Map<String, @JvmSuppressWildcards Any>
    ): Response<GenericApiResponse>

    @POST("videos.php")
    suspend fun deleteVideo(
        @Query("action") action: String = "delete",
        @Query("id") videoId: Int
    ): Response<GenericApiResponse>

    @Multipart
    @POST("videos.php")
    suspend fun uploadVideoFile(
        @Query("action") action: String = "upload",
        @Part video: MultipartBody.Part
    ): Response<VideoUploadResponse>

    // ── Live ──────────────────────────────────────────────────────────────────

    @GET("live.php")
    suspend fun getLiveStreams(
        @Query("action") action: String = "list"
    ): Response<LiveStreamsResponse>

    @POST("live.php?action=start")
    suspend fun startLiveStream(
        @Body streamData: Map<String, String>
    ): Response<LiveStartResponse>

    /**
     * The stream id is sent under the form name video_id, while the extend calls below send it as
     * stream_id.
     */
    @FormUrlEncoded
    @POST("live.php?action=end")
    suspend fun endLiveStream(
        @Field("video_id") streamId: Int,
        @Field("viewers_peak") viewersPeak: Int
    ): Response<GenericApiResponse>

    /**
     * Extends the broadcaster's stream by a minute; the reply carries "duration_seconds".
     */
    @FormUrlEncoded
    @POST("live.php?action=extend")
    suspend fun extendLiveStream(
        @Field("stream_id") streamId: Int
    ): Response<Map<String, Any>>

    /**
     * Uses the same stream_id field as extendLiveStream, but the reply is parsed as
     * GenericApiResponse instead of a raw map.
     */
    @FormUrlEncoded
    @POST("live.php?action=viewer-extend")
    suspend fun extendLiveViewer(
        @Field("stream_id") streamId: Int
    ): Response<GenericApiResponse>

    /**
     * The request map is serialized as the body; the token comes back in LiveKitTokenResponse.
     */
    @POST("livekit-token.php")
    suspend fun getLiveKitToken(
        @Body request: Map<String, String>
    ): Response<LiveKitTokenResponse>

    // ── Calls ─────────────────────────────────────────────────────────────────

    @POST("calls.php?action=initiate")
    suspend fun initiateCall(
        @Body callPayload: CallInitiateRequest
    ): Response<CallResponse>

    /**
     * The reply is a bare JSON array parsed straight into a list, with no wrapper object.
     */
    @GET("calls.php?action=active")
    suspend fun getActiveCalls(): Response<List<CallSession>>

    @POST("calls.php?action=answer")
    suspend fun answerCall(
        @Body callPayload: Map<String, String>
    ): Response<CallResponse>

    @POST("calls.php?action=end")
    suspend fun endCall(
        @Body payload: Map<String, String>
    ): Response<GenericApiResponse>

    /**
     * The call id is a String here, unlike the Int ids used by the other scripts.
     */
    @GET("calls.php?action=check-status")
    suspend fun getCallStatus(
        @Query("call_id") callId: String
    ): Response<CallStatusResponse>

    // ── Messages ──────────────────────────────────────────────────────────────

    @GET("messages.php")
    suspend fun getInbox(
        @Query("action") action: String = "inbox"
    ): Response<MessagesResponse>

    /**
     * Takes Any values for the same wildcard reason as createVideo.
     */
    @POST("messages.php?action=send")
    suspend fun sendMessage(
        @Body messagePayload: Map<String, @JvmSuppressWildcards Any>
    ): Response<GenericApiResponse>

    // ── Users ─────────────────────────────────────────────────────────────────

    @GET("users.php")
    suspend fun getAllUsers(
        @Query("action") action: String = "list",
        @Query("limit") limit: Int = 50
    ): Response<UsersResponse>

    /**
     * Retrofit omits a query parameter whose value is null. A lookup therefore sends only
     * username, only id, or both. If both are null, only action=profile is sent.
     */
    @GET("users.php")
    suspend fun getUserProfile(
        @Query("action")   action:   String  = "profile",
        @Query("username") username: String? = null,
        @Query("id")       id:       Int?     = null
    ): Response<UserProfileResponse>

    @GET("users.php")
    suspend fun getFollowerUsers(
        @Query("action") action: String = "followers"
    ): Response<FollowersResponse>

    @GET("users.php")
    suspend fun getFollowingUsers(
        @Query("action") action: String = "following"
    ): Response<FollowingResponse>

    /**
     * Parsed with the same UsersResponse type as getAllUsers, but the default limit is 20 instead
     * of 50.
     */
    @GET("users.php")
    suspend fun getTopCreators(
        @Query("action") action: String = "top",
        @Query("limit") limit: Int = 20
    ): Response<UsersResponse>

    /**
     * The target user is identified only by the id query value; the request has no body.
     */
    @POST("users.php")
    suspend fun toggleFollowUser(
        @Query("action") action: String = "follow",
        @Query("id") userId: Int
    ): Response<GenericApiResponse>

    // ── Marketplace ───────────────────────────────────────────────────────────

    @GET("marketplace.php")
    suspend fun getMarketplaceListings(
        @Query("action") action: String = "get-listings",
        @Query("category") category: String = "all"
    ): Response<MarketplaceResponse>

    /**
     * The whole MarketplaceListing object is serialized as the body by the configured converter.
     */
    @POST("marketplace.php?action=add-listing")
    suspend fun addListing(
        @Body listing: MarketplaceListing
    ): Response<GenericApiResponse>

    /**
     * Shares MarketplaceResponse with getMarketplaceListings, so both scripts must return the same
     * shape. The category is always sent, as "all" unless the caller overrides it.
     */
    @GET("products.php")
    suspend fun getProducts(
        @Query("action") action: String = "list",
        @Query("category") category: String = "all"
    ): Response<MarketplaceResponse>

    @POST("products.php?action=create")
    suspend fun createProduct(
        @Body productData: Map<String, @JvmSuppressWildcards Any>
    ): Response<GenericApiResponse>

    // ── Presence ──────────────────────────────────────────────────────────────

    @POST("presence.php?action=heartbeat")
    suspend fun sendPresenceHeartbeat(): Response<GenericApiResponse>

    /**
     * The reply is parsed as OnlineUsersResponse, a separate type from the user lists above.
     */
    @GET("presence.php")
    suspend fun getOnlineUsers(
        @Query("action") action: String = "online"
    ): Response<OnlineUsersResponse>

    // ── Notifications ─────────────────────────────────────────────────────────

    @GET("notifications.php")
    suspend fun getServerNotifications(
        @Query("action") action: String = "feed",
        @Query("limit") limit: Int = 50
    ): Response<ServerNotificationsResponse>

    /**
     * This and the next two notification calls send no body; the action query alone chooses what
     * the server does.
     */
    @POST("notifications.php")
    suspend fun markServerNotificationsRead(
        @Query("action") action: String = "mark-all-read"
    ): Response<GenericApiResponse>

    @POST("notifications.php")
    suspend fun clearServerNotifications(
        @Query("action") action: String = "clear"
    ): Response<GenericApiResponse>

    /**
     * Removes the single notification whose id is given, while clear takes no id.
     */
    @POST("notifications.php")
    suspend fun deleteServerNotification(
        @Query("action") action: String = "delete",
        @Query("id") id: Int
    ): Response<GenericApiResponse>
}
