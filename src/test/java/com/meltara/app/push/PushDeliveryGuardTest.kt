/*
 * Checks PushDeliveryGuard.accepts field by field. It starts from one message matching user 7,
 * generation 42 and binding b-1, and each single-field change must turn acceptance into refusal,
 * while type invitation is accepted as well as access.
 */
package com.meltara.app.push

import com.meltara.app.data.events.PushDeliveryGuard
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PushDeliveryGuardTest {
    private val message = mapOf("type" to "access", "recipient_user_id" to "7", "generation" to "42", "session_id" to "b-1", "message_id" to "m-1")

    private fun accepts(data: Map<String, String>, userId: Long = 7, bindingId: String = "b-1") =
        PushDeliveryGuard.accepts(data, userId, generation = 42, bindingId = bindingId)

    @Test
    fun acceptsOnlyMessagesAddressedToThisBinding() {
        assertTrue(accepts(message))
        assertTrue(accepts(message + ("type" to "invitation")))
        // A message id of one space is refused like a missing one, so a blank id counts as absent.
        for (wrong in listOf("type" to "promo", "recipient_user_id" to "8", "generation" to "41", "session_id" to "b-2", "message_id" to " ")) {
            assertFalse("$wrong", accepts(message + wrong))
        }
        assertFalse(accepts(message - "message_id"))
        // Signed out (user 0) or not yet bound (blank binding): nothing gets through.
        assertFalse(accepts(message + ("recipient_user_id" to "0"), userId = 0))
        assertFalse(accepts(message + ("session_id" to ""), bindingId = ""))
    }
}
