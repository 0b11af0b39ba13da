/*
 * Wraps the single boolean read from the JSON key password_changed.
 */
package com.meltara.app.data.api

import com.google.gson.annotations.SerializedName

data class PasswordChangedData(
    @SerializedName("password_changed") val passwordChanged: Boolean
)
