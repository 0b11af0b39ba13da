/*
 * Carries a parking's id, name, optional address and optional timezone, mapped to JSON by property
 * name.
 */
package com.meltara.app.data.api

data class ParkingSummaryDto(
    val id: Long,
    val name: String,
    val address: String?,
    val timezone: String? = null
)
