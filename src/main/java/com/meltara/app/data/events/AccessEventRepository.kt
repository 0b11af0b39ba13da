/*
 * Records door openings as queued events and uploads them through a background job. Each opening
 * gets a random client id and the current instant as ISO text. It is stored in the queue, and then
 * a uniquely named sync job is scheduled. That job's worker calls flush, which sends events in
 * batches and deletes each batch only after the API call returns. discardPendingEvents cancels the
 * named job and then empties the queue.
 */
package com.meltara.app.data.events

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.meltara.app.data.api.AccessEventApi
import com.meltara.app.data.api.PendingAccessEventDto
import com.meltara.app.data.api.SyncAccessEventsRequest

import java.time.Instant
import java.util.UUID
import java.util.concurrent.TimeUnit

class AccessEventRepository(
    private val context: Context,
    private val api: AccessEventApi,
    private val queue: AccessEventQueue,
) {
    fun recordSuccessfulOpening(doorId: Long) {
        queue.enqueue(
            PendingAccessEventDto(
                clientEventId = UUID.randomUUID().toString(),
                doorId = doorId,
                occurredAt = Instant.now().toString(),
            ),
        )
        scheduleSync(context)
    }

    fun schedulePendingSync() = scheduleSync(context)

    fun discardPendingEvents() {
        WorkManager.getInstance(context).cancelUniqueWork("meltara-access-event-sync")
        queue.clear()
    }

    /**
     * Returns how many events were delivered. With 250 queued, the batches are 100, 100 and 50,
     * and the loop stops after 50 with a result of 250. With exactly 100 queued, a second read
     * finds nothing and the result is 100. If sync throws, that batch stays queued and the
     * exception propagates, while batches already sent stay removed.
     */
    suspend fun flush(): Int {
        var delivered = 0
        while (true) {
            val batch = queue.pending()
            if (batch.isEmpty()) return delivered
            api.sync(SyncAccessEventsRequest(batch))
            queue.remove(batch.map { it.clientEventId })
            delivered += batch.size
            // A batch shorter than the limit means the queue is now drained, so the extra empty
            // read is skipped.
            if (batch.size < 100) return delivered
        }
    }

    companion object {
        fun scheduleSync(context: Context) {
            // The job runs only with a connected network, and retries back off exponentially
            // starting from 30 seconds.
            val request = OneTimeWorkRequest.Builder(AccessEventSyncWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // With REPLACE, a new request takes the place of sync work under this name, pending or
            // already running, so repeated openings share one run that reads the newest queue.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "meltara-access-event-sync",
                ExistingWorkPolicy.REPLACE,
                request,
            )
        }
    }
}
