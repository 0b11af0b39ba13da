package com.meltara.app.bluetooth

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.meltara.app.data.api.BluetoothConfigurationDto
import com.meltara.stubs.ParkingDoorStandIn
import com.meltara.stubs.Phone
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AndroidParkingDoorOpenerTest {
    // The backend stand-in's Bluetooth door.
    private val serial = "1A2B3C4D"
    private val password = "00112233445566778899"
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() {
        Phone.prepare()
        ParkingDoorStandIn.bluetooth(on = true)
        ParkingDoorStandIn.grantPermissions()
    }

    /**
     * Runs open on the main thread, as the app's viewModelScope does, so Robolectric's clock
     * stands in for the 20 s scan and the 1 s pulse instead of real waiting.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun open(): OpenResult {
        val configuration = BluetoothConfigurationDto(1, 1, serial, password, "parkingdoor")
        val result = CoroutineScope(Dispatchers.Main).async { AndroidParkingDoorOpener(app).open(configuration) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25))
        return result.getCompleted()
    }

    @Test
    fun opensTheDoorWithOnePulse() {
        val door = ParkingDoorStandIn.place(serial, password)
        assertEquals(OpenResult.Opened, open())
        assertEquals(listOf(0x80, 0x00), door.pulses)
    }

    @Test
    fun aWrongPasswordIsRefusedWithoutPulse() {
        val door = ParkingDoorStandIn.place(serial, "FFEEDDCCBBAA99887766")
        assertTrue(open() is OpenResult.Failed)
        assertEquals(emptyList<Int>(), door.pulses)
    }

    @Test
    fun bluetoothOffIsReported() {
        ParkingDoorStandIn.bluetooth(on = false)
        assertEquals(OpenResult.BluetoothDisabled, open())
    }

    @Test
    fun noDoorInRangeEndsAfterTheScan() {
        assertEquals(OpenResult.DeviceNotFound, open())
    }

    @Test
    fun oneMissingPermissionStopsTheAttempt() {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        assertEquals(OpenResult.PermissionMissing, open())
    }
}
