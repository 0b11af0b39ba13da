/*
 * Stand-in for Google Play services' part of push: the FCM registration token, which a Robolectric
 * phone lacks (no com.google.android.gms). It shadows FirebaseMessaging.getToken, so the app's real
 * FirebaseMessaging.getInstance().token call gets one token per installation: made at the first
 * call and kept in the app's data, so it goes when the data goes, as after a reinstall.
 * Registered for every run in src/test/resources/robolectric.properties.
 */
package com.meltara.stubs

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(FirebaseMessaging::class, isInAndroidSdk = false)
class PushTokenStandIn {
    /** Shaped like FCM's "<instance>:<key>"; synchronized so concurrent first calls agree. */
    @Implementation
    @Synchronized
    fun getToken(): Task<String> {
        val data = RuntimeEnvironment.getApplication().getSharedPreferences("push_token_stand_in", Context.MODE_PRIVATE)
        val token = data.getString("token", null)
            ?: "${UUID.randomUUID()}:APA91b-stand-in".also { data.edit().putString("token", it).commit() }
        return Tasks.forResult(token)
    }
}
