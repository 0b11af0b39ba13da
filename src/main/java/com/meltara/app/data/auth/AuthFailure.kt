/*
 * Exception carrying a message, optional error code, integer status and a required cause.
 */
package com.meltara.app.data.auth

class AuthFailure(
    message: String,
    val code: String?,
    val status: Int,
    cause: Throwable,
) : Exception(message, cause)
