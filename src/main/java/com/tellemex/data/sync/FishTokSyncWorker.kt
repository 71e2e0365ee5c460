/*
 * Copies the latest videos, users, marketplace listings and inbox messages from the remote API
 * into the local Room database as a background WorkManager job. doWork runs the four fetches in a
 * fixed order on the IO dispatcher. Each step writes only when its response was successful and
 * carried a non-empty list, so a failed or empty step leaves its table as it was and the next step
 * still runs. A thrown exception skips the remaining steps and asks WorkManager to retry, while
 * rows written by earlier steps stay.
 */
package com.tellemex.data.sync

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.local.FishTokDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FishTokSyncWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    companion object {
        const val TAG = "FishTokSyncWorker"
        const val WORK_NAME_PERIODIC = "fishtok_periodic_sync"
        const val WORK_NAME_ONE_TIME = "fishtok_onetime_sync"
    }

    /**
     * withContext moves the network and database calls off the calling thread, and the value of
     * its last expression, success or retry, becomes the worker's Result.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        Log.d(TAG, "Starting FishTok background content synchronization...")
        val db = FishTokDatabase.getDatabase(applicationContext)

        try {
            // 1. Fetch the latest feed videos
            val videoResponse = FishTokApiClient.apiService.getVideos(action = "list", limit = 50)
            if (videoResponse.isSuccessful) {
                val videos = videoResponse.body()?.list
                // isNullOrEmpty covers both a missing body and an empty list, so no insert runs
                // without data.
                if (!videos.isNullOrEmpty()) {
                    db.videoDao().insertVideos(videos)
                    Log.d(TAG, "Successfully synced ${videos.size} videos to Room database.")
                }
            }

            // 2. Fetch the latest users
            val userResponse = FishTokApiClient.apiService.getAllUsers(action = "list", limit = 50)
            if (userResponse.isSuccessful) {
                val users = userResponse.body()?.list
                if (!users.isNullOrEmpty()) {
                    db.userDao().insertUsers(users)
                    Log.d(TAG, "Successfully synced ${users.size} user profiles to Room database.")
                }
            }

            // 3. Fetch the marketplace listings
            val marketResponse = FishTokApiClient.apiService.getMarketplaceListings(action = "get-listings")
            if (marketResponse.isSuccessful) {
                val listings = marketResponse.body()?.getList()
                if (!listings.isNullOrEmpty()) {
                    db.marketplaceDao().insertListings(listings)
                    Log.d(TAG, "Successfully synced ${listings.size} marketplace items to Room database.")
                }
            }

            // 4. Replace the cached messages with the inbox; an empty or failed inbox keeps them
            val inboxResponse = FishTokApiClient.apiService.getInbox()
            val messages = inboxResponse.body()?.messages
            if (inboxResponse.isSuccessful && !messages.isNullOrEmpty()) {
                // Clearing first drops cached messages that are absent from the new inbox instead
                // of merging the two sets.
                db.messageDao().clearAllMessages()
                db.messageDao().insertMessages(messages)
            }
            
            Log.d(TAG, "FishTok background synchronization completed successfully.")
            // Success is returned even when every response was unsuccessful; only a thrown
            // exception leads to a retry.
            Result.success()
        } catch (e: Exception) {
            Log.w(TAG, "Network error during background sync: ${e.message}. Offline Room cache remains available.", e)
            // retry makes WorkManager schedule the job again under its backoff policy, and the
            // rows already cached remain readable offline.
            Result.retry()
        }
    }
}
