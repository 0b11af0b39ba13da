package com.meltara.app.bluetooth

import java.util.HexFormat
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ParkingDoorProtocolTest {
    private val serial = "1A2B3C4D"
    private val serialBytes = hex(serial)

    @Test
    fun loginResponseIsTheFirstAesBlockOfTheFixedClearText() {
        // Worked out apart with openssl (aes-128-ecb, no padding), key = password + challenge.
        val response = ParkingDoorProtocol.createLoginResponse("00112233445566778899", hex("0A0B0C0D0E0F"))
        assertArrayEquals(hex("F64E5739CF19F42A5A278B03E7A86146"), response)
    }

    @Test
    fun loginNeedsTenPasswordAndSixChallengeBytes() {
        assertThrows(IllegalArgumentException::class.java) { ParkingDoorProtocol.createLoginResponse("001122334455667788", ByteArray(6)) }
        assertThrows(IllegalArgumentException::class.java) { ParkingDoorProtocol.createLoginResponse("00112233445566778899", ByteArray(5)) }
    }

    @Test
    fun serialsAreTrimmedUppercasedAndEightHexDigits() {
        assertEquals(serial, ParkingDoorProtocol.normalizedSerial(" 1a2b3c4d\n"))
        for (bad in listOf("1A2B3C4", "1A2B3C4D5E", "1A2B3C4G")) {
            assertThrows(IllegalArgumentException::class.java) { ParkingDoorProtocol.normalizedSerial(bad) }
        }
    }

    @Test
    fun serviceDataCarriesTheSerialAfterTheUuid() {
        val record = hex("020106" + "071689FE") + serialBytes
        assertTrue(ParkingDoorProtocol.matchesAdvertisement(record, serial))
        assertFalse(ParkingDoorProtocol.matchesAdvertisement(record, "1A2B3C4E"))
    }

    @Test
    fun manufacturerDataCarriesTheSerialAtValueOffsetTwenty() {
        val value = hex("4C000215") + ByteArray(16) + serialBytes + hex("C5")
        assertTrue(ParkingDoorProtocol.matchesAdvertisement(byteArrayOf((value.size + 1).toByte(), -1) + value, serial))
    }

    @Test
    fun truncatedStructuresDoNotMatch() {
        // The length byte promises one byte more than the record holds.
        assertFalse(ParkingDoorProtocol.matchesAdvertisement(hex("081689FE") + serialBytes, serial))
        // Service data too short to hold a whole serial after the UUID.
        assertFalse(ParkingDoorProtocol.matchesAdvertisement(hex("061689FE1A2B3C"), serial))
    }

    @Test
    fun zeroLengthPaddingEndsTheRecord() {
        // Scan records come padded with zeros to 31 bytes.
        assertFalse(ParkingDoorProtocol.matchesAdvertisement(hex("020106") + ByteArray(28), serial))
        assertFalse(ParkingDoorProtocol.matchesAdvertisement(hex("00071689FE") + serialBytes, serial))
    }

    private fun hex(text: String) = HexFormat.of().parseHex(text)
}
