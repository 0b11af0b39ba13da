/*
 * Holds the constants and byte routines for talking to ParkingDoor devices over Bluetooth LE: the
 * service UUID and related UUIDs, port byte values and timeouts. createLoginResponse turns a
 * door's hex password and a 6-byte challenge into a 16-byte AES answer, and matchesAdvertisement
 * scans raw advertisement bytes for a door's 4-byte serial. Both go through hexToBytes, so
 * malformed hex ends in IllegalArgumentException, and nothing is kept between calls.
 */
package com.meltara.app.bluetooth

import java.util.UUID

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * ParkingDoor Bluetooth protocol.
 *
 * Doors advertise the serial either in Service Data 0xFE89 or in manufacturer data.
 */
object ParkingDoorProtocol {
    val serviceUuid: UUID = UUID.fromString("3d4a5000-89fe-21ee-cd34-417bf5358316")
    val randomUuid: UUID = UUID.fromString("3d4a5002-89fe-21ee-cd34-417bf5358316")
    val passwordUuid: UUID = UUID.fromString("3d4a5003-89fe-21ee-cd34-417bf5358316")
    val portsUuid: UUID = UUID.fromString("3d4a5005-89fe-21ee-cd34-417bf5358316")

    /**
     * The 16-bit identifier 0xFE89 written out on the standard Bluetooth base UUID.
     */
    val advertisingServiceUuid: UUID = UUID.fromString("0000fe89-0000-1000-8000-00805f9b34fb")

    val acceptedDeviceNames = setOf(
        "Wombat Internet SL",
        "ParkingDoor",
        "aarkingDoor",
    )

    const val openPort: Byte = -128
    const val closedPorts: Byte = 0
    const val pulseDurationMillis = 1_000L
    const val scanTimeoutMillis = 20_000L

    private val clearText = byteArrayOf(
        0xF0.toByte(), 0xEF.toByte(), 0xEE.toByte(), 0xED.toByte(),
        0xEC.toByte(), 0xEB.toByte(), 0xEA.toByte(), 0xE9.toByte(),
        0xE8.toByte(), 0xE7.toByte(), 0xE6.toByte(), 0xE5.toByte(),
        0xE4.toByte(), 0xE3.toByte(), 0xE2.toByte(), 0xE1.toByte(),
    )

    fun createLoginResponse(passwordHex: String, random: ByteArray): ByteArray {
        val password = passwordHex.hexToBytes()
        require(password.size == 10) { "ParkingDoor password must contain 10 bytes" }
        require(random.size == 6) { "ParkingDoor challenge must contain 6 bytes" }

        // Ten password bytes plus six challenge bytes give a 16-byte key, so the cipher runs as
        // AES-128; the size checks above guarantee that length.
        val key = password + random
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))
        val encrypted = cipher.doFinal(clearText)
        // PKCS5 padding adds a whole block to a 16-byte input, so doFinal returns 32 bytes; ECB
        // encrypts each block on its own, so the first 16 bytes are the encryption of clearText
        // alone.
        return encrypted.copyOf(16)
    }

    fun normalizedSerial(serial: String): String {
        val normalized = serial.trim().uppercase()
        // Only exactly eight hex digits pass after trimming and upper-casing, e.g. " 0a1b2c3d "
        // becomes "0A1B2C3D".
        require(normalized.matches(Regex("[0-9A-F]{8}"))) { "ParkingDoor serial must contain 4 bytes" }
        return normalized
    }

    fun matchesAdvertisement(record: ByteArray?, serial: String): Boolean {
        if (record == null) return false
        // The serial is checked before the loop, so a malformed serial throws instead of returning
        // false, while a null record returns false without the check.
        val serialBytes = normalizedSerial(serial).hexToBytes()
        var index = 0
        while (index < record.size) {
            // Each advertising structure is a length byte, then one type byte and length-1 value
            // bytes; a zero length ends the data.
            val length = record[index].toInt() and 0xFF
            if (length == 0) break
            // A structure that would run past the buffer end stops parsing with no match instead
            // of reading out of range.
            if (index + length >= record.size) return false

            val type = record[index + 1].toInt() and 0xFF
            val valueIndex = index + 2
            val valueLength = length - 1
            val serialIndex = when {
                // Type 0x16 is 16-bit UUID service data; the UUID is little-endian, so 0xFE89
                // appears as 89 FE and the serial follows it.
                type == 0x16 && valueLength >= 6 &&
                    record[valueIndex] == 0x89.toByte() &&
                    record[valueIndex + 1] == 0xFE.toByte() -> valueIndex + 2

                // Type 0xFF is manufacturer data; after the four fixed bytes, the serial sits at
                // value offsets 20 to 23, which a length of at least 25 keeps inside the
                // structure.
                type == 0xFF && valueLength >= 25 &&
                    record[valueIndex] == 0x4C.toByte() &&
                    record[valueIndex + 1] == 0x00.toByte() &&
                    record[valueIndex + 2] == 0x02.toByte() &&
                    record[valueIndex + 3] == 0x15.toByte() -> valueIndex + 20

                else -> null
            }

            if (serialIndex != null) {
                val actual = record.copyOfRange(serialIndex, serialIndex + 4)
                if (actual.contentEquals(serialBytes)) return true
            }
            index += length + 1
        }
        return false
    }

    /**
     * Formatting a Byte with %X prints it unsigned, so -128 becomes "80".
     */
    fun ByteArray.toHex(): String = joinToString("") { byte ->
        "%02X".format(byte)
    }

    private fun String.hexToBytes(): ByteArray {
        require(length % 2 == 0 && Regex("[0-9A-Fa-f]+").matches(this)) { "Invalid hexadecimal value" }
        // Each two-character chunk is one byte, e.g. "0AFF" gives 0x0A and 0xFF; the regex needs
        // at least one digit, so an empty string is rejected.
        return chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }
}
