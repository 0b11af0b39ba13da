/*
 * Exception type that carries a readable message for failed Bluetooth operations.
 */
package com.meltara.app.bluetooth

class BluetoothFailure(message: String) : Exception(message)
