/*
 * Holds a process-wide agency ID whitelist and decides whether a scanned BLE device or an NFC tag
 * may be connected to. A null or empty whitelist allows everything; otherwise the agency ID taken
 * from the scan result or payload must appear in the list.
 */
package com.dormevik.dormevik.PTBLE

import android.bluetooth.le.ScanResult
import com.dormevik.dormevik.PTNFC.IncomingNfcPayload
import com.dormevik.dormevik.Utils.agencyID

object ValidationHelper {
    private val DEFAULT_LED_COLOR = ValidationLEDColor.GREEN
    private val DEFAULT_SOUND_SETTING = ValidationSoundSetting.PRESET_JINGLE
    private val DEFAULT_JINGLE = ValidationJingle.TONE_ZERO

    private const val DEFAULT_TONE_FREQUENCY_HZ = 1000
    private const val DEFAULT_TONE_DURATION_MILLISECONDS = 1000
    private const val DEFAULT_TONE_VOLUME = 50

    private var agencyIDWhitelist: List<Int>? = null

    fun updateAgencyIDWhitelist(whitelist: List<Int>) {
        agencyIDWhitelist = whitelist
    }

    fun getJingleTone(): ValidationJingle {
        return DEFAULT_JINGLE
    }

    fun canConnectTo(scanResult: ScanResult): Boolean {
        if (agencyIDWhitelist.isNullOrEmpty()) {
            return true
        }

        val agencyID = scanResult.agencyID()

        // Once a whitelist is set, a scan result with no agency ID is refused.
        if (agencyID != null) {
            return agencyIDWhitelist!!.contains(agencyID)
        }

        return false
    }

    fun canConnectTo(payloadRepresentingTag: IncomingNfcPayload): Boolean {
        if (agencyIDWhitelist.isNullOrEmpty()) {
            return true
        }

        return agencyIDWhitelist!!.contains(payloadRepresentingTag.agencyIDIntValue())
    }
}
