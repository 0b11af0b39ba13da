package com.meltara.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.meltara.stubs.Phone
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WelcomeTest {
    init { Phone.prepare() }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun withoutSessionTheWelcomeScreenLeadsToLogin() {
        compose.onNodeWithText("Tu puerta.\nTu móvil. Así de fácil.").assertExists()
        compose.onNodeWithText("Crear nueva cuenta").assertExists()
        compose.onNodeWithText("Iniciar sesión").performClick()
        compose.onNodeWithText("Bienvenido de nuevo").assertExists()
    }
}
