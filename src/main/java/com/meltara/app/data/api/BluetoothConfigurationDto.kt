/*
 * Per-door Bluetooth settings from the server, with snake_case JSON keys mapped to fields;
 * toString leaves out the serial and hardware type and masks the password.
 */
package com.meltara.app.data.api

import com.google.gson.annotations.SerializedName

data class BluetoothConfigurationDto(
    @SerializedName("door_id") val doorId: Long,
    @SerializedName("device_id") val deviceId: Long,
    val serial: String,
    val password: String,
    @SerializedName("hardware_type") val hardwareType: String,
) {
    override fun toString(): String =
        "BluetoothConfigurationDto(doorId=$doorId, deviceId=$deviceId, password=[REDACTED])"
}
