package com.tellemex.data.repository

import android.content.Context
import android.net.Uri
import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.local.VideoDao
import com.tellemex.data.model.UserProfile
import com.tellemex.data.model.VideoPost
import com.tellemex.notification.FishTokNotificationManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class FishTokRepository(
    private val context: Context,
    private val videoDao: VideoDao,
) {
    private companion object

    /**
     * Copies the picked video to a temp file, uploads it, publishes the post,
     * stores it locally and refreshes the feed.
     */
    suspend fun uploadVideo(
        title: String,
        description: String,
        fishType: String,
        location: String,
        tags: List<String>,
        user: UserProfile,
        videoUri: Uri,
        customThumbnail: String?,
        customVideoUrl: String?,
    ): Result<VideoPost> = withContext(Dispatchers.IO) {
        val uploadedUrl = try {
            val tempFile = File.createTempFile("fishtok_upload_", ".video", context.cacheDir)
            // A null stream means the URI could not be opened; the elvis return exits the whole
            // withContext block with a failure.
            context.contentResolver.openInputStream(videoUri)?.use { input ->
                tempFile.outputStream().use { output -> input.copyTo(output) }
            } ?: return@withContext Result.failure(IllegalStateException("Unable to read the selected video."))

            val uploadResponse = try {
                // When the resolver reports no type, the upload is labelled video/mp4.
                val mimeType = context.contentResolver.getType(videoUri) ?: "video/mp4"
                val mediaType = mimeType.toMediaTypeOrNull()
                val videoPart = MultipartBody.Part.createFormData(
                    name = "video",
                    filename = tempFile.name,
                    body = tempFile.asRequestBody(mediaType),
                )
                FishTokApiClient.apiService.uploadVideoFile(video = videoPart)
            } catch (error: Exception) {
                // The temp file is removed before returning the error, because the outer catch
                // does not delete it.
                tempFile.delete()
                return@withContext Result.failure(error)
            }
            // The temp file is no longer needed once the request has returned, so it is deleted
            // before the reply is inspected.
            tempFile.delete()
            // A successful upload must also return a non-blank videoUrl; this check is what makes
            // the two !! below safe to reach.
            if (!uploadResponse.isSuccessful || uploadResponse.body()?.videoUrl.isNullOrBlank()) {
                val message = uploadResponse.body()?.error ?: "Video upload failed."
                return@withContext Result.failure(IllegalStateException(message))
            }
            uploadResponse.body()!!.videoUrl!!
        } catch (error: Exception) {
            return@withContext Result.failure(error)
        }

        // Blank custom values fall back to an empty thumbnail and the uploaded URL.
        val thumbnail = customThumbnail?.takeIf { it.isNotBlank() } ?: ""
        val videoUrl = customVideoUrl?.takeIf { it.isNotBlank() } ?: uploadedUrl

        // Millisecond clock modulo 100000 keeps the id in 0..99999; for example, 1700000012345 ms
        // gives 12345. Two posts whose times differ by a multiple of 100000 ms get the same id.
        val post = VideoPost(
            id = (System.currentTimeMillis() % 100000L).toInt(),
            userId = user.id,
            username = user.username,
            avatar = user.avatar,
            verified = user.verified,
            title = title,
            description = description,
            fishType = fishType,
            locationLabel = location,
            tags = tags,
            videoUri = videoUrl,
            thumbnail = thumbnail,
            likes = 1,
            comments = 0,
            shares = 0,
            liked = false,
            postedAt = "Just now",
        )
        try {
            val publishResponse = FishTokApiClient.apiService.createVideo(
                payload = mapOf(
                    "title" to title,
                    "description" to description,
                    "fishType" to fishType,
                    "location" to location,
                    "tags" to tags,
                    "user_id" to user.id,
                    "username" to user.username,
                    "video_url" to videoUrl,
                    "thumbnail" to thumbnail,
                ),
            )
            // A 2xx reply still counts as a failure when its body carries a non-blank error, so
            // both conditions are checked.
            if (!publishResponse.isSuccessful || !publishResponse.body()?.error.isNullOrBlank()) {
                val message = publishResponse.body()?.error ?: "Video could not be published."
                return@withContext Result.failure(IllegalStateException(message))
            }
        } catch (error: Exception) {
            return@withContext Result.failure(error)
        }

        // The local insert, alert and feed refresh run only after the server has accepted the
        // post, so a failed publish leaves no local trace.
        videoDao.insertVideo(post)
        FishTokNotificationManager.showNewPostAlert(
            context = context,
            authorName = user.username,
            fishType = fishType,
            locationLabel = location,
            postId = post.id,
        )
        refreshVideos()
        Result.success(post)
    }

}
