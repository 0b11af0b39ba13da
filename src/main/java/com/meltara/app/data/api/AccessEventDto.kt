/*
 * Pairs the server id with the client_event_id field from snake_case JSON.
 */
package com.meltara.app.data.api

import com.google.gson.annotations.SerializedName

data class AccessEventDto(
    val id: Long,
    @SerializedName("client_event_id") val clientEventId: String,
)
