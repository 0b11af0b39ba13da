/*
 * Login request body: email, password and a value sent under device_name.
 */
package com.meltara.app.data.api

import com.google.gson.annotations.SerializedName

data class LoginRequest(
    val email: String,
    val password: String,
    @SerializedName("device_name") val deviceName: String,
)
