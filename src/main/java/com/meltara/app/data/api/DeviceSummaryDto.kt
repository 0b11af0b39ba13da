/*
 * Summary of a device attached to a door, with snake_case JSON keys for the three type fields.
 */
package com.meltara.app.data.api

import com.google.gson.annotations.SerializedName

data class DeviceSummaryDto(
    val id: Long,
    val serial: String,
    @SerializedName("hardware_type") val hardwareType: String,
    @SerializedName("device_type") val deviceType: String,
    @SerializedName("connection_type") val connectionType: String,
    val battery: Int?,
    val enabled: Boolean,
)
