/*
 * Describes one access event by client event id, door id and occurrence time string, each under a
 * snake_case JSON key.
 */
package com.meltara.app.data.api

import com.google.gson.annotations.SerializedName

data class PendingAccessEventDto(
    @SerializedName("client_event_id") val clientEventId: String,
    @SerializedName("door_id") val doorId: Long,
    @SerializedName("occurred_at") val occurredAt: String
)
