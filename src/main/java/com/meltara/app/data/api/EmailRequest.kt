package com.meltara.app.data.api

/**
 * Body of the calls that take only an address: verification resend and forgot-password.
 */
data class EmailRequest(val email: String)
