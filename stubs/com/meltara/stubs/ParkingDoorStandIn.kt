/*
 * Stand-in for the ParkingDoor Bluetooth controller (a device), working under Robolectric's
 * Bluetooth shadows. A placed door advertises its serial to the phone's LE scanner (name
 * "ParkingDoor", service data 0xFE89) and serves the ParkingDoor GATT service to whoever connects:
 * a fresh 6-byte challenge on each read, the AES login response checked against its password, and
 * the port writes recorded (refused before a good login). The host's part, switching Bluetooth and
 * granting its permissions, is here too.
 */
package com.meltara.stubs

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import com.meltara.app.bluetooth.ParkingDoorProtocol
import java.security.SecureRandom
import java.util.UUID
import org.robolectric.Shadows.shadowOf

object ParkingDoorStandIn {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val adapter get() = app.getSystemService(BluetoothManager::class.java).adapter

    /** Switches the phone's Bluetooth, as the user would from quick settings. */
    fun bluetooth(on: Boolean) = shadowOf(adapter).setEnabled(on)

    /** Grants what the opener asks for, as the user would in the permission dialog. */
    fun grantPermissions() = shadowOf(app).grantPermissions(
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT,
        // What the opener asks for below SDK 31.
        Manifest.permission.ACCESS_FINE_LOCATION,
    )

    /**
     * Puts a door in range: every later scan finds it. Bluetooth must be on, since the phone has
     * no LE scanner otherwise. Robolectric resets the adapter between tests, which takes the door
     * away again.
     */
    fun place(serial: String, passwordHex: String): Door {
        val hex = ParkingDoorProtocol.normalizedSerial(serial)
        val door = Door(hex.hexToBytes(), passwordHex)
        val device = adapter.getRemoteDevice("C0:DE:" + hex.chunked(2).joinToString(":"))
        shadowOf(device).setGattConnectionInterceptor(door::serve)
        val name = "ParkingDoor".toByteArray()
        // Flags, complete local name, then service data: 0xFE89 low byte first and the serial.
        val advertisement = byteArrayOf(2, 0x01, 0x06, (name.size + 1).toByte(), 0x09) + name +
            byteArrayOf(7, 0x16, 0x89.toByte(), 0xFE.toByte()) + door.serial
        val scanner = checkNotNull(adapter.bluetoothLeScanner) { "Switch Bluetooth on before placing a door." }
        @Suppress("DEPRECATION")
        val result = ScanResult(device, ScanRecord.parseFromBytes(advertisement), -60, SystemClock.elapsedRealtimeNanos())
        shadowOf(scanner).addScanResult(result)
        return door
    }

    class Door internal constructor(internal val serial: ByteArray, private val password: String) {
        /** Every byte the app wrote to the ports after a good login, in order: 0x80 then 0x00 is a pulse. */
        val pulses = mutableListOf<Int>()

        /** Robolectric calls this on each connectGatt to the door, with the app's callback set. */
        internal fun serve(gatt: BluetoothGatt) {
            val shadow = shadowOf(gatt)
            val service = BluetoothGattService(ParkingDoorProtocol.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            service.addCharacteristic(characteristic(ParkingDoorProtocol.randomUuid, BluetoothGattCharacteristic.PROPERTY_READ))
            service.addCharacteristic(characteristic(ParkingDoorProtocol.passwordUuid, BluetoothGattCharacteristic.PROPERTY_WRITE))
            service.addCharacteristic(characteristic(ParkingDoorProtocol.portsUuid, BluetoothGattCharacteristic.PROPERTY_WRITE))
            shadow.addDiscoverableService(service)
            // The shadow reports the app's reads and writes to this connection, which answers them.
            val connection = Connection(shadow.gattCallback)
            shadow.setGattCallback(connection)
            connection.later { shadow.notifyConnection(gatt.device.address) }
        }

        private fun characteristic(uuid: UUID, property: Int): BluetoothGattCharacteristic {
            val readable = property == BluetoothGattCharacteristic.PROPERTY_READ
            val permission = if (readable) BluetoothGattCharacteristic.PERMISSION_READ else BluetoothGattCharacteristic.PERMISSION_WRITE
            // The shadow reports no read of a characteristic without a value; the answer replaces it.
            @Suppress("DEPRECATION")
            return BluetoothGattCharacteristic(uuid, property, permission).apply { if (readable) value = ByteArray(6) }
        }

        /** One link: a login holds only for it, and a challenge serves one login attempt. */
        private inner class Connection(private val app: BluetoothGattCallback) : BluetoothGattCallback() {
            private val radio = Handler(Looper.getMainLooper())
            private var challenge: ByteArray? = null
            private var loggedIn = false

            /** A phone hears the door after the call returns, never inside it. */
            fun later(answer: () -> Unit) {
                radio.post(answer)
            }

            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                later { app.onConnectionStateChange(gatt, status, newState) }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) =
                later { app.onServicesDiscovered(gatt, status) }

            // From SDK 33 (the host runs 35) the shadow, like a phone, calls the overload with the value.
            override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
                val random = ByteArray(6).also(SecureRandom()::nextBytes)
                challenge = random
                later { app.onCharacteristicRead(gatt, characteristic, random, BluetoothGatt.GATT_SUCCESS) }
            }

            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                @Suppress("DEPRECATION")
                val value = characteristic.value
                val accepted = when (characteristic.uuid) {
                    ParkingDoorProtocol.passwordUuid -> {
                        val expected = challenge?.let { ParkingDoorProtocol.createLoginResponse(password, it) }
                        challenge = null
                        loggedIn = expected != null && value.contentEquals(expected)
                        loggedIn
                    }
                    ParkingDoorProtocol.portsUuid -> loggedIn.also { if (it) value.forEach { byte -> pulses += byte.toInt() and 0xFF } }
                    else -> false
                }
                val answer = if (accepted) BluetoothGatt.GATT_SUCCESS else BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION
                later { app.onCharacteristicWrite(gatt, characteristic, answer) }
            }
        }
    }

    private fun String.hexToBytes() = chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
