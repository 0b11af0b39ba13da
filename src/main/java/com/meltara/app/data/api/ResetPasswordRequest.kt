/*
 * Reset body carrying email, token, new password and its confirmation, the last serialized as
 * password_confirmation.
 */
package com.meltara.app.data.api

import com.google.gson.annotations.SerializedName

data class ResetPasswordRequest(
    val email: String,
    val token: String,
    val password: String,
    @SerializedName("password_confirmation") val confirmation: String
)
