/*
 * Extensions that render byte arrays as uppercase hex and read fields from a BLE scan result's
 * service data under one fixed service UUID. Bytes 1 to 8 form the serial number, and bytes 9 to
 * 10 form a two-byte agency ID stored low byte first.
 */
package com.dormevik.dormevik.Utils

import android.bluetooth.le.ScanResult
import android.os.ParcelUuid

private const val SERVICE_DATA_UUID = "00003C21-0000-1000-8000-00805F9B34FB"
/**
 * Null or empty gives "<empty>". Otherwise each byte becomes two uppercase hex digits with a space
 * between, and the trailing space is dropped, e.g. [0x0A, 0xFF] gives "0A FF".
 */
fun ByteArray?.toHexString(): String = if (this == null || this.isEmpty()) {
    "<empty>"
} else {
    val hexStringBuilder = StringBuilder(size)
    for (b in this) {
        hexStringBuilder.append(String.format("%02X ", b))
    }
    hexStringBuilder.toString().dropLast(1)
}
fun ByteArray?.toHexStringNoSpace(): String = if (this == null || this.isEmpty()) {
    "<empty>"
} else {
    val hexStringBuilder = StringBuilder(size)
    for (b in this) {
        hexStringBuilder.append(String.format("%02X", b))
    }
    hexStringBuilder.toString()
}

fun ScanResult?.serialNumberByteArray(): ByteArray? {
    val serviceId = ParcelUuid.fromString(SERVICE_DATA_UUID)
    // Returns null if the result, record or service entry is missing. The service data must hold
    // at least 9 bytes, or copyOfRange throws.
    return this?.scanRecord?.serviceData?.get(serviceId)?.copyOfRange(1, 9)
}

fun ScanResult?.agencyIDByteArray(): ByteArray? {
    val serviceId = ParcelUuid.fromString(SERVICE_DATA_UUID)
    // Reversal turns the stored low-byte-first order into high byte first. For example, bytes
    // 0x34, 0x12 become [0x12, 0x34].
    return this?.scanRecord?.serviceData?.get(serviceId)?.copyOfRange(9, 11)?.reversedArray()
}

fun ScanResult?.agencyID(): Int? {
    val fullBytes = this?.agencyIDByteArray()
    return if (fullBytes == null) {
        null
    } else {
        (fullBytes[0].toUByte().toInt() shl 8) + fullBytes[1].toUByte().toInt()
    }
}
