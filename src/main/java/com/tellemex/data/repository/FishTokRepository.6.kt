package com.tellemex.data.repository

import com.tellemex.data.api.CallInitiateRequest
import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.api.LiveKitTokenResponse
import com.tellemex.data.api.TrustedCallUrl
import com.tellemex.data.local.MarketplaceDao
import com.tellemex.data.model.CallSession
import com.tellemex.data.model.LiveStream
import com.tellemex.data.model.MarketplaceListing
import com.tellemex.data.model.UserProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

/**
 * Network calls run on Dispatchers.IO, and failures come back as Result values, defaults or
 * silence rather than thrown exceptions.
 */
class FishTokRepository(private val marketplaceDao: MarketplaceDao) {
    private val _liveStreams = MutableStateFlow<List<LiveStream>>(emptyList())
    private val _currentUser = MutableStateFlow<UserProfile?>(null)

    private companion object

    fun getAllListings(): Flow<List<MarketplaceListing>> {
        return marketplaceDao.getAllListings()
    }

    suspend fun deleteVideo(videoId: Int): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val response = FishTokApiClient.apiService.deleteVideo(videoId)
            if (response.isSuccessful) {
                Result.success(Unit)
            } else {
                Result.failure(IllegalStateException("HTTP ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun fetchLiveStreams() = withContext(Dispatchers.IO) {
        try {
            val response = FishTokApiClient.apiService.getLiveStreams()
            if (response.isSuccessful) {
                // A failed response keeps the previous list, but a successful one with no body
                // clears it.
                _liveStreams.value = response.body()?.streams ?: emptyList()
            }
        } catch (_: Exception) { }
    }

    suspend fun startLiveStream(title: String, location: String, targetFish: String): Result<Int> = withContext(Dispatchers.IO) {
        try {
            val response = FishTokApiClient.apiService.startLiveStream(title, location, targetFish)
            val streamId = response.body()?.streamId
            // A success status alone is not enough; a missing streamId is reported as failure with
            // the HTTP code.
            if (response.isSuccessful && streamId != null) {
                Result.success(streamId)
            } else {
                Result.failure(IllegalStateException("HTTP ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun endLiveStream(streamId: Int, viewersPeak: Int) = withContext(Dispatchers.IO) {
        try {
            FishTokApiClient.apiService.endLiveStream(streamId, viewersPeak)
        } catch (_: Exception) { }
    }

    suspend fun getLiveKitToken(streamId: Int): Result<LiveKitTokenResponse> = withContext(Dispatchers.IO) {
        try {
            val response = FishTokApiClient.apiService.getLiveKitToken(streamId)
            val body = response.body()
            if (response.isSuccessful && body != null) {
                Result.success(body)
            } else {
                Result.failure(IllegalStateException("HTTP ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun initiateCall(toUsername: String, isVideo: Boolean): Result<CallSession> = withContext(Dispatchers.IO) {
        // This is read once, before the request. With no current user the locally built session
        // gets an empty caller name.
        val fromUsername = _currentUser.value?.username ?: ""
        try {
            val apiService = FishTokApiClient.apiService

            val response = apiService.initiateCall(
                CallInitiateRequest(
                    toUsername = toUsername,
                    isVideo = if (isVideo) 1 else 0
                )
            )
            // The body is read before the status is checked, so a failed response can still supply
            // its error text.
            val payload = response.body()
            // Fall back to building the session from the flat response fields when no session object is returned
            val session = payload?.session ?: payload?.takeIf { it.callId?.isNotBlank() == true }?.let {
                // The takeIf above lets only a non-blank callId reach here, so the non-null
                // assertion cannot throw. A blank or missing callId leaves the session null and
                // the call fails.
                CallSession(
                    callId = it.callId!!,
                    fromUsername = fromUsername,
                    toUsername = toUsername,
                    isVideo = isVideo,
                    status = it.status ?: "ringing",
                    roomUrl = it.roomUrl.orEmpty()
                )
            }
            // The room URL must pass TrustedCallUrl before the session is returned, and this
            // applies to both the server's session and the locally built one. A fallback session
            // with no room URL carries an empty string, so it succeeds only if that check accepts
            // it.
            if (response.isSuccessful && session != null && TrustedCallUrl.isTrusted(session.roomUrl)) {
                Result.success(session)
            } else {
                // A server-supplied error message is preferred over the generic text, even when
                // the HTTP status was successful.
                Result.failure(IllegalStateException(payload?.error ?: "The call service did not provide a joinable room."))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun answerCall(callId: String): Result<CallSession> = withContext(Dispatchers.IO) {
        try {
            val response = FishTokApiClient.apiService.answerCall(callId)
            val session = response.body()?.session
            if (response.isSuccessful && session != null) {
                Result.success(session)
            } else {
                Result.failure(IllegalStateException("HTTP ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun getActiveCalls(): List<CallSession> = withContext(Dispatchers.IO) {
        try {
            val response = FishTokApiClient.apiService.getActiveCalls()
            // An empty list means no calls, an error or a failed request alike.
            if (response.isSuccessful) response.body()?.calls.orEmpty() else emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    suspend fun getCallStatus(callId: String): String = withContext(Dispatchers.IO) {
        try {
            // Any failure, a non-success response or a missing status all give an empty string, so
            // callers cannot tell "unknown" from a real status.
            FishTokApiClient.apiService.getCallStatus(callId).body()?.status ?: ""
        } catch (_: Exception) {
            ""
        }
    }

    suspend fun endCall(callId: String): Boolean = withContext(Dispatchers.IO) {
        try {
            FishTokApiClient.apiService.endCall(callId).isSuccessful
        } catch (_: Exception) {
            false
        }
    }

}
