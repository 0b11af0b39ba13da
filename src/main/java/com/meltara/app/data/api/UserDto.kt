/*
 * Gson maps a user JSON object here; email_verified_at may be null or absent.
 */
package com.meltara.app.data.api

import com.google.gson.annotations.SerializedName

data class UserDto(
    val id: Long,
    val name: String,
    val lastname: String,
    val email: String,
    @SerializedName("email_verified_at") val emailVerifiedAt: String?,
    val status: String,
)
