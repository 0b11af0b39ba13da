package com.meltara.app.push

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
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

    @Test
    fun signingInRegistersThePhoneAndSigningOutForgetsIt() {
        app.launch().signIn("usuario@meltara.test", "usuario1234", "Pablo").click("Mi perfil").click("Preferencias")
        app.waitFor("Móvil registrado para avisos")
        val preferences = PushRegistration.preferences(ApplicationProvider.getApplicationContext())
        assertEquals(app.backend.pushDevices.single().bindingId, preferences.getString("binding", null))
        // Switching access notifications off is saved and bound again, now disabled.
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        app.click("Guardar preferencias").waitFor("Preferencias guardadas.")
        compose.waitUntil(10_000) { !preferences.getBoolean("enabled", true) }
        app.click("Volver").click("‹ Atrás").click("Cerrar sesión").waitFor("Crear nueva cuenta")
        assertFalse(preferences.contains("user") || preferences.contains("binding"))
    }
}
