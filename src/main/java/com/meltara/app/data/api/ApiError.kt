/*
 * Error fields, including per-field message lists; any field missing from the JSON stays null.
 */
package com.meltara.app.data.api

data class ApiError(
    val message: String? = null,
    val code: String? = null,
    val errors: Map<String, List<String>>? = null,
)
