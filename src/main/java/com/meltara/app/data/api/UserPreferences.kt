/*
 * Gson reads two boolean preference flags from snake_case keys into this record.
 */
package com.meltara.app.data.api

import com.google.gson.annotations.SerializedName

data class UserPreferences(
    @SerializedName("access_notification") val accessNotification: Boolean,
    @SerializedName("email_offers") val emailOffers: Boolean,
)
