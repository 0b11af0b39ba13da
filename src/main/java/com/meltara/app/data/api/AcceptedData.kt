/*
 * Body of the envelope returned by the verification-email and forgot-password endpoints.
 */
package com.meltara.app.data.api

data class AcceptedData(val accepted: Boolean)
