/*
 * Accepts push data only when type is access or invitation, message_id is non-blank, and the
 * recipient, generation and session equal the stored values as strings.
 */
package com.meltara.app.data.events

object PushDeliveryGuard {
    /**
     * A user id of 0 or less, or a blank binding, always fails.
     */
    fun accepts(data: Map<String, String>, userId: Long, generation: Long, bindingId: String): Boolean =
        userId > 0 && bindingId.isNotBlank() && data["type"] in setOf("access", "invitation") &&
            data["recipient_user_id"] == userId.toString() && data["generation"] == generation.toString() &&
            data["session_id"] == bindingId && !data["message_id"].isNullOrBlank()
}
