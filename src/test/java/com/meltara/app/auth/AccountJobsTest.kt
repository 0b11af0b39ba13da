package com.meltara.app.auth

import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.meltara.app.AppDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = AppDriver(compose)

    @Test
    fun registerThenResendTheVerificationMail() {
        app.launch().click("Crear nueva cuenta").type("Nombre", "Lucía").type("Apellidos", "Prieto").type("Correo", "lucia@meltara.test")
            .type("Contraseña", "lucia12345").type("Repite la contraseña", "lucia12345").click("Crear cuenta")
        app.waitFor("Revisa tu correo")
        app.click("Reenviar correo").waitFor("Correo de verificación enviado.")
        assertEquals(2, app.backend.mails.count { it.to == "lucia@meltara.test" && "verify" in it.link })
    }

    @Test
    fun verifiedLinkOpensLoginWithItsMessage() {
        app.launch("meltara://email-verified").waitFor("Vuelve a iniciar sesión para continuar con tu cuenta verificada.")
    }

    @Test
    fun loginReachesHomeAndAnUnverifiedAccountIsTold() {
        app.launch().click("Iniciar sesión").type("Correo", "gestora@meltara.test").type("Contraseña", "mal-clave").click("Entrar")
        app.waitFor("Las credenciales no son correctas.")
        app.backend.users.first { it.email == "usuario@meltara.test" }.verifiedAt = null
        app.type("Correo", "usuario@meltara.test").type("Contraseña", "usuario1234").click("Entrar")
        app.waitFor("Debes verificar tu correo antes de iniciar sesión.")
        app.type("Correo", "gestora@meltara.test").type("Contraseña", "gestora1234").click("Entrar").waitFor("Hola, Marta")
    }

    @Test
    fun forgotAndResetPasswordThenSignInWithTheNewOne() {
        app.launch().click("Iniciar sesión").click("Olvidé mi contraseña").type("Correo", "usuario@meltara.test").click("Enviar enlace")
        app.waitFor("Si la cuenta existe, recibirás un correo de recuperación.")
        val link = app.backend.mails.last().link
        app.scenario.close()
        app.launch(link).type("Nueva contraseña", "nueva-clave-1").type("Repite la contraseña", "nueva-clave-1").click("Guardar contraseña")
        app.waitFor("Contraseña restablecida. Ya puedes iniciar sesión.")
        app.type("Correo", "usuario@meltara.test").type("Contraseña", "nueva-clave-1").click("Entrar").waitFor("Hola, Pablo")
    }

    @Test
    fun aResetLinkWithoutTokenChangesNothing() {
        app.launch("meltara://reset-password?email=usuario%40meltara.test").waitFor("Crear nueva cuenta")
        assertEquals(0, app.count("Guardar contraseña"))
    }

    @Test
    fun profileSaveAndPasswordChange() {
        app.launch().signIn("usuario@meltara.test", "usuario1234", "Pablo").click("Mi perfil")
        app.type("Nombre", "Pau").click("Guardar perfil").waitFor("Perfil actualizado.")
        assertEquals("Pau", app.backend.users.first { it.email == "usuario@meltara.test" }.name)
        app.type("Contraseña actual", "incorrecta").type("Nueva contraseña", "otra-clave-9").type("Repite la contraseña", "otra-clave-9")
        app.click("Cambiar contraseña").waitFor("La contraseña actual no es correcta.")
        app.type("Contraseña actual", "usuario1234").click("Cambiar contraseña").waitFor("Contraseña actualizada.")
        assertEquals("otra-clave-9", app.backend.users.first { it.email == "usuario@meltara.test" }.password)
    }

    @Test
    fun historyPagesWithLoadMore() {
        app.launch().signIn("usuario@meltara.test", "usuario1234", "Pablo").click("Mi perfil").click("Historial")
        // Newest first, 25 a page: the oldest of the 30 seeded openings comes only with page 2.
        app.waitFor("02/11/2026 13:30")
        app.scrollTo("Cargar más").performClick()
        app.scrollTo("01/11/2026 08:30")
        assertEquals(0, app.count("Cargar más"))
    }

    @Test
    fun preferencesAreSavedAndReloaded() {
        app.launch().signIn("usuario@meltara.test", "usuario1234", "Pablo").click("Mi perfil").click("Preferencias")
        app.waitFor("Comunicaciones por correo")
        compose.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        app.click("Guardar preferencias").waitFor("Preferencias guardadas.")
        assertTrue(app.backend.users.first { it.email == "usuario@meltara.test" }.emailOffers)
        app.click("Volver").click("Preferencias").waitFor("Comunicaciones por correo")
        compose.onAllNodes(isToggleable())[1].assertIsOn()
    }

    @Test
    fun logoutAndLogoutOfEveryPhone() {
        app.launch().signIn("usuario@meltara.test", "usuario1234", "Pablo").click("Cerrar sesión").waitFor("Crear nueva cuenta")
        app.signIn("usuario@meltara.test", "usuario1234", "Pablo").click("Mi perfil").click("🚪 Cerrar sesión en todos los móviles")
        app.click("Salir en todos").waitFor("Se han cerrado todas las sesiones de tu cuenta.")
    }

    @Test
    fun aRevokedTokenReturnsToLogin() {
        app.launch().signIn("usuario@meltara.test", "usuario1234", "Pablo").waitFor("Puerta principal")
        // The seed holds no sessions: the app's token is now unknown to the server.
        app.backend.reset()
        app.click("Mi perfil").click("Historial").waitFor("La sesión ha caducado o ya no está autorizada. Inicia sesión de nuevo.")
    }
}
