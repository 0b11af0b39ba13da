/*
 * Retrofit endpoints for doors, their users, invitations and photos, each a suspend call run from
 * a coroutine. Most responses come wrapped in ApiEnvelope. The exceptions are history, which
 * returns HistoryPage, the two revoke calls, which return nothing, and photo, which returns a raw
 * body.
 */
package com.meltara.app.data.api

import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

interface DoorApi {
    @GET("doors")
    suspend fun doors(): ApiEnvelope<List<DoorDto>>

    @GET("doors/{door}/bluetooth-configuration")
    suspend fun bluetoothConfiguration(@Path("door") doorId: Long): ApiEnvelope<BluetoothConfigurationDto>

    /**
     * Paged: the caller picks page and fetches further pages itself.
     */
    @GET("doors/{door}/access-events")
    suspend fun history(@Path("door") doorId: Long, @Query("page") page: Int): HistoryPage

    @GET("doors/{door}/users")
    suspend fun users(@Path("door") doorId: Long): ApiEnvelope<List<DoorUserDto>>

    @DELETE("doors/{door}/users/{user}")
    suspend fun revokeUser(@Path("door") doorId: Long, @Path("user") userId: Long)

    /**
     * Invitations are listed per parking, created per door, and updated or revoked by their own
     * id.
     */
    @GET("parkings/{parking}/invitations")
    suspend fun invitations(@Path("parking") parkingId: Long): ApiEnvelope<List<InvitationDto>>

    @POST("doors/{door}/invitations")
    suspend fun createInvitation(@Path("door") doorId: Long, @Body request: InvitationRequest): ApiEnvelope<InvitationDto>

    @PUT("invitations/{invitation}")
    suspend fun updateInvitation(@Path("invitation") invitationId: Long, @Body request: InvitationRequest): ApiEnvelope<InvitationDto>

    @DELETE("invitations/{invitation}")
    suspend fun revokeInvitation(@Path("invitation") invitationId: Long)

    /**
     * Sends the photo as a multipart form part and returns the door with its photo fields updated.
     */
    @Multipart
    @POST("doors/{door}/photo")
    suspend fun uploadPhoto(
        @Path("door") doorId: Long,
        @Part photo: MultipartBody.Part,
    ): ApiEnvelope<DoorDto>

    @DELETE("doors/{door}/photo")
    suspend fun removePhoto(@Path("door") doorId: Long): ApiEnvelope<DoorDto>

    @Streaming
    @GET("doors/{door}/photo")
    suspend fun photo(
        @Path("door") doorId: Long,
        @Query("version") version: String,
    ): ResponseBody
}
