/*
 * Keeps the push registration state for the signed-in account in private shared preferences, and
 * runs a unique background job that registers the device. bind records which user and access token
 * the state belongs to, resets the state and clears notifications when either changes, then
 * schedules the job. clearLocalAccount resets the state and cancels the job. Each reset raises a
 * "generation" value, and acknowledge stores a job's result only if the access token and
 * generation still match, so results from an earlier session are dropped.
 */
package com.meltara.app.data.events

import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.meltara.app.data.session.EncryptedSessionStore

import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit

object PushRegistration {
    private const val PREFERENCES = "meltara_push"
    private const val WORK = "meltara-push-registration"

    internal fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * Lower-case hex of the SHA-256 digest, 64 characters long; bind stores it and the worker
     * compares it to detect that the access token has changed.
     */
    internal fun fingerprint(token: String): String =
        MessageDigest.getInstance("SHA-256").digest(token.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    @Synchronized
    fun bind(context: Context, userId: Long, enabled: Boolean? = null) {
        // With no access token, nothing is stored or scheduled.
        val access = EncryptedSessionStore(context).accessToken() ?: return
        val preferences = preferences(context)
        val editor = preferences.edit()
        if (preferences.getString("fingerprint", null) != fingerprint(access) ||
            preferences.getLong("user", 0) != userId
        ) {
            // The new generation is at least the current time and always above the previous value,
            // so it still rises if the clock goes back: a stored 5000 with a clock reading 4000
            // gives 5001.
            editor.putLong("generation", maxOf(System.currentTimeMillis(), preferences.getLong("generation", 0) + 1))
                .putLong("user", userId)
                .putString("fingerprint", fingerprint(access))
                .remove("binding")
                .remove("seen")
                .putBoolean("enabled", false)
            context.getSystemService(NotificationManager::class.java).cancelAll()
        }
        if (!preferences.contains("installation")) {
            editor.putString("installation", UUID.randomUUID().toString())
        }
        // Passing enabled raises preference_revision, so a worker that read the server preference
        // before this change cannot overwrite the local choice in acknowledge.
        enabled?.let { editor.putBoolean("enabled", it).putLong("preference_revision", preferences.getLong("preference_revision", 0) + 1) }
        if (enabled == false) context.getSystemService(NotificationManager::class.java).cancelAll()
        // commit writes synchronously before the job is scheduled, so the worker sees the new
        // values.
        editor.commit()
        schedule(context)
    }

    fun schedule(context: Context) {
        // No job is scheduled while no user is bound; a user of 0 means unbound.
        if (preferences(context).getLong("user", 0L) == 0L) return
        val request = OneTimeWorkRequest.Builder(PushRegistrationWorker::class.java)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            ).setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // APPEND_OR_REPLACE queues this request after pending work, or replaces the chain if it
        // failed or was cancelled, so every bind leads to another run.
        WorkManager.getInstance(context).enqueueUniqueWork(
            WORK,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            request,
        )
    }

    @Synchronized
    fun clearLocalAccount(context: Context) {
        val preferences = preferences(context)
        preferences.edit()
            .putLong("generation", maxOf(System.currentTimeMillis(), preferences.getLong("generation", 0) + 1))
            .remove("user")
            .remove("fingerprint")
            .remove("binding")
            .remove("seen")
            .putBoolean("enabled", false)
            .commit()
        // Cancelling the unique work drops any queued registration for the cleared account.
        WorkManager.getInstance(context).cancelUniqueWork(WORK)
        context.getSystemService(NotificationManager::class.java).cancelAll()
    }

    @Synchronized
    internal fun acknowledge(context: Context, token: String, generation: Long, binding: String, enabled: Boolean, preferenceRevision: Long) {
        val preferences = preferences(context)
        // Drop results of a registration started for another session or generation.
        if (EncryptedSessionStore(context).accessToken() != token ||
            preferences.getLong("generation", 0) != generation
        ) return
        // The binding is always stored, but enabled is stored only if preference_revision is
        // unchanged since the worker read it.
        preferences.edit().putString("binding", binding).apply {
            if (preferences.getLong("preference_revision", 0) == preferenceRevision) putBoolean("enabled", enabled)
        }.commit()
    }
}
