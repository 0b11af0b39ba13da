/*
 * Drives the whole app through AppDriver, with a test WorkManager in place of the real scheduler,
 * to follow push registration from sign-in to sign-out. Work queued under the unique name
 * meltara-push-registration runs only when networkUp marks its constraints met. The test asserts
 * three things in turn. The binding stored on the phone must equal the single device the driver's
 * backend recorded. Turning the first toggle off and saving must end with enabled false in the
 * stored preferences. Signing out must remove the user and binding keys.
 */
package com.meltara.app.push

import android.content.Context
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.meltara.app.AppDriver
import com.meltara.app.data.events.PushRegistration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = AppDriver(compose)
    private val context: Context = ApplicationProvider.getApplicationContext()

    // A test WorkManager: the registrations the app queues run when the test says the network is up.
    init { WorkManagerTestInitHelper.initializeTestWorkManager(context) }

    /**
     * Only ENQUEUED work is released, and get() blocks on the future of work infos, so calling
     * this repeatedly also frees work queued after an earlier call.
     */
    private fun networkUp() = WorkManager.getInstance(context).getWorkInfosForUniqueWork("meltara-push-registration").get()
        .filter { it.state == WorkInfo.State.ENQUEUED }
        .forEach { WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(it.id) }

    @Test
    fun signingInRegistersThePhoneAndSigningOutForgetsIt() {
        app.launch().signIn("usuario@meltara.test", "usuario1234", "Pablo").click("Mi perfil").click("Preferencias")
        // networkUp runs on every poll, so registration work queued at any moment during the wait
        // is released too.
        compose.waitUntil(20_000) { networkUp(); app.count("Móvil registrado para avisos") > 0 }
        val preferences = PushRegistration.preferences(context)
        assertEquals(app.backend.pushDevices.single().bindingId, preferences.getString("binding", null))
        // Switching access notifications off is saved and bound again, now disabled.
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        app.click("Guardar preferencias").waitFor("Preferencias guardadas.")
        // The default is true, so the wait ends only once a false value has actually been stored
        // by the rebind.
        compose.waitUntil(10_000) { !preferences.getBoolean("enabled", true) }
        app.click("Volver").click("‹ Atrás").click("Cerrar sesión").waitFor("Crear nueva cuenta")
        assertFalse(preferences.contains("user") || preferences.contains("binding"))
    }
}
