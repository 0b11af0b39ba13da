/*
 * Login response holding the access token, its type, an optional expires_at string and the
 * signed-in UserDto.
 */
package com.meltara.app.data.api

import com.google.gson.annotations.SerializedName

data class LoginData(
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("token_type") val tokenType: String,
    @SerializedName("expires_at") val expiresAt: String?,
    val user: UserDto,
)
