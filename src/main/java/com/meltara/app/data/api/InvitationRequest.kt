/*
 * Body for creating an invitation; unlike InvitationDto, startsAt and endsAt here are required,
 * non-null strings.
 */
package com.meltara.app.data.api

import com.google.gson.annotations.SerializedName

data class InvitationRequest(
    @SerializedName("recipient_email") val recipientEmail: String,
    @SerializedName("starts_at") val startsAt: String,
    @SerializedName("ends_at") val endsAt: String,
    val schedules: List<WeeklyInterval>,
)
