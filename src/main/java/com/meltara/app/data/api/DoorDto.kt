/*
 * Door returned by the door endpoints, carrying its parking, an optional Bluetooth device and
 * photo metadata under snake_case JSON keys.
 */
package com.meltara.app.data.api

import com.google.gson.annotations.SerializedName

data class DoorDto(
    val id: Long,
    val name: String,
    val description: String?,
    @SerializedName("can_open_bluetooth") val canOpenBluetooth: Boolean,
    val parking: ParkingSummaryDto,
    @SerializedName("can_manage") val canManage: Boolean = false,
    @SerializedName("bluetooth_device") val bluetoothDevice: DeviceSummaryDto? = null,
    @SerializedName("photo_url") val photoUrl: String? = null,
    @SerializedName("photo_version") val photoVersion: String? = null,
)
