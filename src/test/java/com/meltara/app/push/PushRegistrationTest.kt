/*
 * Tests how PushRegistration.acknowledge treats a registration result that arrives after the
 * phone's state has moved on. Each case starts signed in as user 1 through the @Before method.
 * acknowledgeAfter then snapshots the generation and preference revision, applies a change, and
 * acknowledges binding b-1 with the old values. This is the same sequence a worker goes through
 * when the stored state changes while its network call is still running.
 */
package com.meltara.app.push

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.meltara.app.data.events.PushRegistration
import com.meltara.app.data.session.EncryptedSessionStore
import com.meltara.stubs.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushRegistrationTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * This is a getter, so each read fetches the preferences anew after bind or clearLocalAccount
     * may have rewritten them.
     */
    private val preferences get() = PushRegistration.preferences(context)

    @Before
    fun signIn() {
        Phone.prepare()
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        EncryptedSessionStore(context).saveAccessToken("session-1")
        PushRegistration.bind(context, userId = 1)
    }

    /** As the worker does: reads generation and revision, calls out (meanwhile [change]), acknowledges. */
    private fun acknowledgeAfter(change: () -> Unit) {
        val generation = preferences.getLong("generation", 0)
        val revision = preferences.getLong("preference_revision", 0)
        change()
        PushRegistration.acknowledge(context, "session-1", generation, "b-1", enabled = true, preferenceRevision = revision)
    }

    @Test
    fun resultForAnEarlierGenerationIsDropped() {
        acknowledgeAfter { PushRegistration.bind(context, userId = 2) }
        // Rebinding to another user, and clearing the account, must each make the earlier
        // generation's result leave no binding behind.
        assertNull(preferences.getString("binding", null))
        acknowledgeAfter { PushRegistration.clearLocalAccount(context) }
        assertNull(preferences.getString("binding", null))
    }

    @Test
    fun choiceMadeDuringRegistrationOutlivesTheServerValue() {
        // The binding from the old result is kept, but enabled stays false although the
        // acknowledgement said true. The revision it carries predates the choice.
        acknowledgeAfter { PushRegistration.bind(context, userId = 1, enabled = false) }
        assertEquals("b-1", preferences.getString("binding", null))
        assertFalse(preferences.getBoolean("enabled", true))
    }
}
