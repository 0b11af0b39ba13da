/*
 * Wraps the single boolean read from the JSON key password_reset.
 */
package com.meltara.app.data.api

import com.google.gson.annotations.SerializedName

data class PasswordResetData(
    @SerializedName("password_reset") val passwordReset: Boolean
)
