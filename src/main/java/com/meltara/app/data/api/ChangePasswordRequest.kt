/*
 * Request body for changing a password; Gson writes currentPassword and confirmation under
 * snake_case keys.
 */
package com.meltara.app.data.api

import com.google.gson.annotations.SerializedName

data class ChangePasswordRequest(
    @SerializedName("current_password") val currentPassword: String,
    val password: String,
    @SerializedName("password_confirmation") val confirmation: String
)
