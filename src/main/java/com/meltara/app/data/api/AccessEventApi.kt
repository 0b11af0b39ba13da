/*
 * Retrofit endpoint that posts access events to sync and receives event DTOs back.
 */
package com.meltara.app.data.api

import retrofit2.http.Body
import retrofit2.http.POST

interface AccessEventApi {
    @POST("access-events/sync")
    suspend fun sync(@Body request: SyncAccessEventsRequest): ApiEnvelope<List<AccessEventDto>>
}
