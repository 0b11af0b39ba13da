/*
 * One history entry read through Gson; the JSON key occurred_at fills occurredAt, and door may be
 * null.
 */
package com.meltara.app.data.api

import com.google.gson.annotations.SerializedName

data class HistoryEvent(
    val id: Long,
    @SerializedName("occurred_at") val occurredAt: String,
    val source: String,
    val door: HistoryDoor?,
    val user: HistoryUser? = null,
)
