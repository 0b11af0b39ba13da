/*
 * Gson maps one weekly window: an integer day plus unparsed start and end strings.
 */
package com.meltara.app.data.api

import com.google.gson.annotations.SerializedName

data class WeeklyInterval(
    @SerializedName("day_of_week") val dayOfWeek: Int,
    @SerializedName("starts_at") val startsAt: String,
    @SerializedName("ends_at") val endsAt: String,
)
