/*
 * Sign-up body with name, lastname, email, password and its confirmation, the last sent under the
 * JSON key password_confirmation.
 */
package com.meltara.app.data.api

import com.google.gson.annotations.SerializedName

data class RegisterRequest(
    val name: String,
    val lastname: String,
    val email: String,
    val password: String,
    @SerializedName("password_confirmation") val passwordConfirmation: String
)
