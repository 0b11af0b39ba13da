/*
 * Builds Retrofit clients for the app's API interfaces, all sharing the same base URL, Gson
 * conversion and a header-adding OkHttp interceptor. Every create call builds a fresh Retrofit and
 * OkHttpClient. Creation throws IllegalStateException when API_BASE_URL is blank.
 */
package com.meltara.app.data.api

import com.meltara.app.BuildConfig
import com.meltara.app.data.session.SessionStore

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClientFactory {
    fun createAuthApi(sessionStore: SessionStore): AuthApi = retrofit(sessionStore).create(AuthApi::class.java)

    fun createDoorApi(sessionStore: SessionStore): DoorApi = retrofit(sessionStore).create(DoorApi::class.java)

    fun createAccessEventApi(sessionStore: SessionStore): AccessEventApi =
        retrofit(sessionStore).create(AccessEventApi::class.java)

    fun createPushApi(sessionStore: SessionStore): PushApi = retrofit(sessionStore).create(PushApi::class.java)

    private fun retrofit(sessionStore: SessionStore): Retrofit {
        val baseUrl = BuildConfig.API_BASE_URL
        check(baseUrl.isNotBlank()) { "API_BASE_URL must be configured for this build" }

        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val token = sessionStore.accessToken()
                val request = chain.request().newBuilder()
                    .header("Accept", "application/json")
                    .apply {
                        // With a null or blank token no Authorization header is added, so requests
                        // made before a token exists go out without one.
                        if (!token.isNullOrBlank()) {
                            header("Authorization", "Bearer $token")
                        }
                    }
                    .build()
                chain.proceed(request)
            }
            .build()

        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
}
