/*
 * Wraps one BLE GATT connection to a device and turns Android's callback-based GATT operations
 * into suspending calls. For each operation, the code stores a fresh CompletableDeferred in a
 * field, starts the request and awaits it. The shared callback then completes that deferred with
 * the value or fails it with a BluetoothFailure. connect succeeds only after services are
 * discovered and the ParkingDoorProtocol service is present, and read and write must follow a
 * successful connect. Each read or write replaces its shared deferred, so only one of each can be
 * awaited at a time, and close releases the handle.
 */
package com.meltara.app.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout

class GattSession(
    private val context: Context,
    private val device: BluetoothDevice,
) : AutoCloseable {
    /**
     * Set by connect and cleared by close.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * Completed once the service is found, or failed by any connection error or disconnect;
     * connect awaits it.
     */
    private var connection = CompletableDeferred<Unit>()
    /**
     * A deferred completes only once, so any later completion of the same one is ignored.
     */
    private var pendingRead = CompletableDeferred<ByteArray>()
    private var pendingWrite = CompletableDeferred<Unit>()

    private val callback = object : BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            when {
                // Checked first, so a non-success status fails the connection whatever newState
                // reports.
                status != BluetoothGatt.GATT_SUCCESS -> connection.completeExceptionally(
                    BluetoothFailure("Error de conexión Bluetooth ($status)."),
                )

                newState == BluetoothProfile.STATE_CONNECTED -> {
                    // Being connected is not enough, because characteristics can be looked up only
                    // after discovery, so connect keeps waiting for onServicesDiscovered.
                    if (!gatt.discoverServices()) {
                        connection.completeExceptionally(BluetoothFailure("No se han podido buscar los servicios."))
                    }
                }

                // If connection has already completed, this has no effect, and a pending read or
                // write waits until its own timeout.
                newState == BluetoothProfile.STATE_DISCONNECTED -> connection.completeExceptionally(
                    BluetoothFailure("El dispositivo se ha desconectado."),
                )
            }
        }

        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // Discovery must succeed and must also expose the ParkingDoorProtocol service.
            if (status == BluetoothGatt.GATT_SUCCESS && gatt.getService(ParkingDoorProtocol.serviceUuid) != null) {
                connection.complete(Unit)
            } else {
                connection.completeExceptionally(BluetoothFailure("Servicio ParkingDoor no encontrado."))
            }
        }

        // Older Android versions report the value through the characteristic itself; the overload
        // below receives it as a parameter, and both pass it to finishRead.
        @Deprecated("Deprecated by Android")
        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int,
        ) {
            val value = characteristic.value
            finishRead(value, status)
        }

        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
            status: Int,
        ) {
            finishRead(value, status)
        }

        private fun finishRead(value: ByteArray, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                pendingRead.complete(value)
            } else {
                pendingRead.completeExceptionally(BluetoothFailure("No se ha podido leer el reto del dispositivo."))
            }
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int,
        ) {
            if (status == BluetoothGatt.GATT_SUCCESS) pendingWrite.complete(Unit)
            else pendingWrite.completeExceptionally(BluetoothFailure("El dispositivo ha rechazado el comando."))
        }
    }

    @SuppressLint("MissingPermission")
    suspend fun connect() = withTimeout(15_000L) {
        gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
        connection.await()
    }

    @SuppressLint("MissingPermission")
    suspend fun read(uuid: UUID): ByteArray = withTimeout(8_000L) {
        // Replaced before the request starts, so the callback completes this call's deferred and
        // not a stale one.
        pendingRead = CompletableDeferred()
        // A false return means the request was never queued and no callback will arrive, so the
        // code throws at once instead of waiting the full 8 seconds.
        if (gatt!!.readCharacteristic(characteristic(uuid))) pendingRead.await()
        else throw BluetoothFailure("No se ha podido iniciar la lectura.")
    }

    @SuppressLint("MissingPermission")
    suspend fun write(uuid: UUID, value: ByteArray) = withTimeout(8_000L) {
        val characteristic = characteristic(uuid)
        pendingWrite = CompletableDeferred()
        // Android 13+ takes the value directly; older versions need it set on the characteristic.
        val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On this path the call returns a status code, and the write counts as started only
            // when that code is GATT_SUCCESS.
            gatt!!.writeCharacteristic(
                characteristic,
                value,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
            ) == BluetoothGatt.GATT_SUCCESS
        } else {
            @Suppress("DEPRECATION")
            characteristic.value = value
            @Suppress("DEPRECATION")
            gatt!!.writeCharacteristic(characteristic)
        }
        if (started) pendingWrite.await() else throw BluetoothFailure("No se ha podido iniciar el comando.")
    }

    /**
     * A null gatt, a missing service and a missing characteristic all produce the same failure.
     */
    private fun characteristic(uuid: UUID): BluetoothGattCharacteristic =
        gatt?.getService(ParkingDoorProtocol.serviceUuid)?.getCharacteristic(uuid)
            ?: throw BluetoothFailure("Característica Bluetooth no encontrada.")

    @SuppressLint("MissingPermission")
    override fun close() {
        // The finally block releases the handle even if disconnect throws.
        try {
            gatt?.disconnect()
        } finally {
            gatt?.close()
            // Clearing the field makes repeated close calls do nothing.
            gatt = null
        }
    }
}
