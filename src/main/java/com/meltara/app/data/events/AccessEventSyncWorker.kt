/*
 * Background job that uploads queued access events using the stored session. It stops with failure
 * when no token is stored. Otherwise it builds a queue and repository for this run, flushes them,
 * and maps the outcome to a result: success, failure for HTTP 4xx, or retry for anything else.
 */
package com.meltara.app.data.events

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.meltara.app.data.api.ApiClientFactory
import com.meltara.app.data.session.EncryptedSessionStore

import retrofit2.HttpException

class AccessEventSyncWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        val store = EncryptedSessionStore(applicationContext)
        val token = store.accessToken()
        // Failure ends this job without clearing the queue, so events wait until sync is scheduled
        // again.
        if (token.isNullOrBlank()) return Result.failure()
        val queue = AccessEventQueue(applicationContext)
        val repository = AccessEventRepository(
            applicationContext,
            ApiClientFactory.createAccessEventApi(store),
            queue,
        )
        return try {
            repository.flush()
            Result.success()
        } catch (exception: HttpException) {
            // Client errors will not succeed on retry; everything else is retried.
            if (exception.code() in 400..499) Result.failure() else Result.retry()
        } catch (_: Exception) {
            Result.retry()
        } finally {
            // Closes this run's database helper whether flush returned or threw.
            queue.close()
        }
    }
}
