/*
 * Wraps the AuthApi endpoints for sign-in, registration, profile, preferences, password and logout
 * flows, trimming names and emails before sending and returning the response's data payload. Every
 * network method except logout runs through apiCall, which turns an HttpException into AuthFailure
 * and clears the stored session on 401, or on 403 while a token is stored. Login saves the token
 * and expiry into SessionStore. Reset, logout and logoutAll call onLogout and then clear the
 * store.
 */
package com.meltara.app.data.auth

import com.meltara.app.data.api.AcceptedData
import com.meltara.app.data.api.ApiError
import com.meltara.app.data.api.AuthApi
import com.meltara.app.data.api.ChangePasswordRequest
import com.meltara.app.data.api.EmailRequest
import com.meltara.app.data.api.HistoryPage
import com.meltara.app.data.api.LoginRequest
import com.meltara.app.data.api.PasswordChangedData
import com.meltara.app.data.api.PasswordResetData
import com.meltara.app.data.api.RegisterRequest
import com.meltara.app.data.api.ResetPasswordRequest
import com.meltara.app.data.api.UpdateProfileRequest
import com.meltara.app.data.api.UserDto
import com.meltara.app.data.api.UserPreferences
import com.meltara.app.data.session.SessionStore
import com.google.gson.Gson
import java.util.concurrent.CancellationException
import retrofit2.HttpException

class AuthRepository(
    private val api: AuthApi,
    private val sessionStore: SessionStore,
    private val gson: Gson = Gson(),
    private val onLogout: () -> Unit = {}
) {
    fun hasSession(): Boolean = !sessionStore.accessToken().isNullOrBlank()

    suspend fun login(email: String, password: String, deviceName: String): UserDto = apiCall {
        val response = api.login(LoginRequest(email.trim(), password, deviceName))
        val data = response.data
        // This is reached only after the server accepts the credentials, because a failed request
        // throws first. The onLogout callback fires before the new token and expiry are written.
        onLogout()
        sessionStore.saveAccessToken(data.accessToken)
        sessionStore.saveExpiry(data.expiresAt)
        data.user
    }

    suspend fun register(
        name: String,
        lastname: String,
        email: String,
        password: String,
        confirmation: String
    ): UserDto = apiCall {
        api.register(
            RegisterRequest(name.trim(), lastname.trim(), email.trim(), password, confirmation)
        ).data
    }

    suspend fun currentUser(): UserDto = apiCall { api.me().data }

    suspend fun history(page: Int): HistoryPage = apiCall { api.history(page) }

    suspend fun preferences(): UserPreferences = apiCall { api.preferences().data }

    suspend fun savePreferences(preferences: UserPreferences): UserPreferences = apiCall {
        api.savePreferences(preferences).data
    }

    suspend fun forgotPassword(email: String): AcceptedData = apiCall {
        api.forgotPassword(EmailRequest(email.trim())).data
    }

    suspend fun resendVerification(email: String): AcceptedData = apiCall {
        api.resendVerification(EmailRequest(email.trim())).data
    }

    suspend fun resetPassword(
        email: String,
        token: String,
        password: String,
        confirmation: String
    ): PasswordResetData = apiCall {
        val result = api.resetPassword(
            ResetPasswordRequest(email.trim(), token, password, confirmation)
        ).data
        // The session is cleared only after the reset succeeds. A failed reset leaves the session
        // in place unless apiCall cleared it for a 401 or 403.
        onLogout()
        sessionStore.clear()
        result
    }

    suspend fun updateProfile(name: String, lastname: String): UserDto = apiCall {
        api.updateProfile(UpdateProfileRequest(name.trim(), lastname.trim())).data
    }

    suspend fun changePassword(
        current: String,
        password: String,
        confirmation: String
    ): PasswordChangedData = apiCall {
        api.changePassword(
            ChangePasswordRequest(current, password, confirmation)
        ).data
    }

    suspend fun logout() {
        // Logout bypasses apiCall, so a server error neither raises AuthFailure nor prevents the
        // local clear. Cancellation is rethrown, and the finally block still clears the session.
        try {
            api.logout()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // The local clearing below resets the session either way.
        } finally {
            onLogout()
            sessionStore.clear()
        }
    }

    suspend fun logoutAll(): Unit = apiCall {
        // Unlike logout, a failure here throws AuthFailure before the lines below run. The local
        // session survives unless the status was 401, or 403 with a token stored.
        api.logoutAll()
        onLogout()
        sessionStore.clear()
    }

    private suspend fun <T> apiCall(block: suspend () -> T): T = try {
        block()
    } catch (error: HttpException) {
        // A 403 counts as a lost session only when a token is present. A 403 without one passes
        // through without touching the store.
        if (error.code() == 401 || (error.code() == 403 && hasSession())) {
            onLogout()
            sessionStore.clear()
        }
        // A missing or malformed error body yields null instead of replacing the original
        // HttpException.
        val apiError = runCatching {
            gson.fromJson(error.response()?.errorBody()?.string(), ApiError::class.java)
        }.getOrNull()
        throw AuthFailure(
            message = apiError?.errors?.values?.firstOrNull()?.firstOrNull()
                ?: apiError?.message
                ?: "No se ha podido completar la solicitud.",
            code = apiError?.code,
            status = error.code(),
            cause = error
        )
    }
}
