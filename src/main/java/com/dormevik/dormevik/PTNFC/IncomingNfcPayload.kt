package com.dormevik.dormevik.PTNFC

import android.nfc.Tag
import android.nfc.tech.Ndef

/**
 * What a validator's tag carries: the payload of the first record of its NDEF message, laid out
 * like the BLE service data (byte 0 unread, bytes 1-8 serial number, bytes 9-10 agency ID, LE).
 */
class IncomingNfcPayload(val serialNumber: ByteArray, private val agencyID: Int) {
    fun agencyIDIntValue(): Int = agencyID

    companion object {
        /** Null when the tag has no such payload. */
        fun fromTag(tag: Tag): IncomingNfcPayload? {
            val data = Ndef.get(tag)?.cachedNdefMessage?.records?.firstOrNull()?.payload
            if (data == null || data.size < 11) {
                return null
            }
            val agencyID = (data[10].toUByte().toInt() shl 8) + data[9].toUByte().toInt()
            return IncomingNfcPayload(data.copyOfRange(1, 9), agencyID)
        }
    }
}
