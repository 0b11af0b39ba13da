/*
 * Declares the account and session endpoints as suspend Retrofit calls relative to the base URL.
 * Most results arrive inside ApiEnvelope, logout and logoutAll return nothing, and history returns
 * HistoryPage without the wrapper.
 */
package com.meltara.app.data.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

interface AuthApi {
    @POST("auth/register")
    suspend fun register(@Body request: RegisterRequest): ApiEnvelope<UserDto>

    @POST("auth/login")
    suspend fun login(@Body request: LoginRequest): ApiEnvelope<LoginData>

    @PUT("me")
    suspend fun updateProfile(@Body request: UpdateProfileRequest): ApiEnvelope<UserDto>

    @PUT("me/password")
    suspend fun changePassword(@Body request: ChangePasswordRequest): ApiEnvelope<PasswordChangedData>

    @POST("auth/email/verification-notification")
    suspend fun resendVerification(@Body request: EmailRequest): ApiEnvelope<AcceptedData>

    @POST("auth/forgot-password")
    suspend fun forgotPassword(@Body request: EmailRequest): ApiEnvelope<AcceptedData>

    @POST("auth/reset-password")
    suspend fun resetPassword(@Body request: ResetPasswordRequest): ApiEnvelope<PasswordResetData>

    @GET("me")
    suspend fun me(): ApiEnvelope<UserDto>

    @GET("me/preferences")
    suspend fun preferences(): ApiEnvelope<UserPreferences>

    @PUT("me/preferences")
    suspend fun savePreferences(@Body preferences: UserPreferences): ApiEnvelope<UserPreferences>

    /**
     * Declared to return Unit, so any response body is dropped and only success or an HTTP error
     * matters.
     */
    @POST("auth/logout")
    suspend fun logout()

    @POST("auth/logout-all")
    suspend fun logoutAll()

    /**
     * Parameters become query strings, e.g. history(2) requests access-events?page=2&per_page=25
     * because perPage defaults to 25.
     */
    @GET("access-events")
    suspend fun history(
        @Query("page") page: Int,
        @Query("per_page") perPage: Int = 25,
    ): HistoryPage
}
