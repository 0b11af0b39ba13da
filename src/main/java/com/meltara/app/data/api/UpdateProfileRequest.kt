/*
 * Request body carrying only the name and lastname fields.
 */
package com.meltara.app.data.api

data class UpdateProfileRequest(
    val name: String,
    val lastname: String
)
