/*
 * Declares a suspending Retrofit PUT to me/push-device whose reply is a PushBinding wrapped in
 * ApiEnvelope.
 */
package com.meltara.app.data.api

import retrofit2.http.Body
import retrofit2.http.PUT

interface PushApi {
    @PUT("me/push-device")
    suspend fun register(@Body request: PushDeviceRequest): ApiEnvelope<PushBinding>
}
