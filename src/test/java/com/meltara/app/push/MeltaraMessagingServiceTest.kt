/*
 * Sends hand-built data messages to the messaging service and reads the posted notifications back
 * through Robolectric's shadow of NotificationManager. The setup order matters. A session token is
 * saved and the phone is bound to user 1, and then acknowledge records binding b-1 at the stored
 * generation. After that, a message carrying user 1, that generation and b-1 matches the phone's
 * state. The test expects one notification for a message id, none when that id arrives again after
 * a dismissal, and none for another binding.
 */
package com.meltara.app.push

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import com.meltara.app.data.events.MeltaraMessagingService
import com.meltara.app.data.events.PushRegistration
import com.meltara.app.data.session.EncryptedSessionStore
import com.meltara.stubs.Phone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MeltaraMessagingServiceTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun showsEachMessageForThisBindingOnce() {
        Phone.prepare()
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        EncryptedSessionStore(context).saveAccessToken("session-1")
        PushRegistration.bind(context, userId = 1)
        val preferences = PushRegistration.preferences(context)
        // The generation is read back after bind rather than written into the test, so every
        // delivered message carries whatever the stored state now holds.
        val generation = preferences.getLong("generation", 0)
        // The fifth argument is the enabled flag, so notifications are on for binding b-1 at the
        // current preference revision.
        PushRegistration.acknowledge(context, "session-1", generation, "b-1", true, preferences.getLong("preference_revision", 0))
        val service = Robolectric.setupService(MeltaraMessagingService::class.java)
        fun deliver(id: String, binding: String = "b-1") = service.onMessageReceived(
            RemoteMessage.Builder("x@fcm.googleapis.com").setData(
                mapOf("type" to "access", "recipient_user_id" to "1", "generation" to "$generation", "session_id" to binding, "message_id" to id),
            ).build(),
        )
        val manager = context.getSystemService(NotificationManager::class.java)
        // This is a lambda so each call re-reads what is posted at that moment, including after
        // cancelAll.
        val titles = { shadowOf(manager).allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) } }

        deliver("m-1")
        assertEquals(listOf("Apertura registrada"), titles())
        // Dismissed, then redelivered: a repost would show it again.
        manager.cancelAll()
        deliver("m-1")
        deliver("m-2", binding = "b-other")
        // The list is empty only if m-1 is remembered as already shown and b-other is refused as
        // not this phone's binding.
        assertEquals(emptyList<String>(), titles())
    }
}
