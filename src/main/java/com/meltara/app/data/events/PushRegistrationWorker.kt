/*
 * Registers this installation's messaging token with the backend for the current session. It reads
 * a snapshot of the access token, generation, preference revision and installation id, then
 * fetches the Firebase token and the server's notification preference. It checks that the session
 * is unchanged, registers the device, and passes the binding to PushRegistration.acknowledge.
 * Missing or mismatched state ends the job with success, so it is not retried.
 */
package com.meltara.app.data.events

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.meltara.app.data.api.ApiClientFactory
import com.meltara.app.data.api.PushDeviceRequest
import com.meltara.app.data.session.EncryptedSessionStore
import com.meltara.app.data.session.SessionStore
import com.google.firebase.messaging.FirebaseMessaging

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred

import retrofit2.HttpException

class PushRegistrationWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        val preferences = PushRegistration.preferences(applicationContext)
        val token = EncryptedSessionStore(applicationContext).accessToken() ?: return Result.success()
        val generation = preferences.getLong("generation", 0)
        val preferenceRevision = preferences.getLong("preference_revision", 0)
        val installation = preferences.getString("installation", null) ?: return Result.success()
        // Returning success stops WorkManager from retrying a job whose account was cleared or
        // replaced.
        if (preferences.getLong("user", 0) == 0L || preferences.getString("fingerprint", null) != PushRegistration.fingerprint(token)) {
            return Result.success()
        }
        // API calls use the snapshotted token, and this store cannot save or clear the real
        // session.
        val snapshotStore = object : SessionStore {
            override fun accessToken() = token
            override fun saveAccessToken(token: String) = Unit
            override fun clear() = Unit
        }
        return try {
            // Turns the Task callbacks into a suspending await; a failure is rethrown here and
            // leads to a retry.
            val deferredToken = CompletableDeferred<String>()
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { deferredToken.complete(it) }
                .addOnFailureListener { deferredToken.completeExceptionally(it) }
            val firebaseToken = deferredToken.await()
            val enabled = ApiClientFactory.createAuthApi(snapshotStore).preferences().data.accessNotification
            // The session and generation are checked again after the network calls, because bind
            // or clearLocalAccount may have run in the meantime.
            if (EncryptedSessionStore(applicationContext).accessToken() != token ||
                preferences.getLong("generation", 0) != generation
            ) return Result.success()
            val binding = ApiClientFactory.createPushApi(snapshotStore).register(
                PushDeviceRequest(installation, generation, firebaseToken),
            ).data
            PushRegistration.acknowledge(applicationContext, token, generation, binding.bindingId, enabled, preferenceRevision)
            Result.success()
        } catch (error: CancellationException) {
            throw error
        } catch (error: HttpException) {
            // These statuses end the job as failed. Other HTTP errors and any other exception
            // retry with exponential backoff, starting at 30 seconds.
            if (error.code() in listOf(401, 403, 409, 422)) Result.failure() else Result.retry()
        } catch (_: Exception) {
            Result.retry()
        }
    }
}
