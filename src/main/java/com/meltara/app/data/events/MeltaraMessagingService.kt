/*
 * Shows at most one notification per push message id, and only for messages that match the
 * device's current push registration. Under a lock on PushRegistration, each message is checked
 * against the stored registration preferences, against the fingerprint of the current access
 * token, and then against PushDeliveryGuard. After posting, the id is added to a newline-joined
 * list of the last 100 seen ids kept in the same preferences. The lock keeps the read, check and
 * write of that list from interleaving with any other holder of the same lock.
 */
package com.meltara.app.data.events

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent

import com.meltara.app.MainActivity
import com.meltara.app.R
import com.meltara.app.data.session.EncryptedSessionStore
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MeltaraMessagingService : FirebaseMessagingService() {
    /**
     * A new messaging token is only handed to PushRegistration.schedule; nothing is registered
     * here.
     */
    override fun onNewToken(token: String) {
        PushRegistration.schedule(applicationContext)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        synchronized(PushRegistration) {
            val preferences = PushRegistration.preferences(this)
            // Without a stored access token the message is dropped.
            val accessToken = EncryptedSessionStore(this).accessToken() ?: return
            val notificationManager = getSystemService(NotificationManager::class.java)
            // The message is dropped silently if notifications are off, push is not enabled, the
            // current token's fingerprint differs from the stored one, or the guard rejects it.
            // The defaults of user 0 and an empty binding always fail the guard.
            if (
                !notificationManager.areNotificationsEnabled() ||
                !preferences.getBoolean("enabled", false) ||
                preferences.getString("fingerprint", null) != PushRegistration.fingerprint(accessToken) ||
                !PushDeliveryGuard.accepts(
                    data = message.data,
                    userId = preferences.getLong("user", 0),
                    generation = preferences.getLong("generation", 0),
                    bindingId = preferences.getString("binding", "").orEmpty(),
                )
            ) return
            // getValue cannot throw here, because the guard has already required a non-blank
            // message_id.
            val messageId = message.data.getValue("message_id")
            // Blank entries are filtered out, so an empty stored string yields an empty list.
            val seen = preferences.getString("seen", "").orEmpty().split('\n').filter { it.isNotBlank() }
            if (messageId in seen) return
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    "accesses",
                    "Accesos e invitaciones",
                    NotificationManager.IMPORTANCE_DEFAULT,
                ),
            )
            val contentIntent = PendingIntent.getActivity(
                this,
                0,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val isInvitation = message.data["type"] == "invitation"
            val notification = Notification.Builder(this, "accesses")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(if (isInvitation) "Nueva invitación" else "Apertura registrada")
                .setContentText(
                    if (isInvitation) "Tienes una nueva invitación. Consulta tus accesos en Meltara."
                    else "Se ha registrado una apertura Bluetooth. Consulta el historial en Meltara.",
                )
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .build()
            // If posting throws SecurityException, the method returns before the id is recorded,
            // so a redelivered copy can still be shown later.
            try { notificationManager.notify(messageId.hashCode(), notification) } catch (_: SecurityException) { return }
            // takeLast(100) keeps the newest ids: with 100 stored, adding one drops the oldest.
            // commit writes synchronously while the lock is still held.
            preferences.edit().putString("seen", (seen + messageId).takeLast(100).joinToString("\n")).commit()
        }
    }
}
