/*
 * Request body with installation_id, a numeric generation and the token string.
 */
package com.meltara.app.data.api

import com.google.gson.annotations.SerializedName

data class PushDeviceRequest(
    @SerializedName("installation_id") val installationId: String,
    val generation: Long,
    val token: String
)
