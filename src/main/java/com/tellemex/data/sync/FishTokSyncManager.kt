package com.tellemex.data.sync

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Schedules FishTokSyncWorker as unique WorkManager work: one periodic job and one one-time job,
 * each under its own name. A run that fails on the network asks WorkManager to retry it.
 */
class FishTokSyncManager(context: Context) {

    private val workManager = WorkManager.getInstance(context.applicationContext)

    /**
     * KEEP leaves an already scheduled periodic sync as it is, so calling this on every start does
     * not reset its timer.
     */
    fun schedulePeriodicSync() {
        // Fifteen minutes is the shortest interval WorkManager allows for periodic work, and the
        // system may run each pass later than that.
        val request = PeriodicWorkRequestBuilder<FishTokSyncWorker>(15, TimeUnit.MINUTES).build()
        workManager.enqueueUniquePeriodicWork(
            FishTokSyncWorker.WORK_NAME_PERIODIC,
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
    }

    /**
     * REPLACE cancels a pending or running one-time sync and starts this one at once.
     */
    fun triggerImmediateSync() {
        // No constraints are set, so the run starts even without a network. Its retries come from
        // the worker's result.
        val request = OneTimeWorkRequestBuilder<FishTokSyncWorker>().build()
        workManager.enqueueUniqueWork(
            FishTokSyncWorker.WORK_NAME_ONE_TIME,
            ExistingWorkPolicy.REPLACE,
            request
        )
    }

    /**
     * This uses the same unique name, so a manual sync also replaces a pending or running
     * immediate sync.
     */
    fun triggerManualSync() = triggerImmediateSync()
}
