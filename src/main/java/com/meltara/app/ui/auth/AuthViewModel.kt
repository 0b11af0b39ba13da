/*
 * Drives the sign-in and account screens through one Compose state value of AuthUiState, which
 * each action replaces or copies after an AuthRepository call. Public actions go through the
 * private launch helper. It refuses to start while a request is loading, sets loading and clears
 * the message, then runs the call in viewModelScope and keeps its Job in request so that
 * navigation can cancel it. The same helper turns failures into messages, and it resets to the
 * login screen on a 401 or a lost session. Factory lets ViewModelProvider build the model with its
 * repository.
 */
package com.meltara.app.ui.auth

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.meltara.app.data.api.UserPreferences
import com.meltara.app.data.auth.AuthFailure
import com.meltara.app.data.auth.AuthRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AuthViewModel(private val repository: AuthRepository) : ViewModel() {
    /**
     * The first screen depends on whether a session already exists, so a returning user starts on
     * Home while the user is reloaded.
     */
    val state: MutableState<AuthUiState> = mutableStateOf(
        AuthUiState(if (repository.hasSession()) AuthScreen.Home else AuthScreen.Welcome),
    )
    private var request: Job? = null

    init { if (repository.hasSession()) refreshSession() }

    /**
     * Cancelling the pending job stops a late result from overwriting the new screen. Loading is
     * reset here because the cancelled block never clears it.
     */
    fun navigate(screen: AuthScreen) { request?.cancel(); state.value = state.value.copy(screen = screen, loading = false, message = null) }
    /**
     * With reset, page 1 is requested and replaces the list. Otherwise page historyPage + 1 is
     * appended, and entries whose id is already present are dropped, so a repeated item 7 keeps
     * only its first copy. Page numbers come from the response meta, not from the requested
     * number.
     */
    fun loadHistory(reset: Boolean = false) = launch { val page = repository.history(if (reset) 1 else state.value.historyPage + 1); state.value = state.value.copy(loading = false, history = if (reset) page.data else (state.value.history + page.data).distinctBy { it.id }, historyPage = page.meta.currentPage, historyLastPage = page.meta.lastPage) }
    fun loadPreferences() = launch { state.value = state.value.copy(loading = false, preferences = repository.preferences()) }
    fun savePreferences(preferences: UserPreferences) = launch { val saved = repository.savePreferences(preferences); state.value = state.value.copy(loading = false, message = "Preferencias guardadas.", preferences = saved) }

    fun login(email: String, password: String, deviceName: String) = launch {
        val user = repository.login(email, password, deviceName)
        // Building a new AuthUiState instead of copying leaves every other field at its defaults.
        state.value = AuthUiState(screen = AuthScreen.Home, user = user)
    }

    fun register(name: String, lastname: String, email: String, password: String, confirmation: String) = launch {
        repository.register(name, lastname, email, password, confirmation)
        // The trimmed email is kept so resendVerification can use it from the VerifyEmail screen.
        state.value = AuthUiState(screen = AuthScreen.VerifyEmail, email = email.trim())
    }

    fun forgotPassword(email: String) = launch {
        repository.forgotPassword(email)
        state.value = AuthUiState(screen = AuthScreen.Login, message = "Si la cuenta existe, recibirás un correo de recuperación.")
    }

    fun resendVerification() = launch {
        // Without a stored email nothing is sent, and only the loading flag set by launch is
        // cleared.
        val email = state.value.email ?: return@launch run { state.value = state.value.copy(loading = false) }
        repository.resendVerification(email)
        state.value = state.value.copy(loading = false, message = "Correo de verificación enviado.")
    }

    fun returnFromEmailVerification() {
        request?.cancel()
        state.value = AuthUiState(
            screen = AuthScreen.Login,
            message = "Vuelve a iniciar sesión para continuar con tu cuenta verificada.",
        )
        // If a session survived, refreshSession reloads the user and, on success, replaces this
        // Login state with Home.
        if (repository.hasSession()) refreshSession()
    }

    fun openResetPassword(email: String?, token: String?) {
        request?.cancel()
        // A link missing the email or token leaves the current screen unchanged, only no longer loading.
        if (!email.isNullOrBlank() && !token.isNullOrBlank()) {
            state.value = AuthUiState(
                screen = AuthScreen.ResetPassword,
                email = email,
                resetToken = token,
            )
        } else state.value = state.value.copy(loading = false)
    }

    fun resetPassword(password: String, confirmation: String) = launch {
        // Email and token are the values stored by openResetPassword.
        repository.resetPassword(state.value.email.orEmpty(), state.value.resetToken.orEmpty(), password, confirmation)
        state.value = AuthUiState(
            screen = AuthScreen.Login,
            message = "Contraseña restablecida. Ya puedes iniciar sesión.",
        )
    }

    fun updateProfile(name: String, lastname: String) = launch {
        val user = repository.updateProfile(name, lastname)
        state.value = AuthUiState(screen = AuthScreen.Profile, user = user, message = "Perfil actualizado.")
    }

    fun changePassword(current: String, password: String, confirmation: String) = launch {
        repository.changePassword(current, password, confirmation)
        state.value = state.value.copy(loading = false, message = "Contraseña actualizada.")
    }

    fun logout() = launch {
        repository.logout()
        state.value = AuthUiState(screen = AuthScreen.Welcome)
    }

    fun logoutAll() = launch {
        repository.logoutAll()
        state.value = AuthUiState(
            screen = AuthScreen.Login,
            message = "Se han cerrado todas las sesiones de tu cuenta.",
        )
    }

    /**
     * Used by init and returnFromEmailVerification.
     */
    private fun refreshSession() = launch {
        val user = repository.currentUser()
        state.value = AuthUiState(screen = AuthScreen.Home, user = user)
    }

    private fun launch(block: suspend () -> Unit) {
        // A call made while loading is true is dropped without any feedback.
        if (state.value.loading) return
        state.value = state.value.copy(loading = true, message = null)
        request = viewModelScope.launch {
            try {
                block()
            } catch (error: CancellationException) {
                // Rethrowing keeps cancellation out of the generic Exception branch, so a
                // cancelled job shows no connection message.
                throw error
            } catch (error: AuthFailure) {
                val message = if (error.code == "email_not_verified") {
                    "Debes verificar tu correo antes de iniciar sesión."
                } else {
                    error.message ?: "No se ha podido completar la solicitud."
                }
                // A lost session or an unauthorized response sends the user back to login.
                state.value = if ((repository.hasSession() || state.value.user == null) && error.status != 401) {
                    // For example, a failed login with no session and no user, and a status other
                    // than 401, shows its message in place. A 401, or a failure after the session
                    // vanished while a user was loaded, goes to login.
                    state.value.copy(loading = false, message = message)
                } else {
                    AuthUiState(screen = AuthScreen.Login, message = "La sesión ha caducado o ya no está autorizada. Inicia sesión de nuevo.")
                }
            } catch (_: Exception) {
                // Any other exception is reported as a connection problem.
                state.value = state.value.copy(loading = false, message = "No podemos conectar con Meltara. Revisa tu conexión.")
            }
        }
    }

    /**
     * create ignores modelClass and always returns an AuthViewModel, so the cast only holds when
     * that class is requested.
     */
    class Factory(private val repository: AuthRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            AuthViewModel(repository) as T
    }
}
