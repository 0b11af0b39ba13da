package com.meltara.app.auth

import android.os.Looper
import com.meltara.app.data.api.AuthApi
import com.meltara.app.data.auth.AuthFailure
import com.meltara.app.data.auth.AuthRepository
import com.meltara.app.data.session.SessionStore
import com.meltara.app.fake
import com.meltara.app.http
import com.meltara.app.ui.auth.AuthScreen
import com.meltara.app.ui.auth.AuthViewModel
import java.io.IOException
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthRulesTest {
    private class MemoryStore(var token: String? = "t") : SessionStore {
        override fun accessToken() = token
        override fun saveAccessToken(token: String) { this.token = token }
        override fun clear() { token = null }
    }

    private fun failure(status: Int, body: String, store: SessionStore = MemoryStore()): AuthFailure =
        runCatching { runBlocking { AuthRepository(fake<AuthApi> { throw http(status, body) }, store).currentUser() } }.exceptionOrNull() as AuthFailure

    @Test
    fun theShownMessageIsTheFirstFieldErrorThenTheServerMessageThenTheFallback() {
        assertEquals("Corto", failure(422, """{"message":"General","errors":{"password":["Corto","Otro"]}}""").message)
        val unverified = failure(403, """{"message":"Verifica","code":"email_not_verified"}""", MemoryStore(null))
        assertEquals("Verifica", unverified.message)
        assertEquals("email_not_verified", unverified.code)
        assertEquals(403, unverified.status)
        assertEquals("No se ha podido completar la solicitud.", failure(500, "<html>").message)
    }

    @Test
    fun deniedAnswersClearTheSessionOnlyWhenTheyShould() {
        for ((status, cleared) in listOf(401 to true, 403 to true, 422 to false)) {
            val store = MemoryStore()
            var loggedOut = false
            runCatching { runBlocking { AuthRepository(fake<AuthApi> { throw http(status, "{}") }, store, onLogout = { loggedOut = true }).preferences() } }
            assertEquals("status $status", cleared, store.token == null)
            assertEquals("status $status", cleared, loggedOut)
        }
    }

    @Test
    fun logoutClearsOfflineButLogoutAllOnlyOnceTheServerAgrees() {
        val store = MemoryStore()
        runBlocking { AuthRepository(fake<AuthApi> { throw IOException("offline") }, store).logout() }
        assertNull(store.token)
        val other = MemoryStore()
        runCatching { runBlocking { AuthRepository(fake<AuthApi> { throw http(500, "{}") }, other).logoutAll() } }
        assertEquals("t", other.token)
    }

    @Test
    fun theViewModelRunsOneRequestAtATime() {
        var calls = 0
        val viewModel = AuthViewModel(AuthRepository(fake<AuthApi> { calls++; COROUTINE_SUSPENDED }, MemoryStore(null)))
        viewModel.login("a@b.es", "x", "phone")
        viewModel.login("a@b.es", "x", "phone")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, calls)
        assertTrue(viewModel.state.value.loading)
        // Leaving the screen cancels the request, so the next action goes through.
        viewModel.navigate(AuthScreen.Login)
        viewModel.forgotPassword("a@b.es")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, calls)
    }
}
