/*
 * Works out which wireless hardware and runtime permissions the app can use for pass validation.
 * It checks two technologies, Bluetooth LE and NFC, each through its own util. The three functions
 * share no state and can be called in any order.
 */
package com.dormevik.dormevik.ValidationTracking

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.dormevik.dormevik.AgencyFarestructure.TicketSettings

object ValidationUtil {
    /** useHardware: a configured technology exists on this device; needsPrompt: one of them is off. */
    data class HardwareStatus(val useHardware: Boolean, val needsPrompt: Boolean)

    /** The runtime permissions the configuration's technologies still need (NFC needs none). */
    fun getPermissionsNeeded(context: Context, config: TicketSettings.Configuration): Array<String> {
        /**
         * Only BLE needs runtime permissions here, so a configuration without BLE v1 gets an empty
         * array.
         */
        if (!config.isBleV1Configured()) {
            return arrayOf()
        }
        /**
         * From Android 12 (S) the Bluetooth scan and connect permissions apply; older versions
         * need fine location for BLE scanning instead.
         */
        val wanted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        /**
         * Only permissions not yet granted are kept, so an empty result means there is nothing to
         * request.
         */
        return wanted.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }.toTypedArray()
    }

    fun getHardwareStatus(context: Context, ble: Boolean, nfc: Boolean): HardwareStatus {
        val useBle = ble && BLEUtil.isBLEPossible()
        val useNfc = nfc && NFCUtil.isNFCPossible(context)
        // Example: ble and nfc both true on a device with NFC on but Bluetooth off gives (true,
        // true); a device with neither gives (false, false).
        return HardwareStatus(
            useBle || useNfc,
            (useBle && !BLEUtil.isBLEEnabled()) || (useNfc && !NFCUtil.isNFCEnabled(context))
        )
    }

    /**
     * Example results are "Bluetooth and NFC" or just "NFC"; with neither present the text falls
     * back to "Bluetooth or NFC".
     */
    fun getTechnologiesPossibleString(context: Context): String = listOfNotNull(
        if (BLEUtil.isBLEPossible()) "Bluetooth" else null,
        if (NFCUtil.isNFCPossible(context)) "NFC" else null
    ).joinToString(" and ").ifEmpty { "Bluetooth or NFC" }
}
