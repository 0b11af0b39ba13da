/*
 * Contract for opening a door: permission queries, plus a suspending open that reports its outcome
 * as an OpenResult.
 */
package com.meltara.app.bluetooth

import com.meltara.app.data.api.BluetoothConfigurationDto

interface DoorOpener {
    fun requiredPermissions(): Array<String>
    fun hasPermissions(): Boolean
    suspend fun open(configuration: BluetoothConfigurationDto): OpenResult
}
