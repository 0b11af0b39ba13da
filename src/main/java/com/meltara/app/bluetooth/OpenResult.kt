/*
 * Possible outcomes of a door-open attempt: success, three specific precondition failures, or a
 * failure with a reason.
 */
package com.meltara.app.bluetooth

sealed interface OpenResult {
    data object Opened : OpenResult
    data object BluetoothDisabled : OpenResult
    data object PermissionMissing : OpenResult
    data object DeviceNotFound : OpenResult
    data class Failed(val reason: String) : OpenResult
}
