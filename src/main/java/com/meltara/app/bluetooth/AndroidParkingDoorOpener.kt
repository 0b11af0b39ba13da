/*
 * Opens a parking door over Bluetooth LE in one suspend call. It checks the hardware type,
 * permissions and adapter state, then scans for an advertisement that matches the configured
 * serial. It connects to the device found, logs in, and pulses the open port for a fixed time.
 * Every exception except a non-timeout cancellation becomes an OpenResult.
 */
package com.meltara.app.bluetooth

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.ParcelUuid

import androidx.core.content.ContextCompat

import com.meltara.app.data.api.BluetoothConfigurationDto

import java.util.concurrent.CancellationException

import kotlin.coroutines.resume

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class AndroidParkingDoorOpener(
    private val context: Context
) : DoorOpener {
    private val manager = context.getSystemService(BluetoothManager::class.java)

    override suspend fun open(configuration: BluetoothConfigurationDto): OpenResult {
        // Only the "parkingdoor" hardware type is handled; any other value fails before
        // permissions or Bluetooth are checked.
        if (configuration.hardwareType != "parkingdoor")
            return OpenResult.Failed("Tipo de dispositivo no compatible.")
        if (!hasPermissions()) return OpenResult.PermissionMissing
        val adapter = manager?.adapter
            ?: return OpenResult.Failed("Este teléfono no admite Bluetooth LE.")
        if (!adapter.isEnabled) return OpenResult.BluetoothDisabled
        return try {
            // Serial normalization runs inside the try, so an exception it throws becomes a Failed
            // result.
            val serial = ParkingDoorProtocol.normalizedSerial(configuration.serial)
            // Scan returns null when there is no scanner, the scan fails or the scan times out;
            // all three give DeviceNotFound.
            val device = scan(adapter, serial)
                ?: return OpenResult.DeviceNotFound
            // The use block closes the session on success and on every exception, including the
            // cancellation that is rethrown below.
            GattSession(context, device).use { session ->
                session.connect()
                val random = session.read(ParkingDoorProtocol.randomUuid)
                // The login response is computed from the value just read, so the read must come
                // before this write.
                session.write(
                    ParkingDoorProtocol.passwordUuid,
                    ParkingDoorProtocol.createLoginResponse(
                        configuration.password,
                        random
                    )
                )
                // Activate the port, hold it for a second, then always reset it.
                session.write(ParkingDoorProtocol.portsUuid, byteArrayOf(ParkingDoorProtocol.openPort))
                try {
                    delay(ParkingDoorProtocol.pulseDurationMillis)
                } finally {
                    // NonCancellable lets the reset write run even when the coroutine was
                    // cancelled during the delay, so the port is not left active.
                    withContext(NonCancellable) {
                        session.write(ParkingDoorProtocol.portsUuid, byteArrayOf(ParkingDoorProtocol.closedPorts))
                    }
                }
            }
            OpenResult.Opened
        } catch (_: TimeoutCancellationException) {
            // This catch must stay above the CancellationException catch, because a timeout is a
            // subclass of it and would otherwise be rethrown.
            OpenResult.Failed("La puerta no ha respondido a tiempo. Comprueba su estado antes de repetir.")
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: SecurityException) {
            // This covers a permission revoked after the hasPermissions check.
            OpenResult.PermissionMissing
        } catch (error: Exception) {
            OpenResult.Failed(error.message ?: "No se ha podido abrir la puerta.")
        }
    }

    /**
     * On API 31 and above, scanning and connecting need their own permissions; older versions need
     * fine location to get scan results.
     */
    override fun requiredPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    override fun hasPermissions(): Boolean =
        requiredPermissions().all {
            ContextCompat.checkSelfPermission(context, it) ==
                PackageManager.PERMISSION_GRANTED
        }

    @SuppressLint("MissingPermission")
    private suspend fun scan(adapter: BluetoothAdapter, expectedSerial: String): BluetoothDevice? =
        suspendCancellableCoroutine { continuation ->
            val scanner = adapter.bluetoothLeScanner
            if (scanner == null) {
                continuation.resume(null)
                return@suspendCancellableCoroutine
            }
            val handler = Handler(context.mainLooper)
            // Both are lateinit because the callback and the timeout refer to each other.
            lateinit var callback: ScanCallback
            lateinit var timeout: Runnable
            callback = object : ScanCallback() {
                override fun onScanResult(callbackType: Int, result: ScanResult) {
                    val record = result.scanRecord ?: return
                    val name = record.deviceName ?: result.device.name
                    if (name !in ParkingDoorProtocol.acceptedDeviceNames) return
                    val data = record.getServiceData(ParcelUuid(ParkingDoorProtocol.advertisingServiceUuid))
                    // The first four service-data bytes become uppercase hex, for example 0A 1B FF
                    // 00 gives "0A1BFF00". Shorter data yields null, which never equals the serial
                    // and leaves only the raw-record check.
                    val serial = data?.takeIf { it.size >= 4 }?.copyOfRange(0, 4)?.toHex()
                    val matches = serial.equals(expectedSerial, true) ||
                        ParkingDoorProtocol.matchesAdvertisement(record.bytes, expectedSerial)
                    // The isActive check stops a second resume when more results arrive before
                    // stopScan takes effect.
                    if (matches && continuation.isActive) {
                        handler.removeCallbacks(timeout)
                        scanner.stopScan(this)
                        continuation.resume(result.device)
                    }
                }

                override fun onScanFailed(errorCode: Int) {
                    handler.removeCallbacks(timeout)
                    scanner.stopScan(this)
                    if (continuation.isActive) continuation.resume(null)
                }
            }
            // Posted on the main looper; it ends the scan with null once scanTimeoutMillis pass
            // without a match.
            timeout = Runnable {
                scanner.stopScan(callback)
                if (continuation.isActive) continuation.resume(null)
            }
            scanner.startScan(callback)
            handler.postDelayed(timeout, ParkingDoorProtocol.scanTimeoutMillis)
            // If the caller is cancelled, the pending timeout and the running scan are both
            // stopped.
            continuation.invokeOnCancellation {
                handler.removeCallbacks(timeout)
                scanner.stopScan(callback)
            }
        }

    private fun ByteArray.toHex(): String = joinToString("") { "%02X".format(it) }
}
