/*
 * Invitation read from JSON, with Gson mapping snake_case keys such as door_id onto camelCase
 * properties; the four time fields are nullable strings left unparsed.
 */
package com.meltara.app.data.api

import com.google.gson.annotations.SerializedName

data class InvitationDto(
    val id: Long,
    @SerializedName("door_id") val doorId: Long,
    @SerializedName("recipient_email") val recipientEmail: String,
    @SerializedName("starts_at") val startsAt: String?,
    @SerializedName("ends_at") val endsAt: String?,
    @SerializedName("resolved_at") val resolvedAt: String?,
    @SerializedName("revoked_at") val revokedAt: String?,
    val schedules: List<WeeklyInterval>,
)
