/*
 * Runs the inbox poll as WorkManager periodic background work. schedule enqueues one uniquely
 * named request every 30 minutes that needs a connected network. Each run calls InboxPoller.poll
 * and reports success or failure, and cancel removes the request by the same unique name.
 */
package com.welnoza.welnoza_sound

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class WelnozaInboxWorker(context: Context, params: WorkerParameters) :
    Worker(context, params) {

    override fun doWork(): Result {
        return try {
            // Poll the inbox.
            InboxPoller.poll(applicationContext)
            Result.success()
        } catch (e: Exception) {
            // Any exception thrown by the poll is caught here and reported as a failed run instead
            // of escaping the worker.
            Result.failure()
        }
    }

    companion object {
        private const val WORK_NAME = "welnoza_inbox_poll"

        /**
         * Schedule periodic background inbox checks every 30 minutes while a
         * network connection is available. An already scheduled check is kept.
         */
        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<WelnozaInboxWorker>(
                30, TimeUnit.MINUTES
            ).setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            ).build()

            // KEEP leaves an existing request under WORK_NAME in place, so calling schedule again
            // does not restart its period or add a duplicate.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }
    }
}
